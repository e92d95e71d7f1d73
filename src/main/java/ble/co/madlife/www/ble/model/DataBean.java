/*
 * Holds one message and its display settings (speed, light, style, animation, timestamp) as a
 * SugarRecord entity that is also Serializable, so it can travel as an Intent extra.
 * BluetoothActivity receives it that way and builds the command bytes it sends from it.
 */
package ble.co.madlife.www.ble.model;

import com.orm.SugarRecord;

import java.io.Serializable;

public class DataBean extends SugarRecord<DataBean> implements Serializable {
    /**
     * Codes 0 to 7 for the animation field.
     */
    public static final int animation_none = 0;
    public static final int animation_left = 1;
    public static final int animation_right = 2;
    public static final int animation_up = 3;
    public static final int animation_down = 4;
    public static final int animation_snow = 5;
    public static final int animation_open = 6;
    public static final int animation_close = 7;

    /**
     * Codes for the style field; they start at 1, not 0.
     */
    public static final int style_standard = 1;
    public static final int style_bold = 2;
    public static final int style_italics = 3;

    private String msg;
    /**
     * Every int setting starts at -1 and the timestamp at 0 until a setter runs. None of the
     * listed codes is -1, so an unset value can be told apart from a chosen one.
     */
    private int speed = -1;
    private int light = -1;
    private int style = -1;
    private int animation = -1;
    private long timestamp = 0;

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getAnimation() {
        return animation;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
