/*
 * Runs the phone as a Bluetooth LE peripheral: it opens a GATT server, adds services whose UUIDs
 * come from a 16-character key identifier, advertises, and passes reads, writes and connection
 * events to a registered BLEPeripheralManagerInterface. One shared instance holds the state that
 * the start methods, the server callback and the public helpers all read and change: the
 * advertising and connected flags, the linked device, the notify characteristic and the
 * partial-write buffers. Callers set the interface and oType, then call a mStartAdvertising
 * overload. The link counts as connected once the central writes the notify descriptor; after
 * that, sendNotify pushes data back. mStopAdvertising tears down both server and advertiser.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;
import com.obmefen.Walnut2.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 创建连接服务
 */
public class BLEPeripheralManager {
    /**
     * How long the single-key start waits for a central to write the notify descriptor; when it
     * elapses, the timer task hides the dialog, stops advertising and reports error code 4.
     */
    private final int CONNECTING_TIMER = 10 * 1000;//请求连接锁超时限制(毫秒)
    /**
     * isAdvertising becomes true only in mAdvCallback.onStartSuccess and false only in
     * mStopAdvertising; isConnected becomes true on the first descriptor write and false on a
     * disconnect event or disconnectDevice.
     */
    private boolean isAdvertising , isConnected;//是否正在广播,是否连接
    /**
     * Set in onServiceAdded when not yet advertising; cleared in mStopAdvertising.
     */
    private boolean isAddGattService;//是否添加GATT服务
    /**
     * Central that completed the descriptor write; used as the target for notifications,
     * cancelConnection and fetchDeviceAddress, and to ignore disconnects from other devices.
     */
    private BluetoothDevice mDevice;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBTAdvertiser;
    private BluetoothGattServer mGattServer;
    /**
     * Holds the last service added by the key-list overload, or the second, fixed-identifier
     * service added when oType is 3.
     */
    BluetoothGattService mBluetoothGattService;
    /**
     * Compared against 3 when choosing services and advertise data, and against 1 on disconnect,
     * where 1 keeps the server and advertiser running.
     */
    private int oType;//请求类型标识
    /**
     * rReadData is fetched from the interface on a read at offset 0 and served in slices for later
     * offsets; rWriteData collects the chunks of a long write to DA18.
     */
    private byte[] rReadData, rWriteData;
    /**
     * Bytes copied into rWriteData so far; equal to its length when the message is complete.
     */
    private int rWriteLength;
    /**
     * Non-null only once a DA18 message is fully assembled; onExecuteWrite delivers rWriteData
     * only while it is set.
     */
    private UUID wChaUUID;
    /**
     * Context from the last single-key start, used to look up dialog strings.
     */
    private Context mContext;
    /**
     * Shared by the start, descriptor-write, disconnectDevice and hidePrompt paths; each cancels
     * the current Timer before dropping or replacing it, which discards its pending tasks.
     */
    private Timer mTimer;//超时限制
    /**
     * Delay after which the dialog text switches to the follow-up prompt while still waiting.
     */
    private final int TIMER1 = 5 * 1000;//提示更新时长5s (毫秒)
    private CustomProgressDialog dialog = null;
    /**
     * DA17 characteristic that owns the descriptor the central wrote; sendNotify and
     * judgeGattServiceUUID do nothing useful until it is set.
     */
    private BluetoothGattCharacteristic nChar;
    /**
     * Key currently being served; replaced on every single-key start.
     */
    private LocalKeyModel localKey = null;
    private BLEPeripheralManagerInterface hInterface;
    /**
     * Read while services and advertise data are built, so it must be set before
     * mStartAdvertising.
     */
    public void setoType(int oType) {
        this.oType = oType;
    }

    /**
     * Every callback into this receiver is guarded by a null check, so events that happen while it
     * is null are dropped.
     */
    public void sethInterface(BLEPeripheralManagerInterface hInterface) {
        this.hInterface = hInterface;
    }

    //单例模式
    private BLEPeripheralManager(){
    }

    /**
     * volatile makes a fully constructed instance visible to threads that pass the first null
     * check without taking the lock.
     */
    private static volatile BLEPeripheralManager mInstance;
    public static BLEPeripheralManager getInstance(){
        if(mInstance == null){
            synchronized (BLEPeripheralManager.class){
                if(mInstance == null)mInstance = new BLEPeripheralManager();
            }
        }
        return mInstance;
    }

    /**
     * Starts peripheral mode for one key, showing a progress dialog when message is non-zero. If
     * already connected it only reports the connection. Otherwise it restarts the timeout and,
     * when not yet advertising, checks BLE support (code 2), the manager (code 2) and the adapter
     * (code 1), rebuilds the GATT server and starts advertising. A failure returns after
     * reporting, but the timer keeps running, so code 4 follows ten seconds later.
     */
    public void mStartAdvertising(Context context , LocalKeyModel mKey , int message){
        LogUtil.d("mKey = "+mKey+" Context = "+context+"  message= "+message);
        mContext = context;
        // When linked for a key whose peripheral name differs, the old key is saved as
        // disconnected and the link, server and advertiser are torn down before switching; the
        // same name keeps the existing link.
        if(isConnected && !localKey.getPeripheralName().equals(mKey.getPeripheralName())){
            //已连接其他设备时先断开
            localKey.setIsConnected((byte)0);
            LocalKeyDAO.save(localKey);
            disconnectDevice();
            mStopAdvertising();
        }
        localKey = mKey;
        Handler handler = null;
        //进行蓝牙BLE模块服务连接初始化,设置进度条显示
        if(message!=0 && dialog==null){
                dialog = CustomProgressDialog.createDialog(context);
                // Codes 1 to 18 map to the resource with the same suffix, and 19 to 21 map one
                // higher (19 → _20), because _19 is the text the handler shows after the delay;
                // any other code leaves the dialog text unset.
                switch (message){
                    case 1:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_1));
                        break;
                    case 2:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_2));
                        break;
                    case 3:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_3));
                        break;
                    case 4:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_4));
                        break;
                    case 5:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_5));
                        break;
                    case 6:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_6));
                        break;
                    case 7:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_7));
                        break;
                    case 8:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_8));
                        break;
                    case 9:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_9));
                        break;
                    case 10:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_10));
                        break;
                    case 11:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_11));
                        break;
                    case 12:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_12));
                        break;
                    case 13:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_13));
                        break;
                    case 14:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_14));
                        break;
                    case 15:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_15));
                        break;
                    case 16:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_16));
                        break;
                    case 17:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_17));
                        break;
                    case 18:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_18));
                        break;
                    case 19:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_20));
                        break;
                    case 20:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_21));
                        break;
                    case 21:
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_22));
                        break;
                }
                dialog.setCancelable(false);
                if(!dialog.isShowing())dialog.show();
            // Handler() binds to the calling thread's Looper, so the timer thread's message 1 is
            // handled on that thread, where the dialog can be changed.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        dialog.setMessage(mContext.getResources().getString(R.string.BLEPeripheralManager_19));
                    }
                    super.handleMessage(msg);
                }
            };
        }

        // Already linked: no timer, server or advertising work is done, and a dialog created above
        // stays until hidePrompt.
        if(isConnected){//已连接则直接回调
            if(this.hInterface!=null)hInterface.isConnectedPeripheral();
        }else{
            // A cancelled Timer cannot schedule again, so a fresh one is made for each start.
            if(mTimer!=null)mTimer.cancel();
            mTimer = new Timer();
            if(message!=0){
                final Handler finalHandler = handler;
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LogUtil.d("timeout1");
                        if(finalHandler!=null)finalHandler.sendEmptyMessage(1);
                    }
                }, TIMER1);
            }
            // Runs on the Timer thread; hidePrompt cancels this same timer, so the five-second
            // task is dropped if it has not yet run, and the interface receives code 4 on that
            // thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtil.d("TimeOut");
                    hidePrompt();
                    mStopAdvertising();
                    if(hInterface!=null)hInterface.handleErrorPrompt((byte) 4);
                }
            }, CONNECTING_TIMER);

            // If advertising is already running, the existing server and advertiser are kept and
            // only the timeout restarts.
            if(!isAdvertising){
                //检查设备广播功能
                boolean isBLESupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                if(!isBLESupported){
                    if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 2);
                }else{
                    BluetoothManager bManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if(bManager == null){
                        if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 2);
                    }else{
                        mBluetoothAdapter = bManager.getAdapter();
                        if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled()){
                            if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 1);
                        }else{
                            // The adapter name goes into the advertisement through
                            // setIncludeDeviceName; a one-character name leaves room beside a
                            // 128-bit service UUID within the 31-byte payload.
                            mBluetoothAdapter.setName("a");
                            LogUtil.d("本机地址=>"+mBluetoothAdapter.getAddress());
                            // Closing the previous server drops its services before a new one is
                            // opened with mGServerCallback.
                            if(mGattServer!=null)mGattServer.close();
                            mGattServer = bManager.openGattServer(context, mGServerCallback);
                            if(mGattServer!=null){
                                // With oType 3, the key's service and a fixed-identifier service
                                // are both added, and the fixed identifier's UUID is advertised;
                                // any other type adds and advertises only the key's service. A
                                // null peripheral name returns silently, leaving the timeout to
                                // report.
                                if(oType==3){
                                    if(localKey.getPeripheralName()==null)return;
                                    BluetoothGattService mBluetoothGattService = createGattService(localKey.getPeripheralName());
                                    if(mBluetoothGattService==null)return;
                                    mGattServer.addService(mBluetoothGattService);
                                    // Stored in the field, unlike the method-local service above,
                                    // which shadows it.
                                    this.mBluetoothGattService = createGattService("ShAO1tVilHw1z4da");
                                    if(this.mBluetoothGattService==null)return;
                                    mGattServer.addService(this.mBluetoothGattService);
                                }else {
                                    if(localKey.getPeripheralName()==null)return;
                                    BluetoothGattService mBluetoothGattService = createGattService(localKey.getPeripheralName());
                                    if(mBluetoothGattService==null)return;
                                    mGattServer.addService(mBluetoothGattService);
                                }
                                mBTAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
                                if(mBTAdvertiser==null){
                                    if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 2);
                                }else{
                                    AdvertiseSettings settings = createAdvSetting(true, 1);
                                    AdvertiseData advertiseData;
                                    if(oType==3){
                                        advertiseData = createAdvertiseData("ShAO1tVilHw1z4da");
                                    }else {
                                        advertiseData = createAdvertiseData(localKey.getPeripheralName());
                                    }
                                    // The result arrives asynchronously in mAdvCallback;
                                    // isAdvertising changes only there.
                                    mBTAdvertiser.startAdvertising(settings, advertiseData, mAdvCallback);
                                }
                            }
                        }
                    }
                }
            }

        }
    }
    /**
     * Key-list start: adds one service per key whose auto-unlock flag is 1, then advertises empty
     * data, with no dialog or timeout. A key with a null name returns from the method, so later
     * keys are not added and advertising never starts.
     */
    public void mStartAdvertising(Context context , List<LocalKeyModel> mList){
        //检查设备广播功能
        boolean isBLESupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if(!isBLESupported){
            if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 2);
        }else{
            BluetoothManager bManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bManager == null){
                if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 2);
            }else{
                mBluetoothAdapter = bManager.getAdapter();
                if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled()){
                    if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 1);
                }else{
                    mBluetoothAdapter.setName("a");
                    LogUtil.d("本机地址=>"+mBluetoothAdapter.getAddress());
                    if(mGattServer!=null)mGattServer.close();
                    mGattServer = bManager.openGattServer(context, mGServerCallback);
                    if(mGattServer!=null){
                        for(LocalKeyModel mKey:mList){
                            if(mKey.getIsAutoUnlock()==(byte) 1){
                                if(mKey.getPeripheralName()==null)return;
                                mBluetoothGattService = createGattService(mKey.getPeripheralName());
                                if(mBluetoothGattService==null)return;
                                mGattServer.addService(mBluetoothGattService);
                                try {
                                    // addService completes asynchronously in onServiceAdded; the
                                    // pause spaces out successive calls.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        mBTAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
                        if(mBTAdvertiser!=null && !isAdvertising){
                            // A timeout of 0 lets advertising run until stopped; the empty data
                            // carries neither a service UUID nor the name.
                            mBTAdvertiser.startAdvertising(createAdvSetting(true, 0), createAdvertiseData(), mAdvCallback);
                        }
                    }
                }
            }
        }
    }
    /**
     * Server with no services plus empty advertising; unlike the other overloads, it does not
     * close an existing server first.
     */
    public void mStartAdvertising(Context context){
        //检查设备广播功能
        boolean isBLESupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if(!isBLESupported){
            if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 2);
        }else{
            BluetoothManager bManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bManager == null){
                if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 2);
            }else{
                mBluetoothAdapter = bManager.getAdapter();
                if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled()){
                    if(this.hInterface!=null)hInterface.handleErrorPrompt((byte) 1);
                }else{
                    mBluetoothAdapter.setName("a");
                    LogUtil.d("本机地址=>"+mBluetoothAdapter.getAddress());
                    mGattServer = bManager.openGattServer(context, mGServerCallback);
                    if(mGattServer!=null){
                        mBTAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
                        if(mBTAdvertiser!=null && !isAdvertising){
                            mBTAdvertiser.startAdvertising(createAdvSetting(true, 0), createAdvertiseData(), mAdvCallback);
                        }
                    }
                }
            }
        }
    }

    //创建GATT Service
    private BluetoothGattService createGattService(String sIdentifier){
        // Builds the primary service a central looks for: the identifier is reversed, then turned
        // into a UUID by mParcelUuid, so it must be 16 characters. DA18 carries assembled writes
        // and sliced reads; a write to any other characteristic, such as DA19, is passed straight
        // on. DA17 notifies, and a write to its descriptor marks the link connected.
        if(sIdentifier==null) throw new NullPointerException("sIdentifier == null");
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(mParcelUuid(CommonUtil.reverseString(sIdentifier))), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rwGattChar = new BluetoothGattCharacteristic(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ|BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ|BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattService.addCharacteristic(rwGattChar);
        BluetoothGattCharacteristic rwResultCGattChar = new BluetoothGattCharacteristic(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ|BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ|BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattService.addCharacteristic(rwResultCGattChar);

        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a central
        // writes to subscribe to notifications.
        BluetoothGattDescriptor bGattDescriptor = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ|BluetoothGattDescriptor.PERMISSION_WRITE);
        BluetoothGattCharacteristic nGattChar = new BluetoothGattCharacteristic(UUID.fromString("0000DA17-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ|BluetoothGattCharacteristic.PERMISSION_WRITE);
        nGattChar.addDescriptor(bGattDescriptor);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gattService.addCharacteristic(nGattChar);
        return gattService;
    }

    //关闭 BluetoothServer 服务
    public void mStopAdvertising(){
        // Clearing the flags lets the next single-key start rebuild and advertise again instead of
        // assuming advertising is live.
        if(mGattServer!=null){
            mGattServer.clearServices();
            mGattServer.close();
            mGattServer = null;
        }
        if(mBTAdvertiser!=null){
            mBTAdvertiser.stopAdvertising(mAdvCallback);
            mBTAdvertiser = null;
        }
        isAdvertising=false;
        isAddGattService=false;
    }

    /**
     *-广播设置参数说明
     *-广播模式：
     * 	ADVERTISE_MODE_LOW_POWER
     * 	ADVERTISE_MODE_BALANCED
     * 	ADVERTISE_MODE_LOW_LATENCY
     * -广播发射功率：
     * 	ADVERTISE_TX_POWER_HIGH
     * 	ADVERTISE_TX_POWER_MEDIUM
     * 	ADVERTISE_TX_POWER_LOW
     * 	ADVERTISE_TX_POWER_ULTRA_LOW
     */
    private static AdvertiseSettings createAdvSetting(boolean connectable, int timeoutMillis){
        // Balanced mode and high power are fixed; Android treats a timeout of 0 as no time limit.
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        builder.setConnectable(connectable);
        builder.setTimeout(timeoutMillis);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return builder.build();
    }

    //设置广播数据
    private AdvertiseData createAdvertiseData(String mUUID){
        // Uses the same reverse-then-mParcelUuid step as createGattService, so the advertised UUID
        // equals the key's service UUID; the name and TX power are added to the same packet.
        LogUtil.d("start.."+mUUID);
        if(mUUID==null) throw new NullPointerException("mUUID == null");
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.addServiceUuid(new ParcelUuid(UUID.fromString(mParcelUuid(CommonUtil.reverseString(mUUID)))));
        LogUtil.d(""+new ParcelUuid(UUID.fromString(mParcelUuid(CommonUtil.reverseString(mUUID)))));
        // 广播名
        builder.setIncludeDeviceName(true);
        builder.setIncludeTxPowerLevel(true);
        LogUtil.d("return..."+builder);
        return builder.build();
    }
    private AdvertiseData createAdvertiseData(){
        // Empty advertisement, used by the overloads that do not advertise a particular key.
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        LogUtil.d("return..."+builder);
        return builder.build();
    }

    /**
     * 16位字符串按字节转为UUID格式字符串
     */
    private String mParcelUuid(String mUUID){
        // Turns the 16 bytes of the string (platform default charset) into two hex digits each,
        // grouped 4-2-2-2-6 into a 36-character UUID string. For example, "0123456789abcdef" gives
        // "30313233-3435-3637-3839-616263646566". The length check counts characters, so only the
        // first 16 bytes are used.
        LogUtil.d("start="+mUUID);
        if(mUUID==null) throw new NullPointerException("mUUID == null");
        if(mUUID.length() != 16) throw new IllegalArgumentException("Invalid mUUID: "+mUUID);

        StringBuilder uuidBuffer = new StringBuilder();
        byte[] uBytes = mUUID.getBytes();
        uuidBuffer.append(String.format("%02x", uBytes[0]))
                .append(String.format("%02x", uBytes[1]))
                .append(String.format("%02x", uBytes[2]))
                .append(String.format("%02x", uBytes[3]));
        uuidBuffer.append("-");
        uuidBuffer.append(String.format("%02x", uBytes[4]))
                .append(String.format("%02x", uBytes[5]));
        uuidBuffer.append("-");
        uuidBuffer.append(String.format("%02x", uBytes[6]))
                .append(String.format("%02x", uBytes[7]));
        uuidBuffer.append("-");
        uuidBuffer.append(String.format("%02x", uBytes[8]))
                .append(String.format("%02x", uBytes[9]));
        uuidBuffer.append("-");
        for(int j=10; j<16; j++) uuidBuffer.append(String.format("%02x", uBytes[j]));
        LogUtil.d("return:"+uuidBuffer.toString());
        return uuidBuffer.toString();
    }

    //广播回调
    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        // Success is the only place isAdvertising becomes true; failures are only logged, so the
        // flag stays false and a later start tries again.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            LogUtil.d("AdvertiseCallback  onStartSuccess");
            isAdvertising=true;
        }
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            LogUtil.d("onStartFailure errorCode="+errorCode);
            if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE){
                LogUtil.e("Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.");
            }else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS){
                LogUtil.e("Failed to start advertising because no advertising instance is available.");
            }else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED){
                LogUtil.e("Failed to start advertising as the advertising is already started");
            }else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR){
                LogUtil.e("Operation failed due to an internal error");
            }else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED){
                LogUtil.e("This feature is not supported on this platform");
            }
        }
    };

    //蓝牙功能 服务回调
    private BluetoothGattServerCallback mGServerCallback = new BluetoothGattServerCallback() {
        // isAddGattService is set only by the first successful add that happens while not
        // advertising.
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            LogUtil.d("------------status->"+status+"service="+service);
            if(status == BluetoothGatt.GATT_SUCCESS){
                LogUtil.d("onServiceAdded status=GATT_SUCCESS service="+service.getUuid().toString());
                if(!isAdvertising && !isAddGattService){
                    isAddGattService=true;
                }
            }else LogUtil.d("onServiceAdded status!=GATT_SUCCESS");
        }
        // A disconnect from a device other than the linked one is ignored while connected. Any
        // other disconnect clears isConnected, tears everything down unless oType is 1, and
        // reports code 3, even when no link was recorded. A new connection while already linked is
        // cancelled, so only one central is served; a first connection is not recorded until the
        // descriptor write.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            LogUtil.d("device"+device+" status ="+status+"->newState"+newState);
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTING://正在断开
                case BluetoothProfile.STATE_CONNECTING://正在连接
                    break;
                case BluetoothProfile.STATE_DISCONNECTED://远程断开
                    if(isConnected && mDevice!=null && !mDevice.equals(device))break;
                    isConnected = false;
                    if(oType!=1)mStopAdvertising();
                    if(null!=hInterface)hInterface.handleErrorPrompt((byte) 3);
                    break;
                case BluetoothProfile.STATE_CONNECTED://已连接
                    if(isConnected)mGattServer.cancelConnection(device);
                    break;
                default:
                    LogUtil.e("Unhandled error");
            }
        }
        // For DA18, a read at offset 0 asks the interface for a fresh payload, and later long-read
        // requests slice that same payload. For example, with 30 bytes at offset 22, the last 8
        // bytes are returned. An offset equal to the length returns an empty array, a larger one
        // gives GATT_INVALID_OFFSET, and a null payload gives GATT_FAILURE.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            LogUtil.d("requestId="+requestId+" offset="+offset);
            if(characteristic.getUuid().equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))){
                if(offset==0){
                    rReadData = null;
                    if(hInterface!=null) rReadData = hInterface.handleCharacteristicReadRequest(characteristic.getUuid());
                }
                if(rReadData!=null){
                    if(offset>rReadData.length){
                        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, characteristic.getValue());//偏移量无效
                    }else{
                        byte[] wData = new byte[rReadData.length - offset];
                        System.arraycopy(rReadData, offset, wData, 0, wData.length);
                        characteristic.setValue(wData);
                        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());//回写
                    }
                }else mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
            }else{
                    // Reads of any other characteristic return two fresh random bytes.
                    byte[] wData = CommonUtil.fetchRandomBytes(2);//随机值的读取
                    characteristic.setValue(wData);
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());//回写
            }
        }
        // DA18 chunks are assembled by offset; the chunk at offset 0 resets state, and its second
        // byte gives the total length (0 to 255). Example: value[1] = 44 with chunks of 20, 20 and
        // 4 bytes at offsets 0, 20 and 40. The check 40 ≤ 44 − 4 passes, the count reaches 44, and
        // wChaUUID is set. A one-byte first chunk leaves no buffer and is rejected.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            LogUtil.d("BluetoothDevice="+device+"-requestId="+characteristic+"-characteristic="+requestId+"-preparedWrite="+Boolean.toString(preparedWrite)+"-responseNeeded="+Boolean.toString(responseNeeded)+"-offset="+offset);
            if (value == null || value.length <= 0) LogUtil.d("invalid value written");
            else{
                LogUtil.d("value.length="+value.length);
                if(characteristic.getUuid().equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))){
                    LogUtil.d("characteristic.getUuid()="+characteristic.getUuid());
                    if(offset==0){
                        wChaUUID = null;
                        rWriteLength=0;
                        rWriteData = null;
                        if(value.length > 1){
                            LogUtil.d("len = "+(value[1] & 0xFF));
                            rWriteData = new byte[value[1] & 0xFF];//第二字节为数据总长度
                        }
                    }
                    // Rejects a chunk that would overrun the declared length; for example, a
                    // 20-byte first chunk declaring length 10 fails because 0 > 10 − 20. The early
                    // return skips the success response below.
                    if(rWriteData==null || offset<0 || offset>rWriteData.length - value.length){
                        LogUtil.d("invalid offset or length");
                        wChaUUID = null;
                        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);//偏移量无效
                        return;
                    }
                    rWriteLength=rWriteLength+value.length;
                    System.arraycopy(value, 0, rWriteData, offset, value.length);
                    LogUtil.ByteToHex(value);
                    LogUtil.d("value="+Arrays.toString(value)+"rWriteData"+Arrays.toString(rWriteData));
                    LogUtil.ByteToHex(rWriteData);
                    if(rWriteLength==rWriteData.length) {
                        wChaUUID = characteristic.getUuid();//数据接收完整,待执行写入时回调
                    }
                }else{
                    // Writes to characteristics other than DA18 dismiss the dialog, cancel the
                    // timeout, discard any partial DA18 state and reach the interface at once.
                    hidePrompt();
                    rWriteData = null;
                    rReadData = null;
                    wChaUUID = null;
                    if(hInterface!=null)hInterface.handleCharacteristicWriteRequest(value, characteristic.getUuid());
                }
            }
            // Sent whether or not responseNeeded is set, including for empty writes, which are
            // only logged.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
            LogUtil.d("device="+device+"-requestId="+requestId+"BluetoothGatt.GATT_SUCCESS="+BluetoothGatt.GATT_SUCCESS+"offset="+offset+"-characteristic.getValue()="+Arrays.toString(characteristic.getValue()));
        }
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        }
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            LogUtil.d("start...");
            if(!isConnected){
                isConnected=true;
                if(mTimer!=null){
                    mTimer.cancel();
                    mTimer=null;
                }
                mDevice = device;
                nChar = descriptor.getCharacteristic();
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                if(hInterface!=null)hInterface.isConnectedPeripheral();
            }else mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            LogUtil.d("device="+device+"status = "+status);
        }
        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            LogUtil.d("device="+device+"requestId="+requestId+"execute="+execute);
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            if(!execute) wChaUUID = null;
            if(hInterface!=null && wChaUUID!=null) hInterface.handleCharacteristicWriteRequest(rWriteData, wChaUUID);
        }
        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
        }
    };

    /**
     * Does nothing until a descriptor write has set nChar and mDevice; false requests a
     * notification rather than an indication, and the bytes are logged only when the send is
     * accepted.
     */
    public void sendNotify(byte[] message){
        if(mGattServer!=null && nChar!=null && mDevice!=null && message!=null){
            nChar.setValue(message);
            if(mGattServer.notifyCharacteristicChanged(mDevice, nChar, false)) LogUtil.ByteToHex(message);
        }
    }
    /**
     * True when the subscribed notify characteristic belongs to the service built from
     * sIdentifier, which tells which key the current link serves; a non-null identifier that is
     * not 16 characters long throws.
     */
    public boolean judgeGattServiceUUID(String sIdentifier){
        return (nChar!=null && sIdentifier!=null && nChar.getService().getUuid().equals(UUID.fromString(mParcelUuid(CommonUtil.reverseString(sIdentifier)))));
    }
    /**
     * isConnected is cleared only when both a server and a device exist; mDevice is kept, so
     * fetchDeviceAddress still returns the last address, and the server stays open.
     */
    public void disconnectDevice(){
        if(mGattServer!=null && mDevice!=null){
            mGattServer.cancelConnection(mDevice);
            isConnected=false;
        }
        if(mTimer!=null){
            mTimer.cancel();
            mTimer=null;
        }
    }
    /**
     * Throws until a central has completed the descriptor write at least once.
     */
    public String fetchDeviceAddress(){
        if(mDevice==null) throw new NullPointerException("mDevice == null");
        return mDevice.getAddress();
    }

    /**
     * Cancelling the timer here means any caller that hides the prompt also stops the pending
     * timeout.
     */
    public void hidePrompt(){
        if(dialog!=null){
            dialog.dismiss();
            dialog=null;
        }
        if(mTimer!=null){
            mTimer.cancel();
            mTimer=null;
        }
    }

    /**
     * Reuses an existing dialog and only changes its text; no timeout is scheduled, and hidePrompt
     * dismisses it.
     */
    public void setDialogs(Activity context , String msg){
        if(dialog == null)dialog = CustomProgressDialog.createDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        if(!dialog.isShowing())dialog.show();
    }
}
