package ble.co.madlife.www.ble.bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * Data shared by the screens: the devices found by the current scan, and the bytes that start
 * every command sent to the badge.
 */
public class StaticDatas {
    /**
     * The five bytes that open a command, before its 0x01 0x00 type bytes.
     */
    public static final byte[] cms_start = {(byte) 0xAA, 0x55, 0x4C, 0x45, 0x44};

    private static StaticDatas instance;

    public List<MTBLEDevice> scandevice_list = new ArrayList<>();

    public static synchronized StaticDatas getInstance() {
        if (instance == null) {
            instance = new StaticDatas();
        }
        return instance;
    }
}
