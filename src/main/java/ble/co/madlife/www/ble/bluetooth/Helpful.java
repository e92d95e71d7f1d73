package ble.co.madlife.www.ble.bluetooth;

import android.content.Context;

public class Helpful {
    /**
     * The badge's LED screen, in columns of its pixel font.
     */
    private static final int SCREEN_WIDTH = 48;
    /**
     * Columns one character takes on the badge, by style index (Standard, Bold, Italics): bold
     * thickens each stroke and italics slants each glyph by one column.
     */
    private static final int[] CHAR_WIDTH = {6, 7, 7};

    /**
     * Copies src from srcPos to its end into dst, starting at dstPos.
     */
    public static void catByte(byte[] src, int srcPos, byte[] dst, int dstPos) {
        System.arraycopy(src, srcPos, dst, dstPos, src.length - srcPos);
    }

    /**
     * The len bytes of src that start at start.
     */
    public static byte[] subByte(byte[] src, int start, int len) {
        byte[] b = new byte[len];
        System.arraycopy(src, start, b, 0, len);
        return b;
    }

    /**
     * True when the text, drawn in the style at styleIndex (any other index counts as Standard),
     * is wider than the badge's screen and so has to scroll.
     */
    public static boolean isOutOfScreeMaxSize(Context context, String text, int styleIndex) {
        int charWidth = styleIndex > 0 && styleIndex < CHAR_WIDTH.length ? CHAR_WIDTH[styleIndex] : CHAR_WIDTH[0];
        return text.length() * charWidth > SCREEN_WIDTH;
    }
}
