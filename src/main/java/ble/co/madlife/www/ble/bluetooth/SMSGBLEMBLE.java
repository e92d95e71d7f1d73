/*
 * Wraps one Android BLE GATT link and turns its asynchronous callbacks into blocking calls. Each
 * blocking call (connect, setNotifyACK, sendCmd, getRssi) stores the awaited callback in
 * work_witch, starts a GATT operation and then polls in startTimeOut. The poll ends when the
 * matching callback sets work_ok_flag, or when a HANDLE_TIMEOUT message on handl sets
 * timeout_flag. Outgoing bytes are cut into packets of up to 20 bytes, queued in senddatas and
 * written one per 100 ms tick of handl's SEND_DATAS loop. Notification bytes collect in
 * reciveDatas until 400 ms pass with none new. The blocking calls sleep in a loop, so they must
 * run on a thread other than handl's, or the timeout and end-of-reply messages are never handled.
 */
package ble.co.madlife.www.ble.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class SMSGBLEMBLE {
	private BluetoothManager mBluetoothManager=null;
    private BluetoothAdapter mBluetoothAdapter=null;
    private BluetoothGatt mBluetoothGatt=null;
    private BluetoothDevice device=null;//蓝牙设备
    private Context context =null;
    /**
     * Written by the send loop; looked up under DATA_SERVICE_UUID once discovery has finished in
     * connect().
     */
    private BluetoothGattCharacteristic txd_charact=null;
    /**
     * Its notifications are enabled by connect() and their bytes are collected as replies.
     */
    private BluetoothGattCharacteristic rxd_charact=null;
    /**
     * Running average of RSSI readings; 0 means no reading yet.
     */
    private int rssi_value;
    private CallBack callback=null;
    /**
     * Set only after a connect() succeeds; a later connect() to the same address compares against
     * it.
     */
    private String last_mac=null;
    
    public interface CallBack {  
         void onDisconnect();
    }  
    
    
    /**
     * Field initialisers run before this body, so handl already exists when the send loop is
     * posted.
     */
    public SMSGBLEMBLE(Context context, BluetoothManager mBluetoothManager,  BluetoothAdapter mBluetoothAdapter) {
		super();
		this.context = context;
		this.mBluetoothManager=mBluetoothManager;
		this.mBluetoothAdapter=mBluetoothAdapter;
		
		// Starts the send loop 40 ms after construction. The loop reschedules itself every 100 ms
		// until exit() removes it.
		handl.sendEmptyMessageDelayed(SEND_DATAS,40);
	}

	/**
	 * Codes for the callback a blocking call waits on; each GATT callback compares work_witch with
	 * its own code before setting work_ok_flag.
	 */
	private final static int WORK_onConnectionStateChange = 1;
    private final static int WORK_onServicesDiscovered = 2;
    
    private final static int WORK_onCharacteristicRead = 4;
    private final static int WORK_onCharacteristicChanged = 5;
    private final static int WORK_onCharacteristicWrite = 6;
    private final static int WORK_onDescriptorWrite = 7;
    private final static int WORK_onReadRemoteRssi = 8;
    
    /**
     * Message codes on handl, which also carries SEND_DATAS; these share values with the work
     * codes but never mix with them.
     */
    private final static int HANDLE_TIMEOUT = 0;
    private final static int RECIVE_TIMEOUT = 2;
    
    /**
     * connect() fails and drops the link unless both characteristics exist under this service.
     */
    private final static String DATA_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";//GATT连接的服务
    private final static String TXD_CHARACT_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";//服务的发送通道(Transmit)
    private final static String RXD_CHARACT_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";//服务的接收通道(Receive)
	private boolean connect_flag = false;
	private static final int SEND_DATAS = 1;
	/**
	 * Filled by sendDatas on the caller's thread and drained head-first by handl, so the list is
	 * synchronized.
	 */
	private List<byte[]> senddatas = Collections.synchronizedList(new ArrayList<byte[]>());
	
	/**
	 * These flags are written by GATT callbacks and handl while startTimeOut polls them from the
	 * caller's thread.
	 */
	private int work_witch = 0;/*工作状态*/
	private boolean exit_flag = false;/*退出标致*/
	private boolean timeout_flag = false;/*超时标致*/
	private boolean work_ok_flag = false;/*完成标致*/
	
	/**
	 * Also the lock that guards reciveLength; bytes past its 2046 capacity are dropped.
	 */
	private byte[] reciveDatas = new byte[2046];
	private int reciveLength = 0;
	/**
	 * Pause in ms after a successful descriptor write before setNotifyACK returns.
	 */
	private static final int DELAY_TIME = 15;
	
	/**
	 * Mirrors the last connect() result and is set on every return path.
	 */
	boolean isFound = false;
	
	/*
	 * 下面是一些常用的方法
	 */

	//蓝牙连接
    public boolean connect(String mac,int time_out,int re_count) {
    	 // Makes up to re_count attempts, each waiting up to time_out ms for service discovery
    	 // rather than the bare link. Example: time_out 5000 and re_count 3 can block about 15 s
    	 // before returning false.
    	 try
         {
	        // Returns at once, making no attempt, when Bluetooth is off.
	        if (!mBluetoothAdapter.isEnabled()) {//未打开蓝牙
	            isFound = false;
	            return false;
	        }
	        
	        disConnect();
	        
	        for(int a = 0 ; a < re_count ; a++){
	        
	        // Reset on each attempt so that a flag left from an earlier attempt cannot end this
	        // wait early.
	        initTimeFlag(WORK_onServicesDiscovered);
	        System.out.println("开始连接");
            if(this.mBluetoothGatt != null){
            	// For the address of the last success, the existing gatt is reused and reconnected
            	// when the link is down.
            	if(mac.equals(last_mac)){
            		if(connect_flag){
                		isFound = true;
                	return true;//设备已连接
                	}else{
                		System.out.println("重连");
                		mBluetoothGatt.connect();//重新连接
                	}
            	}else{
        			System.out.println("新连接");
            		disConnect();
        			// An invalid address makes getRemoteDevice throw IllegalArgumentException,
        			// which this method does not catch.
        			device = mBluetoothAdapter.getRemoteDevice(mac);
        	        if (device == null) {
        	        	System.out.println("device == null");
        	        	isFound = false;
        	            return false;
        	        }
        	        // The four-argument connectGatt forces a BLE link.
        	        if(Build.VERSION.SDK_INT >= 24)
        	        mBluetoothGatt = device.connectGatt(context, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
        	        else
        	        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            	}
            }else{
            	System.out.println("新连接");
            	disConnect();
            	device = mBluetoothAdapter.getRemoteDevice(mac);
    	        if (device == null) {
    	        	System.out.println("device == null");
    	            isFound = false;
    	            return false;
    	        }
    	        
    	        if(Build.VERSION.SDK_INT >= 24)
    	        mBluetoothGatt = device.connectGatt(context, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
    	        else
    	        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }
            // On timeout the gatt is closed and the next attempt starts with a new connectGatt.
            if(startTimeOut(time_out)){//超时
            	System.out.println("连接超时");
            	disConnect();
            	continue;//重试
            }
	            
	        // Must be set before the lookups, because getCharact returns null while isConnected()
	        // is false.
	        connect_flag = true;//连接成功 标致
	        txd_charact = getCharact(DATA_SERVICE_UUID,TXD_CHARACT_UUID);
	        rxd_charact = getCharact(DATA_SERVICE_UUID,RXD_CHARACT_UUID);
	        
	        // A device lacking either characteristic fails at once, with no retry.
	        if(txd_charact == null || rxd_charact == null){
	        	disConnect();
	        	isFound = false;
	        	return false;
	        }
            
            Thread.sleep(100);
            // The result is not checked, so connect() succeeds even if this descriptor write times
            // out after 1000 ms.
            setNotifyACK(rxd_charact,1000);
            enableData(true);
            
            last_mac = mac;
            
            isFound = true;
            return true;
	        }
        }catch(InterruptedException e){e.printStackTrace();
        
        }
        // Reached when every attempt timed out or a sleep was interrupted.
        isFound = false;
        return false;
    }
    
    public  BluetoothGattCharacteristic getCharact(String ser_str,String char_str){
    	// Null when Bluetooth is off, when not marked connected, or when the service or
    	// characteristic is absent; caught exceptions also give null.
    	if (!mBluetoothAdapter.isEnabled()) {
            return null;
        }
    	if (!isConnected()) {
            return null;
        }
    	BluetoothGattCharacteristic data_char = null;
    	try{
    		BluetoothGattService data_ser = mBluetoothGatt.getService(UUID.fromString(ser_str));
	    	if (data_ser == null) {
	            System.out.println("获取服务失败");
	            return null;
	        }
	    	
	    	data_char = data_ser.getCharacteristic(UUID.fromString(char_str));
	    	
	    	if (data_char == null) {
	            System.out.println("data_char == null");
	            return null;
	        }
    	}catch(Exception e){e.printStackTrace();}
    	return data_char;
    }
    
    //断开蓝牙连接
    public boolean disConnect(){
		// Nulls the gatt so the next connect() builds a new one; true only when a gatt existed.
		// onConnectionStateChange reports onDisconnect only while connect_flag is true, so a
		// disconnect it sees after this point goes unreported.
		if(mBluetoothGatt != null){
			System.out.println("断开连接");
			
			try{
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
				connect_flag = false;//蓝牙断开标致
			}catch(Exception e){e.printStackTrace();}
			return true;
		}
		return false;
	}
    
    public void close(){
    	// Closes without calling disconnect first, and clears connect_flag even when there is no
    	// gatt.
    	if(mBluetoothGatt != null) mBluetoothGatt.close();
    	mBluetoothGatt = null;
    	connect_flag = false;
    }
    
    //蓝牙是否连接
    public boolean isConnected(){
    	// connect_flag, not the live GATT state: connect() sets it after discovery; disConnect,
    	// close or a STATE_DISCONNECTED callback clear it.
    	return connect_flag;
    }
    
    
    
    public List<BluetoothGattService> getServiceList(){
    	if (!mBluetoothAdapter.isEnabled()) {
            return null;
        }
    	if (!isConnected()) {
            return null;
        }
    	return mBluetoothGatt.getServices();
    }
    
    /**
     * If t supports neither notify nor indicate, no descriptor is written, so the wait runs to
     * out_time and the method returns false.
     */
    public boolean setNotifyACK(BluetoothGattCharacteristic t,int out_time){
    	if(exit_flag) return false;
    	if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }
        if(t == null){
        	return false;
        }
        if (!isConnected()) {
            return false;
        }
        
        initTimeFlag(WORK_onDescriptorWrite);//设置配置
        
        if ((t.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                || (t.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            mBluetoothGatt.setCharacteristicNotification(t, true);
            BluetoothGattDescriptor descriptor = t.getDescriptor(UUID
                    .fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
		if(startTimeOut(out_time)){
			System.out.println("startTimeOut");
			return false;//超时
		}else{
			try{
				Thread.sleep(DELAY_TIME);
			}catch(InterruptedException e){e.printStackTrace();}
		}
		return true;
	}
    
    public boolean sendDatas(byte[] datas){
    	if(!isConnected()) {
    		return false;
    	}
    	//按20字节分包放入发送队列
    	int a = 0;
    	// Example: 45 bytes give chunks at offsets 0 and 20 of 20 bytes each, then the last 5
    	// bytes; exactly 20 bytes give one chunk; an empty array still adds one entry.
    	while(datas.length - a > 20){
    		senddatas.add(Helpful.subByte(datas, a, 20));
    		a += 20;
    	}
    	
    	senddatas.add(Helpful.subByte(datas, a, datas.length - a));
    	
    	// True means only that packets were queued, not that any was written.
    	return true;
    }
    
    /*
     * 发送命令并等待回复
     * */
    public byte[] sendCmd(byte datas[],int time_out_ms){
    	// Returns null when not connected or when no reply ends within time_out_ms.
    	if(sendDatas(datas)){
    		
    	}else{
    		System.out.println("发送命令失败");
    		return null;
    	}
    	
    	// Bytes and an end-of-reply timer left from an earlier reply that came late or in part
    	// are dropped first.
    	handl.removeMessages(RECIVE_TIMEOUT);
    	synchronized(reciveDatas){
    		reciveLength = 0;
    	}
    	// The reply ends when 400 ms pass with no new notification. Example: a 45-byte command
    	// takes three send ticks, up to about 300 ms, and its reply then needs 400 ms of quiet,
    	// all within time_out_ms.
    	initTimeFlag(WORK_onCharacteristicChanged);//设置为等待回复状态
    	
    	// Partial bytes left by a timeout stay in the buffer until the next sendCmd clears them.
    	if(startTimeOut(time_out_ms)){
    		return null;//超时
    	}

    	byte b[];
    	synchronized(reciveDatas){
    		// Copied under the lock so that a late notification cannot change reciveLength during
    		// the copy.
    		b = Helpful.subByte(reciveDatas,0,reciveLength);
    		reciveLength = 0;
    	}
    	
    	return b;
    }
    
    //开启或关闭接收通道的通知
    public void enableData(boolean enable){    	 
    	// Changes only the local notification setting; no descriptor is written here.
    	if(mBluetoothGatt != null){
    		mBluetoothGatt.setCharacteristicNotification(rxd_charact,enable);
    	}
    }
    
    /**
     * Returns 0 when the adapter is off, there is no link, or the read times out.
     */
    public int getRssi(int out_time){
    	if(!mBluetoothAdapter.isEnabled() || mBluetoothGatt == null) return 0;
    	initTimeFlag(WORK_onReadRemoteRssi);
    	
    	// onReadRemoteRssi folds the reading into the running average, so the value returned is
    	// not the latest raw reading.
    	mBluetoothGatt.readRemoteRssi();
    	if(startTimeOut(out_time)){
    		return 0;
    	}
    	return rssi_value;
    }
    
	/**
	 * new Handler() binds to the looper of the thread that constructs this object, and
	 * startTimeOut relies on its messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handl = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == HANDLE_TIMEOUT){//超时结束等待
            	System.out.println("超时");
            	timeout_flag = true;
            }else if(msg.what == SEND_DATAS){//定时发送队列中的数据包
            	// Rescheduled before the checks so the loop keeps ticking while disconnected or
            	// idle.
            	handl.sendEmptyMessageDelayed(SEND_DATAS,100);
            	if(!isConnected()) return;
            	if(senddatas.size() == 0) return;
            	if(txd_charact != null){
            		// One packet per tick; the head is removed once writeCharacteristic has been
            		// called, whatever it returns.
            		txd_charact.setValue(senddatas.get(0));
            		mBluetoothGatt.writeCharacteristic(txd_charact);
            		senddatas.remove(0);
            	}
            }else if(msg.what == RECIVE_TIMEOUT){//接收结束
            	// Ends a sendCmd wait only while that call is still the active work.
            	if(work_witch == WORK_onCharacteristicChanged){
            		work_ok_flag = true;
            	}
            	return;
            }
		};
	};
	
	/*
     * 蓝牙回调内容
     */
    private BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
        	// Each callback sets work_ok_flag only when work_witch names it, so an unrelated event
        	// cannot end another wait.
        	@Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    System.out.println("STATE_CONNECTED");//已连接
                    // connect() waits for discovery, not this state, so discovery is started on
                    // every connect.
                    if(work_witch == WORK_onConnectionStateChange){
                    	work_ok_flag = true;
                    }
                    mBluetoothGatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    System.out.println("STATE_DISCONNECTED");//已断开
                    // onDisconnect fires only for a link connect() had marked as up, and once per
                    // drop.
                    if(connect_flag){
                    	connect_flag = false;//蓝牙断开标致
                    	if(callback != null) callback.onDisconnect();
                    }
                }
            }
        	
        	@Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if(status == BluetoothGatt.GATT_SUCCESS){
                	System.out.println("onServicesDiscovered");
                	if(work_witch == WORK_onServicesDiscovered){
                		// A high-priority, short-interval connection is requested only when
                		// discovery was the awaited step.
                		gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                		work_ok_flag = true;
                	}
                }else{
                	System.out.println("onServicesDiscovered fail-->"+status);
                }
            }
        	
        	 @Override
        	 public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        			int status) {
        		// 读取硬件的数据特征 包括返回的数据
        		 super.onCharacteristicRead(gatt, characteristic, status);
        		 if(status == BluetoothGatt.GATT_SUCCESS){
        			 if(work_witch == WORK_onCharacteristicRead){
        				 work_ok_flag = true;
        			 }
        		 }
        	 }
        	 
        	 @Override
        	 public void onCharacteristicChanged(BluetoothGatt gatt,
        			BluetoothGattCharacteristic characteristic) {
        		// 硬件模块获取到的所有数据 包括获取的和返回的数据
        		 super.onCharacteristicChanged(gatt, characteristic);
        		 
        		// Notifications that arrive outside a sendCmd wait are dropped.
        		if(work_witch == WORK_onCharacteristicChanged){
        			byte[] value = characteristic.getValue();
        			if(value != null){
        				synchronized(reciveDatas){
        					// Keeps the total within 2046 bytes: with 2040 stored, a 20-byte
        					// notification keeps only its first 6 bytes.
        					int room = reciveDatas.length - reciveLength;
        					if(room < 0) room = 0;
        					if(value.length > room){
        						value = Helpful.subByte(value, 0, room);
        					}
        					if(value.length > 0){
        						Helpful.catByte(value,0,reciveDatas,reciveLength);
        						reciveLength = reciveLength + value.length;
        					}
        				}
        			}
        			// Each notification restarts the 400 ms end-of-reply timer.
        			handl.removeMessages(RECIVE_TIMEOUT);
        			handl.sendEmptyMessageDelayed(RECIVE_TIMEOUT,400);
        		}
        	 }
        	 
        	 @Override
             public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        		
        		 if(status == BluetoothGatt.GATT_SUCCESS){
        			 if(work_witch == WORK_onCharacteristicWrite){
        				 work_ok_flag = true;
        			 }
        		 }else{
        			 System.out.println("write fail->"+status);
        		 }
        		 
                 super.onCharacteristicWrite(gatt, characteristic, status);
             }
        	 
        	 @Override
        	 public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        		// 修改硬件的一些配置。这里主要指写通知。
        	
        		 super.onDescriptorWrite(gatt, descriptor, status);
        		 
        		 
        		 if(status == BluetoothGatt.GATT_SUCCESS){
        			 if(work_witch == WORK_onDescriptorWrite){
        				 work_ok_flag = true;
        			 }
        		 }
        	 }
        	 
        	 @Override
        	 public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
        		 super.onReadRemoteRssi(gatt, rssi, status);
        		 if(status == BluetoothGatt.GATT_SUCCESS){
        			 if(work_witch == WORK_onReadRemoteRssi){
        				 work_ok_flag = true;
        			 }
        			 
        			 // Running average seeded with the first reading: -60 then -50 give -60 and
        			 // -55. Integer division truncates toward zero.
        			 rssi_value = rssi_value == 0 ? rssi : (rssi_value + rssi)/2;//averaging algorithm
        		 }
        	 }
    };
    
    
    public void setCallback(CallBack callback) {  
        // Replaces any earlier listener; null turns reporting off.
        this.callback = callback;  
    }  
    
    public BluetoothDevice getDevice(){
    	// The device of the last new connection, still returned after a disconnect.
    	return device;
    }
    
    private void initTimeFlag(int work_witch){
    	// Callers run this before starting the operation, so the reset cannot wipe a callback that
    	// arrives quickly.
    	this.work_witch = work_witch;
    	timeout_flag = false;
    	work_ok_flag = false;
    }
    //延时处理
    private boolean startTimeOut(int time_ms){
    	// Polls every 100 ms, so it returns up to about 100 ms after a flag changes; true means
    	// timeout or exit. Example: time_ms 1000 with the callback at 250 ms returns false at
    	// about 300 ms.
    	handl.sendEmptyMessageDelayed(HANDLE_TIMEOUT,time_ms);
    	while(work_ok_flag == false){
    		if(exit_flag) return true;
    		if(timeout_flag){
    			return true;
    		}
    		try{
    			Thread.sleep(100);
    		}catch(InterruptedException e){e.printStackTrace();}
    	}
    	// Removes the pending timeout so it cannot fire during a later wait and end it early.
    	handl.removeMessages(HANDLE_TIMEOUT);
    	return false;
    }
    
    public void exit(){
    	// Stops the send loop; since nothing clears exit_flag, every later wait fails unless its
    	// callback has already arrived.
    	disConnect();
    	handl.removeMessages(HANDLE_TIMEOUT);
    	handl.removeMessages(SEND_DATAS);
    	exit_flag = true;
    }
    
    public BluetoothGatt getGattServer(){
    	// Null when no gatt is held; calls made on it bypass connect_flag and the wait state.
    	return mBluetoothGatt;
    };
    
    //检查密匙
  	public boolean checkPwd(String manual){
  		return true;
  	}
  	
}
