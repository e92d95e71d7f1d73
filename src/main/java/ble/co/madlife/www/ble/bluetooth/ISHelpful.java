/*
 * Computes an XOR checksum over a byte range and checks it against the array's final byte, which
 * is where getCmd stores it.
 */
package ble.co.madlife.www.ble.bluetooth;

public class ISHelpful {
    public static byte getLrc(final byte[] cmd, final int startPoint,
                              final int num) {
        byte Lrc = 0;
        // A num of zero yields 0.
        for (int i = startPoint; i < startPoint + num; i++)
            Lrc ^= cmd[i];
        return Lrc;
    }

    public static boolean checkLrc(final byte[] cmd, final int startPoint,
                                   final int num) {
        final byte Lrc = getLrc(cmd, startPoint, num);
        return cmd[cmd.length - 1] == Lrc;
    }
}
