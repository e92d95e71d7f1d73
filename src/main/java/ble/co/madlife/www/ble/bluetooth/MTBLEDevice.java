package ble.co.madlife.www.ble.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by a scan: its advertised name, its address and the signal strength of the
 * latest advertisement.
 */
public class MTBLEDevice {
    private String name;
    private String mac;
    private int current_rssi;
    /**
     * Scans in a row that did not see this device.
     */
    private int noscancount = 0;

    public MTBLEDevice(BluetoothDevice device, String name, int rssi) {
        this.name = name;
        this.mac = device.getAddress();
        this.current_rssi = rssi;
    }

    /**
     * Takes the name and signal strength of a newer sighting of the same device.
     */
    public void reflashInf(MTBLEDevice other) {
        this.name = other.name;
        this.current_rssi = other.current_rssi;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getCurrent_rssi() {
        return current_rssi;
    }

    public void setNoscancount(int noscancount) {
        this.noscancount = noscancount;
    }
}
