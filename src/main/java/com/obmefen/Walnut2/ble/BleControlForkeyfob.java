/*
 * Runs one encrypted write to a BLE key fob. scanLeDevice stores the outgoing payload and scans
 * for a device named BLEelockKeychain, and the scan callback connects to it. The GATT callback
 * then chains service discovery, enabling notifications, a read and an encrypted write. Each step
 * starts only from the callback of the step before, because Android handles one pending GATT
 * request per connection. The read value is decrypted with AESCCMEncryptDecrypt and passed into
 * the encryption of the stored payload, which is then written. Once the write completes, the
 * connection is closed. Results leave the class only as broadcasts sent through the Activity.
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
import android.os.Handler;

import com.obmefen.Walnut2.bean.KSApplication;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

public class BleControlForkeyfob {
	/**
	 * Intent extra key under which a notification's first byte is sent as text, such as 0x0a.
	 */
	public final static String BT_CODE_DATA_KEYFOB = "com.geil.BT_CODE_DATA_KEYFOB";
	public final static String ACTION_GETNOTI_FROM_KEYFOB = "com.geil.ACTION_GETNOTI_FROM_KEYFOB";// -----------------返回过来的值
	/**
	 * Broadcast when the encrypted write succeeds, just before the connection is closed.
	 */
	public final static String ACTION_SUCCESS_WRITE_TO_KEYFOB = "com.geil.ACTION_SUCCESS_WRITE_TO_KEYFOB";// 写操作成功通知

	private final static String TAG = "BleControlForkeyfob";
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private Handler mHandler;

	private Activity context;
	private BluetoothGattService mGattServer;// 服务
	/**
	 * Read once notifications are enabled; its decrypted value feeds the encryption of the
	 * payload.
	 */
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;// 特征值
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;// 特征值

	/**
	 * After this many milliseconds (10 s), runnablekeyfob stops a scan that found no match.
	 */
	private static final long SCAN_PERIOD = 10000;// 扫描超时时间

	/**
	 * Shared by scanLeDevice, the scan callback and the timeout, so that whichever runs first
	 * stops the scan.
	 */
	private boolean mScanning;// 判断是否在扫描
	private AESCCMEncryptDecrypt aesccmdecrypt = null;
	/**
	 * Set by scanLeDevice and used only later, in onCharacteristicRead; its second byte goes into
	 * the AAD, so it needs at least two bytes.
	 */
	private byte data_tokeyfob[];
	private KSApplication mApplication;
	private GeilPrintlnLogInfo printinfo = null;

	public BleControlForkeyfob(Context context) {
		// The Context must be an Activity, since the cast throws otherwise and runOnUiThread and
		// getApplication rely on it. A failed initialize is only logged.
		this.context = (Activity) context;
		printinfo = new GeilPrintlnLogInfo(context);
		if (!initialize())
			printinfo.setPrintSystemInfo("Unable to initialize Bluetooth");
		mHandler = new Handler();
		aesccmdecrypt = new AESCCMEncryptDecrypt();
		mApplication = (KSApplication) this.context.getApplication();
	}

	/**
	 * Gets the BluetoothManager once and fetches the adapter again on each call; returns false if
	 * either is unavailable.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogUtil.e("Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtil.e("Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * With enable true, posts the timeout and then starts scanning. With false, stops scanning but
	 * leaves the posted timeout in place, and that timeout does nothing once mScanning is false.
	 */
	public void scanLeDevice(final boolean enable, byte[] data_tokeyfob) {
		if (enable) {
			mHandler.postDelayed(runnablekeyfob, SCAN_PERIOD);
			mScanning = true;
			this.data_tokeyfob = data_tokeyfob;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	Runnable runnablekeyfob = new Runnable() {
		@Override
		public void run() {
			if (mScanning) {
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	};

	// 扫描回调
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Exact name match; calling equals on the literal means a device with a null name
			// simply does not match.
			if ("BLEelockKeychain".equals(device.getName())) {
				if (mScanning) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mScanning = false;
				}
				// Drops the pending timeout because the scan has already ended, then posts the
				// connect to the UI thread.
				mHandler.removeCallbacks(runnablekeyfob);
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connect(device);
					}
				});
			}
		}
	};

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		// Only notifications from the notify characteristic get the extra. The first byte is
		// formatted as two hex digits, so a byte of -1 becomes 0xff.
		if (UUID.fromString(GeilConstant.KEYFOB_NOTI_UUID).equals(
				characteristic.getUuid())) {
			byte[] data = characteristic.getValue();
			intent.putExtra(BT_CODE_DATA_KEYFOB,
					String.format("0x%02x", data[0]));
			printinfo.setPrintSystemInfo("BT_CODE_DATA_KEYFOB:"
					+ String.format("0x%02x", data[0]));
		}
		context.sendBroadcast(intent);

	}

	// 连接过程 Implements callback methods for GATT events that the app cares
	// about. For example,connection change and services
	// discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// After a 20 ms pause on the callback thread, starts service discovery. A disconnect
			// is only logged and does not close the GATT object.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				printinfo.setPrintLogInfo(TAG, "i",
						"Connected to GATT.");
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				printinfo.setPrintLogInfo(TAG, "i",
						"Gatt Disconnected");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				printinfo.setPrintLogInfo(TAG, "i",
						"Discovered GATT services.");
				mGattServer = getMyBluetoothGattService();
				// Writing the notification descriptor ends in onDescriptorWrite, which continues
				// the chain with the read.
				if (mGattServer != null&& mGattServer.getCharacteristics() != null) {
					// 使能特征值的notification
					setCharacteristicNotification(mGattServer.getCharacteristic(UUID.fromString(GeilConstant.KEYFOB_NOTI_UUID)),true);
				}
			} else {
				printinfo.setPrintLogInfo(TAG, "w", "onServicesDiscovered received: "
								+ status);
				// Only status 129 is broadcast as an error; any other failure code is just logged.
				if(status==129){
					broadcastUpdate("com.geil.gatt.error");
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			// On a successful read, decrypts the value and passes the result as the last argument
			// of encryptFinish, so the write depends on this read.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// 解密读回的数据
				byte[] data_readback = aesccmdecrypt.decryptFinish(characteristic.getValue(),
						new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
				if (mGattServer != null) {
					mWriteBluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(GeilConstant.KEYFOB_WRITE_UUID));
					if (mWriteBluetoothGattCharacteristic != null) {
						printinfo.setPrintSystemInfo("当前数值长度：" + data_tokeyfob.length);
						// Each write gets a new random 13-byte nonce; the AAD is the payload's
						// second byte followed by 0x44.
						byte[] encryptnonce = GeilPublicMethod.randomNonce(13);
						byte[] aad = new byte[] { data_tokeyfob[1], 0x44 };
						byte[] data_tokeyfob_post = aesccmdecrypt.encryptFinish(
								data_tokeyfob, encryptnonce, aad,data_readback);
						mWriteBluetoothGattCharacteristic.setValue(data_tokeyfob_post);
						Write(mWriteBluetoothGattCharacteristic);
					}
				} else {
					printinfo.setPrintSystemInfo("mGattServer is  null");
				}
			} else {
				printinfo.setPrintSystemInfo("onCharacteristicRead,status:"+ status);
			}

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			// Success and failure both shut the connection down, so each connect carries out one
			// write; only status 133 adds an error broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_SUCCESS_WRITE_TO_KEYFOB);
				shutdownConnection();// 断开连接
			} else {
				printinfo.setPrintSystemInfo("onCharacteristicWrited write false.");
				if (status == 133) {
					broadcastUpdate("com.geil.gatt.errorother");
				}
				shutdownConnection();// 断开连接
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
			// Forwards every notification as ACTION_GETNOTI_FROM_KEYFOB; the first byte is
			// attached only for the notify characteristic.
			broadcastUpdate(ACTION_GETNOTI_FROM_KEYFOB, characteristic);

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			printinfo.setPrintSystemInfo("onDescriptorWrite status:" + status);
			// The read starts only after the descriptor write has finished, since Android handles
			// one GATT request at a time.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				printinfo.setPrintSystemInfo("noti_success");
				if (mGattServer != null) {
					mQ1BluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(GeilConstant.KEYFOB_READ_UUID));
					if (mQ1BluetoothGattCharacteristic != null) {
						readCharacteristic(mQ1BluetoothGattCharacteristic);
					} else {
						System.out.println("BleControlkeyfob:mQ1BluetoothGattCharacteristic is null");
					}
				}
			}
		}
	};

	/**
	 * Closes any previous GATT object before connecting, so at most one is held; autoConnect false
	 * connects directly. Returns null and logs if connectGatt fails or throws
	 * IllegalArgumentException.
	 */
	public BluetoothGatt connect(BluetoothDevice device) {
		try {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
		} catch (IllegalArgumentException exception) {
			printinfo.setPrintSystemInfo( "mGattCallback is null" );
		}
		if (mBluetoothGatt == null) {
			printinfo.setPrintLogInfo(TAG, "wtf", "connectGatt failed.");
			return null;
		}
		return mBluetoothGatt;
	}

	// Disconnect the ble.
	public void shutdownConnection() {
		// Disconnects, waits 20 ms, then closes and clears the GATT object so a later connect
		// starts fresh; does nothing when no GATT object exists.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Only disconnects; unlike shutdownConnection, it keeps the GATT object open.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			printinfo.setPrintLogInfo(TAG, "w", "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * Turns on local delivery, then writes the enable value to the descriptor identified by
	 * KEYFOB_NOTI2_UUID. Any exception, such as from a null characteristic or descriptor, returns
	 * silently; then no onDescriptorWrite arrives and the chain stops.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			printinfo.setPrintLogInfo(TAG, "w", "BluetoothAdapter not initialized");
			return;
		} else {
			try {
				mBluetoothGatt.setCharacteristicNotification(characteristic,enabled);

				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GeilConstant.KEYFOB_NOTI2_UUID));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			} catch (Exception e) {
				return;
			}
		}
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			printinfo.setPrintLogInfo(TAG, "w", "BluetoothAdapter not initialized");
			return;
		} else {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	/**
	 * Skips a null characteristic, does not check whether the write was accepted, and logs in
	 * either case.
	 */
	public void Write(BluetoothGattCharacteristic
	 characteristic) {
	 if (characteristic != null) {
	 mBluetoothGatt.writeCharacteristic(characteristic);
	 }
	 printinfo.setPrintLogInfo("Log", "i",("写操作发起成功..."));
	 }

	// 获得服务的引用
	public BluetoothGattService getMyBluetoothGattService() {
		// Returns null when the service is absent or when the lookup throws, for example while
		// mBluetoothGatt is null.
		BluetoothGattService myBluetoothGattService = null;
		try {
			myBluetoothGattService = mBluetoothGatt
					.getService(UUID.fromString(GeilConstant.KEYFOB_SERV_UUID));
		} catch (Exception e) {
			return myBluetoothGattService;
		}
		return myBluetoothGattService;
	}

}
