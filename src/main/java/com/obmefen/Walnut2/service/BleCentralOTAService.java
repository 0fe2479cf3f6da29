package com.obmefen.Walnut2.service;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.setting.GeilUpdateOTA;
import com.obmefen.Walnut2.utils.Conversion;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs only as a started service; its state lives in instance fields that the scan and GATT
 * callbacks below read and write.
 */
public class BleCentralOTAService extends Service {

    private static final int FILE_BUFFER_SIZE = 0x40000;
    private static final String FW_FILE_A = "SensorTagImgA.bin";
    private static final String FW_FILE_B = "SensorTagImgB.bin";

    private byte[] data_readback = null;
    private AESCCMEncryptDecrypt aesccmdecrypt = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothGattService mGattServer = null;
    private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic = null;
    private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic = null;

    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    private final static int OAD_BLOCK_SIZE = 16;
    private final static int HAL_FLASH_WORD_SIZE = 4;

    /**
     * Frame for one block: two index bytes followed by OAD_BLOCK_SIZE data bytes, 18 bytes in all.
     */
    private final static int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
    /**
     * Shared by the notification path and startImgBlock; both fill it completely, index plus 16
     * data bytes, before setting it as a characteristic value.
     */
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

    /**
     * OAD service looked up after discovery; if it is absent, onServicesDiscovered disconnects.
     */
    private final static String oadService_UUID = "f000ffc0-0451-4000-b000-000000000000";
    /**
     * Characteristic whose notifications are enabled first, and which receives the
     * GeilUpdateOTA.buf write once both notification channels are on.
     */
    private final static String oadImageNotify_UUID = "f000ffc1-0451-4000-b000-000000000000";
    /**
     * Used in both directions: its notifications carry the block index the peripheral wants, and
     * the 18-byte answer frames are written back to it.
     */
    private final static String oadBlockRequest_UUID = "f000ffc2-0451-4000-b000-000000000000";
    /**
     * Compared against the UUIDs of changed characteristics; a match only logs.
     */
    public static final String oad_NT_UUID = "00002901-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peripheral send notifications, which the phone-side
     * setCharacteristicNotification alone does not do.
     */
    public static final String oad_openNT_UUID = "00002902-0000-1000-8000-00805f9b34fb";



    /**
     * Action this service listens for; registration requires senders to hold
     * GeilConstant.BROADCAST_PERMISSION.
     */
    public static final String ACTION_OAD = "com.geil.btslock.broadcast.ble.centralOAD";
    /**
     * Action this service sends, with a progressBar extra that holds the completed blocks as a
     * percentage of GeilUpdateOTA.nBlocks.
     */
    public static final String ACTION_OAD_s = "com.geil.btslock.broadcast.ble.centralOADs";

    private static final int SEND_INTERVAL = 20;//定时间隔
    private static final long TIMER_INTERVAL = 1000;
    private static final short OAD_CONN_INTERVAL = 12; // 12 * 1.25 = 15ms
    private static final short OAD_SUPERVISION_TIMEOUT = 50; // 50 * 10 = 500ms
    private static final int GATT_WRITE_TIMEOUT = 300;
    private static final int OAD_IMG_HDR_SIZE = 8;
    private static final int BLOCKS_PER_CONNECTION = 4;

    /**
     * Step counter for onDescriptorWrite: 1 means the write just completed was the ffc1
     * notification enable, 2 means it was the ffc2 one; set to 1 in onStartCommand and to 2 after
     * the first descriptor write.
     */
    private int todo ;
    private Intent bIntent;

    /**
     * Header whose len field, counted in 4-byte flash words, sets nBlocks in ProgInfo.reset.
     */
    private ImgHdr mFileImgHdr = new ImgHdr();
    private ImgHdr mTargImgHdr = new ImgHdr();

    public static final String FW_CUSTOM_DIRECTORY = Environment.DIRECTORY_DOWNLOADS;
    private Timer mTimer = null;
    private ProgInfo mProgInfo = new ProgInfo();
    private TimerTask mTimerTask = null;
    private boolean mServiceOk = false;
    /**
     * Gate for startImgBlock; that method clears it after the last block is sent.
     */
    private boolean mProgramming = false;

    private final Lock lock = new ReentrantLock();

    /**
     * Transfer progress shared by the notification callback and startImgBlock: iBlocks is the next
     * block index and iBytes its byte offset, kept equal to iBlocks * 16 because both paths set
     * and advance them together.
     */
    private class ProgInfo {
        int     iBytes          = 0;
        short   iBlocks         = 0;
        short   nBlocks         = 0;
        int     iTimeElapsed    = 0;
        void reset() {
            this.iBytes       = 0;
            this.iBlocks      = 0;
            this.iTimeElapsed = 0;
            // len counts 4-byte flash words and each 16-byte block covers 4 of them, so nBlocks =
            // len / 4; len 4096 gives 1024 blocks, or 16384 bytes. Integer division drops any
            // trailing partial block.
            this.nBlocks      = (short)(mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
        }
    }

    private class ImgHdr {
        /**
         * Allocates the 4-byte uid; imgType starts null and len and ver start at 0.
         */
        ImgHdr() {
            uid = new byte[4];
        }
        byte[] uid;
        Character imgType;
        short len;
        short ver; // Version
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service only runs through startService and
        // onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.print("BleCentralKeyfobService onCreate");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.print("BleCentralKeyfobService onStartcommand");
        // Registration happens on every start command rather than in onCreate, so onDestroy has to
        // cope with a receiver that was never registered.
        registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
        startScanning();
        // Set before any connection callback can fire, since scanning, connecting and discovery
        // are all asynchronous; a repeated start command restarts the notification chain at its
        // first step.
        todo = 1;
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tear-down runs in this order: scan stop, receiver removal, then disconnectDevice, which
        // closes the GATT client.
        stopScanning();
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // receiver may not be registered
        }
        mBroadcastReceiver = null;
        disconnectDevice();
        LogUtil.print("BleCentralKeyfobService onDestroy");
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            /****************************** CMD *******************************/
            if(ACTION_OAD.equals(action)) { // 蓝牙锁命令的广播
                // A missing extra reads as 0; the value is only logged, so this command broadcast
                // does not affect the transfer.
                byte msg = intent.getByteExtra("msg", (byte) 0x00);
                LogUtil.Byte(msg);
            }
            /****************************** CMD *******************************/
        }
    };

    /**
     * Register broadcast Action
     *
     * @return filter for the OAD command action
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only ACTION_OAD is registered, so this receiver does not get the ACTION_OAD_s progress
        // broadcasts the service sends.
        intentFilter.addAction(ACTION_OAD);
        return intentFilter;
    }

    /**
     * =============================================================================================
     * Scanning Methods
     * =============================================================================================
     */

    private void startScanning() {
        // No ScanFilter or settings are passed, so every advertiser is reported and onScanResult
        // does the name match.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off; then no scan starts and the
        // service stays idle until it is started again.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner != null) {
            mBluetoothLeScanner.startScan(mScanCallback);
        }
    }

    /**
     * Stop BLE device scanning.
     *
     */
    private void stopScanning() {
        // mBluetoothAdapter is non-null whenever the scanner is, because startScanning sets both;
        // the enabled check keeps stopScan from running on an adapter that is off.
        if (mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }


    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            LogUtil.print("callbackType= " + callbackType +
                    "result=" + result);
            BluetoothDevice device = result.getDevice();

            ScanRecord record = result.getScanRecord();
            assert record != null;

            LogUtil.print("Record service UUIDs: " + record.getServiceUuids());

            // 找到指定的蓝牙，并进行连接。
            if ("Walnut-Boot".equals(device.getName())) {
                // The literal is compared first, so a device with no advertised name (null) just
                // fails the match. Stopping the scan before connecting keeps further results from
                // opening another connection; any result that still arrives makes connectDevice
                // close the current client and replace it.
                stopScanning(); //停止扫描；
                connectDevice(device);
                LogUtil.d("扫描到了OAD");
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogUtil.print("results=" + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtil.print("errorCode=" + errorCode);
        }
    };

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtil.print("gatt=" + gatt + "status=" + status + "newState=" + newState);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    LogUtil.print("STATE_CONNECTED");
                    // Uses the field, not the gatt argument; after disconnectDevice the field is
                    // null and discovery is not requested. The discovery result arrives in
                    // onServicesDiscovered.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.discoverServices();

                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // A disconnect only logs; nothing reconnects or rescans, so a dropped link
                    // ends the transfer until the service is started again.
                    LogUtil.print("STATE_DISCONNECTED");

                    break;
                default:

                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtil.print("gatt=" + gatt +
                    "status=" + status);
            // A failed discovery leads to nothing: no retry and no disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mGattServer = getMyBluetoothGattService();
                if (mGattServer != null) {
                    if (mGattServer.getCharacteristics() != null) {
                            // If ffc1 or its configuration descriptor is missing, the dereference
                            // inside setCharacteristicNotification throws into its catch block, no
                            // descriptor write is issued, and the chain stops here.
                            setCharacteristicNotification(mGattServer.getCharacteristic(UUID.fromString(oadImageNotify_UUID)), true);

                    }
                } else {
                    // A missing OAD service ends the session; getMyBluetoothGattService also
                    // returns null when mBluetoothGatt is null.
                    disconnectDevice();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtil.print("gatt=" + gatt +
                    "characteristic=" + characteristic +
                    "status=" + status);
            LogUtil.ByteToHex(characteristic.getValue());

            byte[] rData = characteristic.getValue();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.print("onCharacteristicRead,status:" + status);
                // The reply length decides what is logged: 8 bytes means upgrade refused, 2 bytes
                // means allowed, and other lengths are ignored. Neither case starts or stops the
                // transfer.
                if (rData.length == 8 ){  //BtnRead  获取到--> 不允许升级
                    LogUtil.print("不允许升级");
                }else if (rData.length ==2 ){   // 允许升级。
                    LogUtil.print("允许升级");

                }

            } else {
                LogUtil.print("onCharacteristicRead,status:" + status);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtil.print("gatt=" + gatt +
                    "characteristic=" + characteristic +
                    "status=" + status);
            // Only logs; the next block is sent not from here but when the peripheral's next ffc2
            // notification arrives.
            if (characteristic.getValue() != null && characteristic.getValue().length > 0) {
                LogUtil.ByteToHex(characteristic.getValue());
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.print("status:" + status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.print("gatt=" + gatt + "characteristic=" + characteristic);
            LogUtil.ByteToHex(characteristic.getValue());

            // UUID.toString yields lowercase hex, which matches the lowercase string constants.
            if (oad_NT_UUID.equals(characteristic.getUuid().toString())){ //不允许升级。
                LogUtil.print("不允许升级");

            }
            else if  (oadBlockRequest_UUID.equals(characteristic.getUuid().toString())) { //请求的字段是02
                if (characteristic.getValue() != null) { //请求的字段value不为空。
                    LogUtil.print("允许升级");
                    byte[] req = characteristic.getValue();
                    // A value shorter than 2 bytes leaves iBlocks and iBytes as the previous
                    // answer left them, already one past the block last sent, so the following
                    // block goes out.
                    if (req.length >= 2) {
                        // The two request bytes are passed with req[1] first; iBytes then becomes
                        // the block's byte offset, e.g. request 258 gives 258 * 16 = 4128.
                        mProgInfo.iBlocks = Conversion.buildUint16(req[1], req[0]);
                        mProgInfo.iBytes = mProgInfo.iBlocks * OAD_BLOCK_SIZE;
                    }
                    LogUtil.print("iBlocks="+mProgInfo.iBlocks +"  ,GeilUpdateOTA.nBlocks="+GeilUpdateOTA.nBlocks);
                    // Each ffc2 notification is answered with exactly one block, the one whose
                    // little-endian index the device requested. When nBlocks is zero or negative the branch
                    // never runs, so the progress division below cannot divide by zero.
                    if(mProgInfo.iBlocks < GeilUpdateOTA.nBlocks){
                        // Bytes 0-1 carry the index and bytes 2-17 the 16 image bytes from offset
                        // iBytes; for block 258 that copies file bytes 4128 to 4143.
                        mOadBuffer[0] = (byte)Conversion.loUint16(mProgInfo.iBlocks);// LSB
                        mOadBuffer[1] = (byte)Conversion.hiUint16(mProgInfo.iBlocks);
                        // GeilUpdateOTA.mFileBuffer must hold at least iBytes + 16 bytes,
                        // otherwise arraycopy throws IndexOutOfBoundsException.
                        System.arraycopy(GeilUpdateOTA.mFileBuffer, (int)mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
                        LogUtil.ByteToHex(mOadBuffer);
                        // The characteristic is looked up again for every block from mGattServer,
                        // which onServicesDiscovered set.
                        mQ1BluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(oadBlockRequest_UUID));
                        mQ1BluetoothGattCharacteristic.setValue(mOadBuffer);
                        Write(mQ1BluetoothGattCharacteristic);

                        // Counters move one past the sent block, so the percentage below counts
                        // that block as done.
                        mProgInfo.iBlocks++;
                        mProgInfo.iBytes += OAD_BLOCK_SIZE;


                        bIntent = new Intent(ACTION_OAD_s);

                        // The percentage uses the incremented count: with nBlocks 1000, answering
                        // block 499 reports 500 * 100 / 1000 = 50, and the last block, 999,
                        // reports 100. A short index times 100 stays far below the int limit.
                        bIntent.putExtra("progressBar",(mProgInfo.iBlocks*100)/GeilUpdateOTA.nBlocks );
                        sendBroadcast(bIntent);
                    }
                }

            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            LogUtil.print("gatt=" + gatt + "descriptor=" + descriptor +
                    "status=" + status);
            LogUtil.ByteToHex(descriptor.getValue());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // After a successful descriptor read, ffc1 is read so that onCharacteristicRead
                // can log from the reply length whether an upgrade is allowed.
                if (mGattServer != null) {
                    mQ1BluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(oadImageNotify_UUID)); //请求的字段是01 ；
                    if (mQ1BluetoothGattCharacteristic != null) {
                        readCharacteristic(mQ1BluetoothGattCharacteristic); // 如果字段不为空，则去判断蓝牙是否允许升级。 读 request字段值来判断。
                    } else {
                        LogUtil.print("mQ1BluetoothGattCharacteristic is null");
                    }
                }

            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.print("gatt=" + gatt + "descriptor=" + descriptor +
                    "status=" + status);
            LogUtil.ByteToHex(descriptor.getValue());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                System.out.println("noti_success");
                if (mGattServer != null) {
                    if(todo ==1){// todo分为1，2两个，主要是判断noti的打开和字段0x01数据的返回
                       // Android runs one GATT operation at a time, so the ffc2 enable is issued
                       // only after the ffc1 descriptor write has completed. Progress is reset
                       // here so block indexes and offsets start at 0 before any request arrives.
                       setCharacteristicNotification(mGattServer.getCharacteristic(UUID.fromString(oadBlockRequest_UUID)),true);
                       todo =2;
                       mProgInfo.reset();
                    }else {
                           LogUtil.ByteToHex(GeilUpdateOTA.buf);
                            mQ1BluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(oadImageNotify_UUID));
                            if (mQ1BluetoothGattCharacteristic != null) {
                                mQ1BluetoothGattCharacteristic.setValue(GeilUpdateOTA.buf);
                                Write(mQ1BluetoothGattCharacteristic);
                            } else {
                                LogUtil.print("mQ1BluetoothGattCharacteristic is null");
                            }
                    }

                }
            }
        }
    };


    /**
     * =============================================================================================
     * Device Connection Methods
     * =============================================================================================
     */

    /**
     * Connects to the GATT server hosted on the Blue Tooth LE device.
     *
     * @param device The device to be connected.
     * @return The GATT client, or null if the connection could not be initiated.
     * The connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public BluetoothGatt connectDevice(BluetoothDevice device) {
        try {
            // Any previous client is closed first so that repeated scan hits do not leave two GATT
            // clients open; autoConnect false makes a direct connection attempt.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        } catch (IllegalArgumentException e) {
            LogUtil.print("mGattCallback is null.");
        }

        // A null here covers both a caught exception and connectGatt returning null, and the
        // caller gets that null back.
        if (mBluetoothGatt == null) {
            LogUtil.print("connectGatt failed.");
        }
        return mBluetoothGatt;
    }


    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnectDevice() {
        if (mBluetoothGatt != null) {
            // close follows disconnect to release the client; after close the disconnect event may
            // never reach mGattCallback. The field is nulled so that later calls skip their GATT
            // work.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Gets the OAD GATT service on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return The OAD service, or null if it is not available.
     */
    public BluetoothGattService getMyBluetoothGattService() {
        BluetoothGattService mBluetoothGattService = null;
        try {
            // Any exception, such as mBluetoothGatt being null, is swallowed and yields a null
            // service.
            mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString(oadService_UUID)); // 打开服务，进行一些下一步操作；

        } catch (Exception e) {

        }

        return mBluetoothGattService;
    }


    /**
     * =============================================================================================
     * Characteristic Read & Write Control Methods
     * =============================================================================================
     */

    /**
     * Enables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        Passed to the local notification setting.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Both are set by startScanning and connectDevice before this can be reached through the
        // GATT callbacks.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.print("BluetoothAdapter not initialized");
            return;
        }
        try {
            //Enable local notifications
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);//设置监听
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(oad_openNT_UUID));
            //直接往固定的UUID写数据，就能打开通知
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);

        } catch (Exception e) {
            LogUtil.print("error");
        }

    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result
     * is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.print("BluetoothAdapter not initialized");
            return;
        }
        LogUtil.print("Read...");
        // The result arrives in onCharacteristicRead.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * 发送消息
     *
     * @param characteristic
     */
    public void Write(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        LogUtil.print("Write...");
        // The boolean result is not examined; since Android keeps only one GATT operation pending,
        // block writes are paced by the peripheral's one-request, one-block notifications rather
        // than by this method.
        mBluetoothGatt.writeCharacteristic(characteristic);

    }

    /**
     * 写入下一个固件块；
     */
    private void startImgBlock() {
        // Sends the block at mProgInfo.iBlocks using the same 18-byte frame as the notification
        // path, but bounded by mProgInfo.nBlocks from ProgInfo.reset rather than by
        // GeilUpdateOTA.nBlocks; does nothing while mProgramming is false.
        if (mProgramming) {
            if(mProgInfo.iBlocks < mProgInfo.nBlocks){
                mProgramming = true;
                mOadBuffer[0] = (byte)Conversion.loUint16(mProgInfo.iBlocks);
                mOadBuffer[1] = (byte)Conversion.hiUint16(mProgInfo.iBlocks);

                // As in the notification path, the copy needs iBytes + 16 bytes inside
                // GeilUpdateOTA.mFileBuffer.
                System.arraycopy(GeilUpdateOTA.mFileBuffer, (int)mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
                mWriteBluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(oadBlockRequest_UUID) );
                mWriteBluetoothGattCharacteristic.setValue(mOadBuffer);
                Write(mWriteBluetoothGattCharacteristic);

                mProgInfo.iBlocks++;
                mProgInfo.iBytes += OAD_BLOCK_SIZE;
                // Reaching nBlocks exactly ends programming: a dialog is built with this service
                // as its context, and mProgramming is cleared so that further calls do nothing.
                if (mProgInfo.iBlocks == mProgInfo.nBlocks) {

                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setTitle("升级成功！");
                    ad.setPositiveButton("确定",null);
                    final AlertDialog d = ad.create();
                    d.show();
                    mProgramming = false;
                }
            }
        }
    }

}
