// Stand-in for the LED name badge, a device, built on Robolectric's Bluetooth shadows. It
// advertises its name and signal strength to Bluetooth LE scans; answers connectGatt later, from
// a thread of its own as a radio does, with service fff0 (fff1 to write, fff2 to notify, with its
// 2902 descriptor); acknowledges writes and keeps every packet written to fff1 in order; notifies
// what it is given on fff2; and can drop the link. While linked, BluetoothManager reports the
// link as connected. A badge that is switched off (answers false) never answers a connection.
package ble.co.madlife.www.ble.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Badge {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ANSWER_MS = 50;

    public final BluetoothDevice device;
    public boolean answers = true;
    private final BluetoothManager manager;
    private final String name;
    private final int rssi;
    private final List<byte[]> packets = new ArrayList<>();
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic notify;

    public Badge(String name, String mac, int rssi) {
        Context context = RuntimeEnvironment.getApplication();
        this.manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.name = name;
        this.rssi = rssi;
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /**
     * Sends one advertisement: scans started later find it, and a running scan hears it now.
     */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[nameBytes.length + 2];
        adv[0] = (byte) (nameBytes.length + 1);
        adv[1] = 0x09;
        System.arraycopy(nameBytes, 0, adv, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, 0L);
        ShadowBluetoothLeScanner scanner = shadowOf(manager.getAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(0, result);
        }
    }

    private void onConnectGatt(final BluetoothGatt newGatt) {
        if (!answers) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(rssi);
        host = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        gatt = newGatt;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ANSWER_MS);
                } catch (InterruptedException e) {
                    return;
                }
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        }).start();
    }

    /**
     * Notifies value on fff2, as the badge's reply.
     */
    public void notify(byte[] value) {
        notify.setValue(value);
        host.onCharacteristicChanged(gatt, notify);
    }

    /**
     * The badge drops the link, as when it is switched off.
     */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isLinked() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public synchronized List<byte[]> packets() {
        return new ArrayList<>(packets);
    }

    /**
     * Every packet written to fff1, joined in order.
     */
    public synchronized byte[] received() {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            joined.write(packet, 0, packet.length);
        }
        return joined.toByteArray();
    }

    /**
     * Sits between the GATT link and the app's callback: records writes to fff1 and tells the
     * manager when the link ends.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ShadowBluetoothManager.reset();
            }
            host.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            host.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            host.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(WRITE)) {
                synchronized (Badge.this) {
                    packets.add(characteristic.getValue().clone());
                }
            }
            host.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            host.onReadRemoteRssi(g, value, status);
        }
    }
}
