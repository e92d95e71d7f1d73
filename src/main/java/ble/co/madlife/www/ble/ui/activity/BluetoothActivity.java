/*
 * Scans for nearby BLE devices whose names start with LEDBT or Hell and lists them. When the user
 * taps one, it connects, sends the command bytes built from the DataBean passed in the launching
 * Intent, and then schedules a disconnect check. Scanning restarts on resume, on pull-to-refresh
 * and after the user returns from the Bluetooth or location prompts; each restart checks location
 * services first, then the Bluetooth adapter. Scan results arrive through lescancallback and are
 * posted to the main thread through handl, where they are merged into the shared StaticDatas
 * device list that BAdapter displays. Connecting and sending run on a ConnectThread, which drives
 * a ProgressDialog and toasts by posting back to handl.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ble.co.madlife.www.ble.R;
import ble.co.madlife.www.ble.bluetooth.CommandHelper;
import ble.co.madlife.www.ble.bluetooth.MTBLEDevice;
import ble.co.madlife.www.ble.bluetooth.MTBLEManager;
import ble.co.madlife.www.ble.bluetooth.SMSGBLEMBLE;
import ble.co.madlife.www.ble.bluetooth.StaticDatas;
import ble.co.madlife.www.ble.model.DataBean;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BluetoothActivity extends BaseActivity {


    private static final String TAG = "BluetoothActivity";
    @BindView(R.id.bLeft)
    ImageButton bLeft;
    @BindView(R.id.bRight)
    ImageButton bRight;
    @BindView(R.id.rv)
    XRecyclerView rv;
    @BindView(R.id.activity_bluetooth)
    LinearLayout activityBluetooth;

    /**
     * Wraps mStaticDatas.scandevice_list itself rather than a copy of it. Adding to or clearing
     * that list, then calling notifyDataSetChanged, is how the rows change.
     */
    private BAdapter mAdapter;
    /**
     * Kept so the connection state of the device can be read after a successful send.
     */
    BluetoothManager bluetoothManager;
    private MTBLEManager mMTBLEManager;
    private StaticDatas mStaticDatas;
    final int requestPermission = 100;

    /**
     * Created in init with the no-argument constructor on the main thread. Every Runnable posted
     * to it from scan callbacks or ConnectThread therefore runs on the UI thread, where views and
     * pd may be touched.
     */
    private Handler handl;
    public SMSGBLEMBLE mBle;
    /**
     * Written on the UI thread by the row click listener and read by the ConnectThread started
     * right after it.
     */
    private MTBLEDevice select_device;
    /**
     * Message settings from the launching Intent; ConnectThread turns them into the bytes sent to
     * the device.
     */
    private DataBean mDataBean;
    private ProgressDialog pd;
    /**
     * MACs already added during the current scan. It is cleared together with the device list, so
     * a device can appear again after a rescan.
     */
    private List<String> macList = new ArrayList<>();
    Integer PERMISSION_ALL = 1;
    /**
     * Checked together in onCreate; if any one is missing, the whole set is requested at once with
     * request code PERMISSION_ALL.
     */
    String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Opens this screen for one message. The DataBean goes in as a Serializable extra under the
     * key DataBean, which initView reads back.
     */
    public static void startActivity(Context context, DataBean dataBean) {
        Intent intent = new Intent(context, BluetoothActivity.class);
        intent.putExtra("Title", "EDIT MESSAGE");
        intent.putExtra("DataBean", dataBean);
        context.startActivity(intent);
    }

    /**
     * Builds both callbacks up front. They use handl, mStaticDatas and mAdapter, which init and
     * initView assign in onCreate before onRefresh or onResume can start a scan.
     */
    public BluetoothActivity() {
        bleCallback = new SMSGBLEMBLE.CallBack() {
            @Override
            public void onDisconnect() {
                handl.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        };
        lescancallback = new MTBLEManager.MTScanCallback() {
            @Override
            public void onScan(final MTBLEDevice device) {
                // A device already listed, matched by MAC, is only updated in place: its details
                // are refreshed from the new result, its no-scan counter goes back to 0 and the
                // list is redrawn. The method then returns, so the device is not added a second
                // time.
                for (final MTBLEDevice mdevice : mStaticDatas.scandevice_list) {
                    if (mdevice.getMac().equals(device.getMac())) {
                        handl.post(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    mdevice.reflashInf(device);
                                    mdevice.setNoscancount(0);
                                    mAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    // Errors while redrawing are logged and the update is dropped.
                                    Log.d(TAG, "list_adapter.notifyDataSetChanged->" + e.toString());
                                }
                            }
                        });
                        return;
                    }
                }
                handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // A new device must have a non-empty name of at least 5 characters
                            // that starts with LEDBT, or whose first 4 characters are Hell. For
                            // example, Hello_1 passes the Hell test, while LED fails the length
                            // check.
                            if (device == null) {
                                return;
                            }
                            if (device.getName().equals("")) {
                                return;
                            }
                            // The length check also keeps substring(0, 5) from throwing on short
                            // names.
                            if (device.getName().length() < 5) {
                                return;
                            }
                            if (!device.getName().substring(0, 5).equals("LEDBT") && !device.getName().substring(0, 4).equals("Hell")) {
                                return;
                            }
                            final String mac = device.getMac();
                            // Both branches add the MAC, add the device and redraw only when the
                            // MAC is new; a repeated MAC leaves the list unchanged.
                            if (macList.size() > 0) {
                                if (macList.contains(mac)) {

                                } else {
                                    macList.add(mac);
                                    mStaticDatas.scandevice_list.add(device);
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                macList.add(mac);
                                mStaticDatas.scandevice_list.add(device);
                                mAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "notifyDataSetChanged2->" + e.toString());
                        }
                    }
                });
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        ButterKnife.bind(this);
        // Permissions are requested only when at least one is not granted. Setup continues right
        // away without waiting for the user's answer.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        init();
    }

    /**
     * Returns false at the first permission not granted; a null context skips the checks and
     * returns true.
     */
    private Boolean hasPermissions(Context context, String... permissions) {
        if (context != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void init() {
        mMTBLEManager = MTBLEManager.getInstance();
        mStaticDatas = StaticDatas.getInstance();
        // mMTBLEManager.init is called before its mBluetoothManager and mBluetoothAdapter fields
        // are passed into the new SMSGBLEMBLE.
        mMTBLEManager.init(this);
        mBle = new SMSGBLEMBLE(getApplicationContext(), mMTBLEManager.mBluetoothManager, mMTBLEManager.mBluetoothAdapter);
        mBle.setCallback(bleCallback);
        handl = new Handler();
        // A fresh list replaces the shared one before initView wraps it in BAdapter. Later code in
        // this activity only clears it or adds to it, so the adapter keeps seeing the same object.
        mStaticDatas.scandevice_list = new ArrayList<>();
        initView();
    }

    private void initView() {
        // bRight has no action in onClick, so it is hidden.
        bRight.setVisibility(View.GONE);
        // Null if the activity was started without the DataBean extra.
        mDataBean = (DataBean) getIntent().getSerializableExtra("DataBean");
        mAdapter = new BAdapter(this, mStaticDatas.scandevice_list);
        mAdapter.setbAdapterInterface(new BAdapter.BAdapterInterface() {
            @Override
            public void onClick(MTBLEDevice device) {
                // Each tap stores the device and starts a new ConnectThread.
                select_device = device;
                new ConnectThread().start();
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter);
        rv.setLoadingMoreEnabled(false);
        rv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Each pull-to-refresh checks location first, then Bluetooth. If either is off,
                // the user is sent to turn it on and onActivityResult picks up from there; the
                // scan restarts only when both are on.
                if (!isLocationEnabled(context)) {
                    enableLocation();

                } else if (!mMTBLEManager.isEnable()) {
                    // Request code 0 marks the Bluetooth prompt in onActivityResult.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
                } else {
                    mStaticDatas.scandevice_list.clear();
                    macList.clear();
                    // stopScan runs before startScan because startScan returns early while scaning
                    // is true; stopping first resets the flag so a new scan really begins. The
                    // refresh spinner closes after 1000 ms whatever the results.
                    stopScan();
                    mAdapter.notifyDataSetChanged();
                    startScan();
                    scaning = true;
                    handl.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rv.refreshComplete();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onLoadMore() {

            }
        });
        rv.refresh();
        // pd is created last and cannot be cancelled, so the user cannot dismiss it while a
        // connect or send is in progress.
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
    }


    /**
     * True from a successful startScan until stopScan. It guards both methods against repeated
     * calls.
     */
    private boolean scaning = false;
    private MTBLEManager.MTScanCallback lescancallback;

    /**
     * Starts a scan only when Bluetooth is on and no scan is running. With Bluetooth off, the flag
     * is reset so a later call can start once the adapter is on. The list and macList are emptied
     * and a redraw is posted before scanning, so old rows vanish before new results arrive through
     * lescancallback. Exceptions are logged.
     */
    private void startScan() {
        try {
            if (!mMTBLEManager.isEnable()) {
                scaning = false;
                return;
            }
            if (scaning) {
                return;
            }
            scaning = true;
            mStaticDatas.scandevice_list.clear();
            macList.clear();
            handl.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            mMTBLEManager.startScan(lescancallback);
        } catch (Exception e) {
            Log.d(TAG, "startScan->" + e.toString());
        }
    }


    /**
     * Mirror of startScan: stops only when Bluetooth is on and a scan is marked as running, and
     * only clears the flag when Bluetooth is off. It leaves the device list untouched.
     */
    private void stopScan() {
        try {
            if (!mMTBLEManager.isEnable()) {
                scaning = false;
                return;
            }
            if (!scaning) {
                return;
            }
            scaning = false;
            mMTBLEManager.stopScan();
        } catch (Exception e) {
            Log.d(TAG, "stopScan->" + e.toString());
        }
    }

    @OnClick({R.id.bLeft, R.id.bRight})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bLeft:
                // bLeft closes the screen and returns to the caller.
                finish();
                break;
            case R.id.bRight:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning resumes each time the screen comes back; startScan does nothing if Bluetooth is
        // off or a scan is already running.
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen empties the list and macList and stops the scan, so devices from
        // before the pause are not shown when the user returns.
        if (mStaticDatas.scandevice_list.size() > 0) {
            mStaticDatas.scandevice_list.clear();
            macList.clear();
        }
        stopScan();
        mAdapter.notifyDataSetChanged();
    }

    private SMSGBLEMBLE.CallBack bleCallback;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBle != null) {
            // Releases the BLE link object created in init.
            mBle.exit();
        }
    }

    /**
     * Disconnects after a three second delay if the device was connected when this was called.
     */
    public void readDisconnectionstateAndDisconnect(BluetoothManager bluetoothManager, final SMSGBLEMBLE mBle, BluetoothDevice device) {
        // The connection state is read once, here, and held in a one-element array so the
        // anonymous timer can read it. Because it is never read again, the outcome is fixed at the
        // call: if the device is not connected, the timer cancels on its first tick; if it is
        // connected, disConnect runs after about 3000 ms.
        final boolean[] state = {bluetoothManager.getConnectionState(
                device, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED};
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (!state[0]) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                if (state[0]) {
                    mBle.disConnect();
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the Bluetooth prompt. Whether the user accepted or cancelled, the
        // prompt is shown again while Bluetooth is still off. Once it is on, the list is cleared
        // and the scan restarted the same way onRefresh does it.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (!mMTBLEManager.isEnable()) {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
                } else {
                    Toast.makeText(BluetoothActivity.this, "Turned On", Toast.LENGTH_SHORT).show();
                    if (rv != null) {
                        mStaticDatas.scandevice_list.clear();
                        macList.clear();
                        stopScan();
                        mAdapter.notifyDataSetChanged();
                        startScan();
                        scaning = true;
                        handl.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rv.refreshComplete();
                            }
                        }, 1000);
                    }
                }
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                if (!mMTBLEManager.isEnable()) {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
                }
            }
        } else if (requestCode == REQUEST_ENABLE_LOCATION) {
            // After the location settings screen, the same checks as onRefresh run again: the
            // location dialog returns until location is on, then Bluetooth is requested, then the
            // scan restarts.
            if (!isLocationEnabled(context)) {
                enableLocation();

            } else if (!mMTBLEManager.isEnable()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            } else {
                if (rv != null) {
                    mStaticDatas.scandevice_list.clear();
                    macList.clear();
                    stopScan();
                    mAdapter.notifyDataSetChanged();
                    startScan();
                    scaning = true;
                    handl.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rv.refreshComplete();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Set to the activity itself when the field is initialised; used for the location check and
     * the dialog builder.
     */
    Context context = this;
    int REQUEST_ACCESS_COARSE_LOCATION = 1;
    /**
     * Request code for the location settings screen, matched in onActivityResult.
     */
    int REQUEST_ENABLE_LOCATION = 2;

    /**
     * Any location mode other than off counts as enabled. If the setting is missing, the method
     * reports disabled, which sends callers to enableLocation.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Its one button opens the location settings with REQUEST_ENABLE_LOCATION, and
     * onActivityResult checks the result again.
     */
    public void enableLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Location Service");
        builder.setMessage(Html.fromHtml("<p>Location service is not Enabled</p>"));
        builder.setCancelable(true);
        builder.setNeutralButton("Enable Location", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_LOCATION);
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // getButton returns the button only after the dialog is shown, so the colour is
                // set in the show listener.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });

        // Set on the dialog after create, this overrides the builder's setCancelable(true). Back
        // and outside touches are ignored, so the button is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs connect and send on a worker thread. Every dialog and toast change is posted to handl,
     * because this thread must not touch views. The send is attempted only after a successful
     * connect, and the disconnect check only after a successful send.
     */
    private class ConnectThread extends Thread {

        @Override
        public void run() {
            super.run();

            handl.post(new Runnable() {
                @Override
                public void run() {
                    pd.setMessage("Connecting...");
                    pd.show();
                }
            });

            // On failure the link is disconnected, and the dialog is closed with a failure toast.
            if (!mBle.connect(select_device.getMac(), 6000, 3)) {
                mBle.disConnect();
                handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "connect fail", Toast.LENGTH_SHORT).show();
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
            } else {
                handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "connect success", Toast.LENGTH_SHORT).show();
                        // The message switches to Sending command only if the dialog is still
                        // showing; the send below goes ahead either way.
                        if (pd.isShowing()) {
                            pd.dismiss();
                            pd.setMessage("Sending command...");
                            pd.setCancelable(false);
                            pd.show();
                        }
                    }
                });

                // The success message is only posted, so the send below may start before that UI
                // update runs.
                byte[] data = CommandHelper.getCmd(mDataBean);
                if (mBle.sendDatas(data)) {
                    handl.post(new Runnable() {
                        @Override
                        public void run() {
                            // After a successful send, waits 1000 ms on this timer and then 2500
                            // ms more, about 3.5 s in all, before the success toast, the
                            // disconnect check and closing the dialog.
                            CountDownTimer mCountDownTimer = new CountDownTimer(1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    handl.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "send command success", Toast.LENGTH_SHORT).show();
                                            BluetoothDevice device = mBle.getDevice();
                                            // The disconnect check runs only when mBle still
                                            // reports a device; the dialog is dismissed either way.
                                            if (device != null) {
                                                readDisconnectionstateAndDisconnect(bluetoothManager, mBle, device);
                                            }
                                            if (pd.isShowing()) {
                                                pd.dismiss();
                                            }
                                        }
                                    }, 2500);
                                }
                            };
                            mCountDownTimer.start();
                        }
                    });
                } else {
                    handl.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "send command fail", Toast.LENGTH_SHORT).show();
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    });
                }
            }


        }
    }


    /**
     * Shows one row per entry in mList with name, RSSI and MAC, and reports row taps to the
     * registered BAdapterInterface. Entries are cast to MTBLEDevice, so the list must hold only
     * those.
     */
    public static class BAdapter extends RecyclerView.Adapter {

        Context mContext;
        List mList;

        public BAdapter(Context mContext, List mList) {
            this.mContext = mContext;
            this.mList = mList;
        }

        private BAdapterInterface bAdapterInterface;


        public BAdapterInterface getbAdapterInterface() {
            return bAdapterInterface;
        }

        public void setbAdapterInterface(BAdapterInterface bAdapterInterface) {
            this.bAdapterInterface = bAdapterInterface;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bluetooth, parent, false);
            return new ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            final MTBLEDevice device = (MTBLEDevice) mList.get(position);
            viewHolder.tvName.setText(device.getName());
            viewHolder.tvRssi.setText("Rssi: " + device.getCurrent_rssi());
            viewHolder.tvMac.setText("Mac: " + device.getMac());
            // A new listener is set on every bind and captures the device at this position, so a
            // recycled row reports the device it currently shows. If no interface is registered,
            // the tap is ignored.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bAdapterInterface != null) {
                        bAdapterInterface.onClick(device);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty.
            if (mList == null)
                return 0;
            return mList.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View itemView) {
                super(itemView);
                // Fills the three TextViews through the generated ViewHolder binding class.
                ButterKnife.bind(this, itemView);
            }

            @BindView(R.id.tvName)
            TextView tvName;
            @BindView(R.id.tvRssi)
            TextView tvRssi;
            @BindView(R.id.tvMac)
            TextView tvMac;
        }

        public interface BAdapterInterface {
            void onClick(MTBLEDevice device);
        }
    }


}
