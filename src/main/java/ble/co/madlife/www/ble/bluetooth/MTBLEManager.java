/*
 * Holds one shared handle on the phone's Bluetooth adapter and runs a Bluetooth LE scan that turns
 * each advertisement into an MTBLEDevice for the caller's MTScanCallback. init must run before
 * startScan, since startScan reads the adapter that init fetches; isEnable alone copes with a
 * missing adapter. startScan keeps the scanner and its ScanCallback in fields so that stopScan can
 * end that same scan.
 */
package ble.co.madlife.www.ble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * The phone's Bluetooth adapter and its Bluetooth LE scan. Each advertisement is handed on as an
 * MTBLEDevice.
 */
public class MTBLEManager {

    /**
     * Called once per advertisement, so a device that keeps advertising arrives again and again as
     * new MTBLEDevice objects that the receiver has to merge.
     */
    public interface MTScanCallback {
        void onScan(MTBLEDevice device);
    }

    private static MTBLEManager instance;

    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private ScanCallback mScanCallback;

    public static synchronized MTBLEManager getInstance() {
        if (instance == null) {
            instance = new MTBLEManager();
        }
        return instance;
    }

    public void init(Context context) {
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    public boolean isEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void startScan(final MTScanCallback callback) {
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The name carried in the advertisement wins; when the scan record is absent or
                // has no name, the device's own name is used, and that can still be null.
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                if (name == null) {
                    name = result.getDevice().getName();
                }
                callback.onScan(new MTBLEDevice(result.getDevice(), name, result.getRssi()));
            }
        };
        mScanner.startScan(mScanCallback);
    }

    public void stopScan() {
        // Does nothing when no scan was started; clearing the callback afterwards makes a second
        // stopScan a no-op as well.
        if (mScanner != null && mScanCallback != null) {
            mScanner.stopScan(mScanCallback);
        }
        mScanCallback = null;
    }
}
