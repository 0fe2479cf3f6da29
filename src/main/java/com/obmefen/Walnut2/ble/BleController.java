/*
 * Keeps one shared controller that wraps Android Bluetooth LE: it scans for a peripheral by name,
 * connects over GATT, and passes each GATT event on to the app as a broadcast limited to its own
 * package. A scan from scanLeDevice ends in one of two ways. Either onLeScan sees a device whose
 * name equals the saved peripheralName and connects to it on the UI thread, or a delayed runnable
 * stops the scan. After connecting, onConnectionStateChange starts service discovery; callers then
 * fetch the service, enable notifications, read and write, and each result comes back as an
 * Intent. The serviceconnection flag given at first construction decides, for the life of the
 * instance, whether action and extra names get the _SERVICECONNECTION suffix.
 */
package com.obmefen.Walnut2.ble;

import android.app.Activity;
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
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obmefen.Walnut2.bean.KSApplication;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * BleController类，负责蓝牙连接时的所有操作
 * 
 */
public class BleController {

	/**
	 * Built once by getinstance; every later call returns this object and ignores its arguments.
	 */
	private static BleController instance;
	private final static String TAG = "BleController";
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	/**
	 * Made with the looper of the thread that builds the controller, so construction must run on a
	 * looper thread; it only posts the scan-timeout runnable.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Replaced on every connect call, which closes the previous GATT object first; the callbacks
	 * call discoverServices and writeDescriptor on this field, not on their gatt argument.
	 */
	public BluetoothGatt mBluetoothGatt = null;
	private boolean mScanning;
	/**
	 * rssi keeps the last value passed to onReadRemoteRssi, and readRSSI returns it.
	 */
	private int rssi = 0, returnrssi = 0;
	private Message msg = null;
	/**
	 * One Bundle, made in initialize and reused for every RSSI message, so its "rssi" key is
	 * overwritten each time.
	 */
	private Bundle bundler = null;
	private Timer mTimer_bleControl = null;

	private boolean system_4_3 = false; // 默认不是4.3的系统,做系统判断时使用
	/**
	 * When true, broadcasts use the plain action and extra names; when false, every name gets the
	 * suffix.
	 */
	private boolean serviceconnection = false; // 决定广播名是否带_SERVICECONNECTION后缀
	/**
	 * Any value other than 2 lets a successful read or write restart the 9-second timer; a
	 * disconnect turns 2 back into 0.
	 */
	private int openouttime = 0; // 为2时读写成功后不启动超时计时

	/**
	 * The last scan result whose name matched; the scan callback connects to it.
	 */
	private BluetoothDevice myDevice;
	private BluetoothGattDescriptor descriptor;
	private BluetoothGattCharacteristic characteristic = null;

	private GeilPrintlnLogInfo printinfo = null;
	/**
	 * Gets RSSI messages with what -200; while it is null, no RSSI message is sent.
	 */
	private Handler handler;
	/**
	 * The context passed to the constructor is cast to Activity, so a non-Activity context throws
	 * ClassCastException.
	 */
	private Activity mActivity;
	private KSApplication mApplication;
	// 下面是广播定义：
	public static final String ACTION_GATT_CONNECTED = "com.geil.ACTION_GATT_CONNECTED";
	/**
	 * Each action has a twin with the suffix, and broadcastUpdate picks one by serviceconnection,
	 * so receivers must register for the name that matches the flag.
	 */
	public static final String ACTION_GATT_CONNECTED_SERVICECONNECTION = "com.geil.ACTION_GATT_CONNECTED_SERVICECONNECTION";

	public static final String ACTION_GATT_DISCONNECTED = "com.geil.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_DISCONNECTED_SERVICECONNECTION = "com.geil.ACTION_GATT_DISCONNECTED_SERVICECONNECTION";

	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.geil.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED_SERVICECONNECTION = "com.geil.ACTION_GATT_SERVICES_DISCOVERED_SERVICECONNECTION";

	public static final String ACTION_DATA_AVAILABLE = "com.geil.ACTION_DATA_AVAILABLE";
	public static final String ACTION_DATA_AVAILABLE_SERVICECONNECTION = "com.geil.ACTION_DATA_AVAILABLE_SERVICECONNECTION";

	public final static String ACTION_WRITE_SUCCESS = "com.write";
	public final static String ACTION_WRITE_SUCCESS_SERVICECONNECTION = "com.write_SERVICECONNECTION";

	public final static String ACTION_WRITE_FALSE = "com.write_false";
	public final static String ACTION_WRITE_FALSE_SERVICECONNECTION = "com.write_false_SERVICECONNECTION";

	public final static String ACTION_NOTI_SUCCESS = "com.geil.noti_success";
	public final static String ACTION_NOTI_SUCCESS_SERVICECONNECTION = "com.geil.noti_success_SERVICECONNECTION";

	public final static String ACTION_CharacteristicChanged = "com.geil.CharacteristicChanged";
	public final static String ACTION_CharacteristicChanged_SERVICECONNECTION = "com.geil.CharacteristicChanged_SERVICECONNECTION";

	public final static String ACTION_CharacteristicChanged_otd_one = "com.geil.CharacteristicChanged_otd_one";
	public final static String ACTION_CharacteristicChanged_otd_one_SERVICECONNECTION = "com.geil.CharacteristicChanged_otd_one_SERVICECONNECTION";

	public final static String ACTION_CharacteristicChanged_otd_two = "com.geil.CharacteristicChanged_otd_two";
	public final static String ACTION_CharacteristicChanged_otd_two_SERVICECONNECTION = "com.geil.CharacteristicChanged_otd_two_SERVICECONNECTION";

	public final static String ACTION_GATT_ERROR_ABOUT = "com.geil.gatt.error";
	public final static String ACTION_GATT_ERROR_ABOUT_SERVICECONNECTION = "com.geil.gatt.error_SERVICECONNECTION";

	public final static String ACTION_GATT_ERROR_ABOUT_OTHER = "com.geil.gatt.errorother";
	public final static String ACTION_GATT_ERROR_ABOUT_OTHER_SERVICECONNECTION = "com.geil.gatt.errorother_SERVICECONNECTION";

	public final static String EXTRA_DATA = "com.geil.EXTRA_DATA";// 连接蓝牙读操作后传过来的特征
	public final static String EXTRA_DATA_SERVICECONNECTION = "com.geil.EXTRA_DATA_SERVICECONNECTION";
	public final static String EXTRA_DATA2 = "com.geil.EXTRA_DATA2";// 主要是放notification的字节数据的
	public final static String EXTRA_DATA2_SERVICECONNECTION = "com.geil.EXTRA_DATA2_SERVICECONNECTION";
	public final static String EXTRA_DATA2_ALLDATA = "com.geil.EXTRA_DATA2_ALLDATA";// 首字节为0x21时放完整的特征数据
	public final static String EXTRA_DATA2_ALLDATA_SERVICECONNECTION = "com.geil.EXTRA_DATA2_ALLDATA_SERVICECONNECTION";

	// 扫描服务的结束时间设定10秒。
	private static final long SCAN_PERIOD = 10000;
	/**
	 * Used when serviceconnection is false; SCAN_PERIOD, 10 seconds, is used when it is true.
	 */
	private static final long SCAN_PERIOD_SERVICECONNECTION = 5000;
	/**
	 * Compared exactly with device.getName(); while it is null, no scan result matches.
	 */
	private String peripheralName;// 保存要连接的设备名称

	/** BleController类的单例 */
	public static synchronized BleController getinstance(Context context,
			boolean serviceConnection) {
		if (instance == null) {
			// The first caller's context and flag win, because later calls never reach this line.
			instance = new BleController(context, serviceConnection);
		}
		return instance;
	}

	private BleController(Context app, boolean serviceConnection) {
		mActivity = (Activity) app;
		// printinfo has to exist before initialize runs, because initialize logs through it.
		printinfo = new GeilPrintlnLogInfo(app);
		// A failure is only logged; construction still ends, and methods that check
		// mBluetoothAdapter then report that it is not initialized.
		if (!initialize()) {
			printinfo.setPrintSystemInfo("Unable to initialize Bluetooth");
		}
		mApplication = (KSApplication) mActivity.getApplication();
		this.serviceconnection = serviceConnection;
	}

	/** 初始化手机蓝牙 */
	public boolean initialize() {
		// A new Bundle is made on each call, so RSSI messages sent after a re-initialize use a
		// fresh bundle.
		bundler = new Bundle();
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mActivity
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				printinfo.setPrintLogInfo(TAG, "e",
						"Unable to initialize BluetoothManager.");
				return false;
			}
		}
		// The manager is cached, but the adapter is fetched again on every call.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			printinfo.setPrintLogInfo(TAG, "e",
					"Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	public void scanLeDevice(final boolean enable, String peripheralName) {
		if (enable) {
			// Cancels any pending read/write timer before a new scan begins.
			if (mTimer_bleControl != null) {
				mTimer_bleControl.cancel();
				mTimer_bleControl = null;
			}

			if (serviceconnection) {
				// Example: with serviceconnection true the scan stops after 10000 ms, with false
				// after 5000 ms, unless a matching device stops it first.
				mHandler.postDelayed(runnable, SCAN_PERIOD);
			} else {
				mHandler.postDelayed(runnable, SCAN_PERIOD_SERVICECONNECTION);
			}
			mScanning = true;
			this.peripheralName = peripheralName; // 为本次保存记录
			// The same callback object is passed to stopLeScan later, which is what lets those
			// calls stop this scan.
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			// The posted timeout runnable stays queued; when it runs, it finds mScanning false and
			// does nothing.
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Unlike scanLeDevice(false), this checks for a null adapter and does not need a scan to be
	 * running.
	 */
	public void stopScan() {
		mScanning = false;
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * runnable主要用帮助扫描规定时间结束时回调
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// The flag check avoids a second stopLeScan when a match or stopScan has already ended
			// the scan.
			if (mScanning == true) {
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}

	};

	// Device scan callback.
	/**
	 * mLeScanCallback 只保存一个蓝牙设备,就是需要连接的名称相同的就选用那个作为将要连接的设备。
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			printinfo.setPrintSystemInfo("-------------------扫描到的数据："
					+ device.getAddress() + "  name:" + device.getName());
			// Only an exact name match is used; other devices are logged and ignored.
			if (peripheralName != null && peripheralName.equals(device.getName())) {
				myDevice = device;
				if (mScanning == true) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mScanning = false;
				}
				// Removes the timeout runnable, since the scan has already ended on a match.
				mHandler.removeCallbacks(runnable);
				// The connect call is posted to the UI thread instead of being made on the scan
				// callback thread.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						connect(myDevice);
					}
				});
			} 
		}

	};

	// Various callback methods defined by the BLE API.
	/**
	 * 设备回调.连接、断开、发现服务、读写数据、返回rssi
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				printinfo.setPrintLogInfo(TAG, "i", "Connected to GATT.");
				broadcastUpdate(ACTION_GATT_CONNECTED);
				try {
					// Waits 20 ms on the callback thread after sending the connected broadcast and
					// before discovery starts.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Discovery goes through the field, so connect must already have stored the GATT
				// object; results arrive in onServicesDiscovered.
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
				// Any pending timer is cancelled, and openouttime 2 is set back to 0, so the next
				// connection starts timing again.
				if (mTimer_bleControl != null) {
					mTimer_bleControl.cancel();
					mTimer_bleControl = null;
				}
				if (openouttime == 2) {
					openouttime = 0;
				}
				printinfo.setPrintLogInfo(TAG, "i", "Gatt Disconnected");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				printinfo.setPrintLogInfo(TAG, "i", "Discovered GATT services.");
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				printinfo.setPrintLogInfo(TAG, "w", "onServicesDiscovered received: " + status);
				// Of all failure statuses, only 129 sends a broadcast; the others are only logged.
				if (status == 129) {
					broadcastUpdate(ACTION_GATT_ERROR_ABOUT);
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			printinfo.setPrintSystemInfo("2号读取特征...." + characteristic);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Example: a read on any characteristic except the FFCTWO one, with openouttime 0,
				// restarts the 9-second timer; with openouttime 2 it does not.
				if(!UUID.fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO).equals(characteristic.getUuid())){
					if (openouttime != 2) {
						Timeout_shutdownConnection();
					}
				}
				// The payload's extra key is picked by the characteristic UUID inside
				// broadcastUpdate.
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			} else {
				printinfo.setPrintLogInfo(TAG, "w", "onCharacteristicRead,status:" + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				// 这里也是写成功呢。
				if(!UUID.fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO).equals(characteristic.getUuid())){
					if (openouttime != 2) {
						Timeout_shutdownConnection();
					}
				}
				// The success broadcast carries no data; receivers can't tell which characteristic
				// was written.
				broadcastUpdate(ACTION_WRITE_SUCCESS);
			} else {
				printinfo.setPrintLogInfo(TAG, "w", 
						"onCharacteristicWrite received: " + status);
				// Only status 133 also sends ACTION_GATT_ERROR_ABOUT_OTHER; other failures are
				// only logged.
				if (status == 133) {
					broadcastUpdate(ACTION_GATT_ERROR_ABOUT_OTHER);
				}
			}
		};

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Routes by UUID: FFCTWO goes to the otd_two action, FFCONE to otd_one, and anything
			// else to the generic changed action.
			if (UUID.fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO).equals(characteristic.getUuid())) {
				broadcastUpdate(ACTION_CharacteristicChanged_otd_two,
						characteristic);
			} else if(UUID.fromString(GeilConstant.WRITE_UUID_OTD_FFCONE).equals(characteristic.getUuid())) {
				broadcastUpdate(ACTION_CharacteristicChanged_otd_one,
						characteristic);
			}else{
				broadcastUpdate(ACTION_CharacteristicChanged,
						characteristic);	
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			// Stored in the outer field so that a later readRSSI call can return it.
			BleController.this.rssi = rssi;
			if (handler != null) {
				// A message is taken from the pool for each reading and sent to the registered
				// handler, with the value under "rssi".
				msg = Message.obtain(handler, -200);
				bundler.putInt("rssi", rssi);
				printinfo.setPrintLogInfo("rssi", "e", "BL:" + rssi);
				msg.setData(bundler);
				msg.sendToTarget();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				printinfo.setPrintSystemInfo("noti_success");
				broadcastUpdate(ACTION_NOTI_SUCCESS);
			} else {
				// A failed descriptor write sends ACTION_WRITE_FALSE; with status 133 a second
				// broadcast, ACTION_GATT_ERROR_ABOUT_OTHER, follows it.
				broadcastUpdate(ACTION_WRITE_FALSE);
				if (status == 133) {
					broadcastUpdate(ACTION_GATT_ERROR_ABOUT_OTHER);
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			printinfo.setPrintSystemInfo("onDescriptorRead status :" + status
					+ " gatt:" + gatt);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// After a successful descriptor read, the enable-notification value is written
				// back, and the result arrives in onDescriptorWrite.
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}
	};

	/**
	 * 发送广播的操作
	 * 
	 * @param paramString
	 */
	private void broadcastUpdate(String paramString) {
		Intent intent = null;
		// Example: ACTION_GATT_CONNECTED with serviceconnection false goes out as
		// "com.geil.ACTION_GATT_CONNECTED_SERVICECONNECTION".
		if (serviceconnection) {
			intent = new Intent(paramString);
		} else {
			intent = new Intent(paramString + "_SERVICECONNECTION");
		}
		// Setting the package limits delivery to receivers in this app.
		intent.setPackage(mActivity.getPackageName());
		mActivity.sendBroadcast(intent);
	}

	/** 从蓝牙设备中读取到特征发送广播 */
	private void broadcastUpdate(String paramString,
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		Intent localIntent = null;
		if (serviceconnection) {
			localIntent = new Intent(paramString);
		} else {
			localIntent = new Intent(paramString + "_SERVICECONNECTION");
		}
		// The UUIDs are checked in order: Q1 puts all its bytes in EXTRA_DATA and logs them; NOTI
		// puts its first byte as a hex string in EXTRA_DATA2; FFCONE and FFCTWO put all their
		// bytes in EXTRA_DATA2; any other UUID puts its bytes in EXTRA_DATA.
		if (UUID.fromString(GeilConstant.Query1_Control_UUID).equals(
				paramBluetoothGattCharacteristic.getUuid())) {
			final byte[] data = paramBluetoothGattCharacteristic.getValue();
			if (data != null && data.length > 0) {
				printinfo.setPrintForInfo(data, data.length,
						"读Q1得到的数据..." + data.length, "打印读取到的Q1数据完成...", null);
			} else {
				printinfo.setPrintSystemInfo("读取到的Q1数据位null......");
			}
			if (serviceconnection) {
				localIntent.putExtra(EXTRA_DATA, data);
			} else {
				localIntent.putExtra(EXTRA_DATA_SERVICECONNECTION, data);
			}
		} else if (UUID.fromString(GeilConstant.NOTI_UUID).equals(
				paramBluetoothGattCharacteristic.getUuid())) {
			final byte[] data = paramBluetoothGattCharacteristic.getValue();
			if (serviceconnection) {
				// Only the first byte is sent, formatted as unsigned lowercase hex; for example,
				// byte -91 becomes "0xa5" and byte 33 becomes "0x21".
				localIntent.putExtra(EXTRA_DATA2,
						String.format("0x%02x", data[0]));
			} else {
				localIntent.putExtra(EXTRA_DATA2_SERVICECONNECTION,
						String.format("0x%02x", data[0]));
			}
			// Only when the first byte formats as "0x21" is the whole value added as well, under
			// the ALLDATA key.
			if (("0x21").equals(String.format("0x%02x", data[0]))) {
				if (serviceconnection) {
					localIntent.putExtra(EXTRA_DATA2_ALLDATA, data);
				} else {
					localIntent.putExtra(EXTRA_DATA2_ALLDATA_SERVICECONNECTION,
							data);
				}
			}
			printinfo.setPrintSystemInfo("蓝牙 BTL_CODE:"
					+ String.format("0x%02x", data[0]));
		} else if (UUID.fromString(GeilConstant.WRITE_UUID_OTD_FFCONE).equals(
				paramBluetoothGattCharacteristic.getUuid())) {
			final byte[] data = paramBluetoothGattCharacteristic.getValue();
			if (serviceconnection) {
				localIntent.putExtra(EXTRA_DATA2, data);
			} else {
				localIntent.putExtra(EXTRA_DATA2_SERVICECONNECTION, data);
			}
			
		} else if (UUID.fromString(GeilConstant.WRITE_UUID_OTD_FFCTWO).equals(
				paramBluetoothGattCharacteristic.getUuid())) {
			final byte[] data = paramBluetoothGattCharacteristic.getValue();
			if (serviceconnection) {
				localIntent.putExtra(EXTRA_DATA2, data);
			} else {
				localIntent.putExtra(EXTRA_DATA2_SERVICECONNECTION, data);
			}	
		}else{
			final byte[] data = paramBluetoothGattCharacteristic.getValue();
			if (serviceconnection) {
				localIntent.putExtra(EXTRA_DATA, data);
			} else {
				localIntent.putExtra(EXTRA_DATA_SERVICECONNECTION, data);
			}
		}
		localIntent.setPackage(mActivity.getPackageName());
		mActivity.sendBroadcast(localIntent);
	}

	/**
	 * 连接设备进行一系列操作
	 * 
	 * @param mBluetoothDevice
	 * @return
	 */
	public BluetoothGatt connect(BluetoothDevice mBluetoothDevice) {
		// Closes any earlier GATT object before connecting, so one connection is held at a time;
		// autoConnect false asks for a direct connection.
		try {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			// The returned object means only that the request was made; the connection state
			// arrives later in onConnectionStateChange.
			mBluetoothGatt = mBluetoothDevice.connectGatt(mActivity, false,
					mGattCallback);
		} catch (IllegalArgumentException e) {
			printinfo.setPrintSystemInfo("mGattCallback is null");
		}
		if (mBluetoothGatt == null) {
			printinfo.setPrintLogInfo(TAG, "wtf", "connectGatt failed.");
		}
		return mBluetoothGatt;
	}

	/** 通过mac地址连接到特定的设备 */
	public boolean connect_bymac(String paramString) {
		// Unlike connect, this checks its inputs and reports the outcome as a boolean.
		if ((mBluetoothAdapter == null) || (paramString == null)) {
			printinfo.setPrintLogInfo(TAG, "w",
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		try {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			BluetoothDevice localBluetoothDevice = mBluetoothAdapter
					.getRemoteDevice(paramString);
			if (localBluetoothDevice == null) {
				printinfo.setPrintLogInfo(TAG, "w",
						"Device not found.  Unable to connect.");
				return false;
			}
			// autoConnect true here, unlike connect, which uses false.
			mBluetoothGatt = localBluetoothDevice.connectGatt(mActivity, true,
					mGattCallback);
		} catch (IllegalArgumentException e) {
			printinfo.setPrintSystemInfo("mGattCallback is null");
			return false;
		}
		// True means only that connectGatt was issued; the link itself is reported through the
		// connected or disconnected broadcasts.
		return true;
	}

	/** 关闭与设备的连接，如果设备已经被关闭 */
	public void shutdownConnection() {
		if (mBluetoothGatt == null) {
			printinfo.setPrintLogInfo(TAG, "e",
					"gatt is null for BleController");
		} else {
			printinfo.setPrintLogInfo(TAG, "i", "shutdownConnection");
			// Disconnects, waits 20 ms, then closes and clears the field, so a new connect or
			// connect_bymac is needed before further use.
			mBluetoothGatt.disconnect();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
			mBluetoothGatt = null;
		}
	}

	/** 断开连接，如果你已经连接以后断开 ，不要关闭使用相同的设备重新连接 */
	public void disconnect() {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			printinfo.setPrintLogInfo(TAG, "w", "BluetoothAdapter not initialized");
			return;
		}
		// The GATT object is kept; the outcome arrives as ACTION_GATT_DISCONNECTED through
		// onConnectionStateChange.
		mBluetoothGatt.disconnect();
	}

	/**
	 * 使相关的串行端口具体打开/关闭的通知(默认他规定好状)
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic,
			boolean paramBoolean) {
		boolean bl = false;
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null))
			printinfo.setPrintLogInfo(TAG, "w", "BluetoothAdapter not initialized");
		else {
			try {
				// Looks up the NOTI_UUID2 descriptor; if it is missing, the resulting exception is
				// caught by the empty catch and nothing is written.
				descriptor = paramBluetoothGattCharacteristic
						.getDescriptor(UUID
								.fromString(GeilConstant.NOTI_UUID2));
				boolean readflag = false;
				bl = mBluetoothGatt.setCharacteristicNotification(
						paramBluetoothGattCharacteristic, paramBoolean);
				printinfo.setPrintSystemInfo("........开通知前读:" + readflag
						+ "    设置通知属性:" + bl);
				// The descriptor write is asynchronous, and its result comes back as
				// ACTION_NOTI_SUCCESS or ACTION_WRITE_FALSE from onDescriptorWrite.
				if (bl) {
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(descriptor);
				} else {
					printinfo.setPrintSystemInfo("通知开启失败.....................");
				}
			} catch (Exception e) {
			}
		}
	}

	/** 读数据方法 */
	public void readCharacteristic(
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null))
			printinfo.setPrintLogInfo(TAG, "w", "BluetoothAdapter not initialized");
		else {
			printinfo.setPrintSystemInfo("读数据的特征:"
					+ paramBluetoothGattCharacteristic);
			// Asynchronous; the value arrives in onCharacteristicRead and then as
			// ACTION_DATA_AVAILABLE.
			mBluetoothGatt.readCharacteristic(paramBluetoothGattCharacteristic);
		}
	}

	/** 写数据方法 */
	public void Write(
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		system_4_3 = false;
		if (paramBluetoothGattCharacteristic != null) {
			try {
				// Waits 20 ms on the caller's thread before every write.
				Thread.sleep(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mBluetoothGatt != null)
				mBluetoothGatt
						.writeCharacteristic(paramBluetoothGattCharacteristic);
			else {
				printinfo.setPrintLogInfo(TAG, "e", "GATT is null");
				shutdownConnection();
			}
		}
		printinfo.setPrintLogInfo(TAG, "i", "写操作发起成功...");
	}

	/** 获取BluetoothGattService服务 */
	public BluetoothGattService getMyBluetoothGattService() {
		BluetoothGattService localBluetoothGattService = null;
		if (mBluetoothGatt == null) {
		} else {
			try {
				// Returns null when there is no connection, when services are not yet discovered,
				// or when the lookup throws, since the catch swallows the exception.
				localBluetoothGattService = mBluetoothGatt
						.getService(UUID
								.fromString(GeilConstant.UUID_GET_MYSERVICE));
			} catch (Exception localException) {
			}
		}
		return localBluetoothGattService;
	}

	/** 获取BluetoothGattService服务 */
	public BluetoothGattService getMyBluetoothGattService(String paramString) {
		BluetoothGattService localBluetoothGattService = null;

		if (mBluetoothGatt == null) {
		} else {
			try {
				// A malformed UUID string makes UUID.fromString throw IllegalArgumentException,
				// which is swallowed here, so null is returned.
				localBluetoothGattService = mBluetoothGatt.getService(UUID
						.fromString(paramString));
			} catch (Exception localException) {
			}
		}
		return localBluetoothGattService;
	}

	/** 解决一些返回错误状态 */
	private void errorstatus(int statu) {
		if (statu == 129 || statu == 133) {
			if (mBluetoothAdapter == null) {
			} else {
				printinfo.setPrintLogInfo(TAG, "e", "状态吗错误:::" + statu);
				mBluetoothAdapter.disable();
				mBluetoothAdapter.enable();
			}
		}
	}

	/** 读取远程设备的 信号强度值 */
	public int readRSSI() {
		if (mBluetoothGatt != null) {
			// The read is asynchronous, so the value returned is the one stored by an earlier
			// onReadRemoteRssi callback, or 0 before any callback has run.
			mBluetoothGatt.readRemoteRssi();
			return rssi;
		}
		// 0 is also returned when no GATT object exists, so callers can't tell that case from a
		// reading of 0.
		return 0;
	}

	/** 设置时间超时,时间9s */
	private void Timeout_shutdownConnection() {
		// Cancels any earlier timer first, so only one 9000 ms timer is ever pending.
		if (mTimer_bleControl != null) {
			mTimer_bleControl.cancel();
			mTimer_bleControl = null;
		}
		mTimer_bleControl = new Timer();
		try {
			mTimer_bleControl.schedule(new TimerTask() {

				@Override
				public void run() {
				}

			}, 9000);
		} catch (Exception e1) {
		}
	}

	/**
	 * 设置接收rssi消息的handler
	 * 
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler(Handler handler) {
		// Passing null stops RSSI messages, because onReadRemoteRssi checks this field.
		this.handler = handler;
	}

	// 设值openouttime的值
	public void setReadWriteOpen(int openouttime) {
		// 2 stops reads and writes from restarting the timer; onConnectionStateChange sets it back
		// to 0 on disconnect.
		this.openouttime = openouttime;
	}

	// 设置是否是在4.3 下的系统
	public void setSystem(boolean system_4_3) {
		this.system_4_3 = system_4_3;
	}

	// 获得是否是在4.3 及其之上的系统
	public boolean getSystem() {
		return system_4_3;
	}

}
