package com.obmefen.Walnut2.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPublicMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Also implements SensorEventListener so accelerometer events can be buffered into list_x, list_y
 * and list_z and classified as movement or rest by SensorState.
 */
public class GeilBTServers_wuGsensor extends Service implements SensorEventListener{

    /**
     * Stored key record, read once in onCreate; supplies the key id, personal key, lock data,
     * personal data and peripheral name used to build and encrypt every frame.
     */
    private KSDatabaseBean mGeilDatabaseBean = null;
    /**
     * Source of the auto-unlock distance, which becomes the RSSI threshold in rssivalue.
     */
    private KSDatabaseBean passworddatabase = null;
    private GeilDatabaseOperate database = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mGattServer;
    /**
     * The query characteristic is read twice per unlock (after the first write and again when the
     * unlock is triggered); the write characteristic receives every encrypted frame.
     */
    private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic,mWriteBluetoothGattCharacteristic;
    private GeilAuthentionPassword mGeilAuthentionPassword;

    private String peripheralName;
    private final String TAG = "GeilBTServers";
    /**
     * connectstate makes the scan callback ignore results while a connection is being set up or
     * used; capacity_opendoor_notification lets only the first 0x14 notification of a connection
     * be acted on; scanstate tells the polling thread to start a scan when it wakes.
     */
    private boolean connectstate, capacity_opendoor_notification = true, scanstate = false;
    /**
     * write_step is 1 after the first encrypted frame, 2 once message 6 triggers the unlock and 0
     * after any reset; rssi holds the latest sample from either a scan hit or a remote RSSI read.
     */
    private int write_step = 0,rssi;
    /**
     * Plaintext of the first frame; it is only reassigned when WriteFirst runs, so a later
     * descriptor write without a key record reuses the previous value.
     */
    private byte []earlywritebyte;
    private AESCCMEncryptDecrypt aesccmdecrypt = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * list takes the first 30 RSSI samples of a connection, last holds up to 5 values produced by
     * arithmeticBTRSSI, and testlist records every sample for the life of the service.
     */
    private List<Integer> list = null, last = null,testlist = new ArrayList<>();
    private Timer timer = null;
    private boolean connectscan = false;
    private int  scanrssi =0; //RSSI值
    /**
     * RSSI threshold in dBm; 0 means unset and is replaced by -65 where it is used.
     */
    private int rssivalue = 0;
    private long starttime = 0,endtime =0;
    private BluetoothDevice device = null;
    /**
     * True while the service is active; onDestroy and stopSensor set it false, after which scan
     * results are ignored and a GATT disconnect no longer schedules a rescan.
     */
    private boolean destory = true; //服务


    //一些广播的事件
    private AlarmManager alarm_readrssi = null, alarm_scan_outtime = null,alarm_unlockfirstwrite = null,alarm_unlock_succesorfail = null;
    /**
     * Each alarm keeps its Intent and PendingIntent so the cancel helpers can pass the same
     * PendingIntent that was scheduled.
     */
    private Intent alarm_readrssi_intentdata = null, alarm_scan_outtime_intentdata = null,alarm_unlockfirstwrite_intentdata =null,alarm_unlock_succesorfail_intentdata =null;
    /**
     * All four PendingIntents use request code 0; they stay distinct because their Intents carry
     * different actions.
     */
    private PendingIntent alarm_readrssi_pi = null, alarm_scan_outtime_pi = null,alarm_unlockfirstwrite_pi =null,alarm_unlock_succesorfail_pi =null;
    //定义的广播事件

    private String UNLOCK_ACTION = "unlock.first.action",DISCONNECTION_ACTION = "disconnection.action",CONNECTION_READRSSI_ACTION = "connection.readrssi.action",
            BLESCAN_OUTTIME_ACTION = "blescan.outtime.action";

    /**
     * Selectors for init's switch; VALUE_DISCONNECTION also serves as a multiplier (3 * 5000 =
     * 15000 ms unlock wait) and VALUE_BLESCAN_OUTTIME (0) is passed as a parameter to the RSSI
     * helpers.
     */
    private final int VALUE_BLESCAN_OUTTIME = 0, VALUE_UNLOCK = 1, VALUE_CONNECTION_READRSSI = 2, VALUE_DISCONNECTION = 3,VALUE_SENSOR = 4;


    //传感器初化
    private final int SENSOR_IS_MOVEMENT = -10, SENSOR_NOT_MOVEMENT = -11, SENSOR_TIMER = -12;
    /**
     * Partial wake lock, made non-reference-counted in onCreate so one release frees it however
     * many times acquire ran.
     */
    private PowerManager.WakeLock wakelock = null;
    private PowerManager powermanager = null;
    /**
     * Per-axis accelerometer samples that SensorState inspects; listtest is a separate buffer of x
     * values that is discarded every 100 entries.
     */
    private List<Float> list_x = null, list_y = null, list_z = null,listtest = null;
    private float x = 0, y = 0, z = 0;
    private Thread_ thread = null;
    private List<Thread> list_thread = new ArrayList<>();
    private File file = null;

    private FileOutputStream fos = null;
    private String test = "";
    /**
     * Battery level and scale from ACTION_BATTERY_CHANGED; message 21 compares level with the
     * stored value.
     */
    private int level = 0,total = 0;
    private SharePreferenceUtilforapp utilapp = null;
    /**
     * filename is one battery log per calendar day, filename_battery is a progress log named by
     * the service's start time, and filenameone is renamed each time RSSI polling starts; each
     * begins with "/" because writeSDCARD concatenates it onto the folder path.
     */
    private String filename = "",filenameone = "",filename_battery = "";
    /**
     * Rendezvous between the 0x14 notification and a positive RSSI decision: the first of the two
     * sets it true, the second finds it true, clears it and sends message 6, so the unlock frame
     * is sent only after both have happened.
     */
    private boolean waitnofi = false;



    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Setup order matters: the key record and threshold must be loaded and the receiver registered
     * before the polling thread starts. The one-second sleep runs on the main thread, and if it is
     * interrupted the catch skips all remaining setup, including registration and thread start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
                Thread.sleep(1000);
                listtest = new ArrayList<>();
                utilapp = new SharePreferenceUtilforapp(this, "btelock_saveaboutapp");
                //时间戳
                filename = "/batterychange_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) + ".txt";
                // Per-start progress log; the time-of-day in its name keeps each service start in
                // its own file.
                filename_battery = "/fange_" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis())) + ".txt";


                //锁屏模式
                powermanager = (PowerManager) getSystemService(Service.POWER_SERVICE);
                // Keeps the CPU running with the screen off; it is acquired on screen-off or
                // Bluetooth-on broadcasts and released on screen-on or Bluetooth-off.
                wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fange");
                wakelock.setReferenceCounted(false);
                starttime = System.currentTimeMillis();
                mGeilAuthentionPassword = new GeilAuthentionPassword(this);
                aesccmdecrypt = new AESCCMEncryptDecrypt();
                database = new GeilDatabaseOperate(this);
                // A record whose key id is 0 counts as absent; peripheralName then stays null and
                // scan_Result keeps restarting the scan instead of connecting.
                mGeilDatabaseBean = database.queryAll();
                passworddatabase = database.querypassword();
                if (passworddatabase != null) {
                    rssivalue = passworddatabase.getIsautounlock_distance();
                }
                if (mGeilDatabaseBean != null && mGeilDatabaseBean.getKeyid() != 0) {//存zai
                    peripheralName = mGeilDatabaseBean.getPeripheralName();
                }
                //注册监听
                this.registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);

                // Both flags must be true before the thread starts so its first loop pass starts a
                // scan.
                destory = true;
                scanstate = true;
                list = new ArrayList<>();
                last = new ArrayList<>();
                file = new File(Environment.getExternalStorageDirectory(),"opendoor.txt");
                list_x = new ArrayList<>();
                list_y = new ArrayList<>();
                list_z = new ArrayList<>();
                thread = new Thread_();
            // initialize succeeds when a BluetoothManager and adapter exist; since pollstate
            // starts true, the thread begins scanning without waiting for notify_Start.
            if (initialize(this)) {
                init(null, 60000L, 4);
                thread.start();
            }
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Defers to the Service default, so the platform's default restart behaviour applies.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**初始化相关。设置定时广播
     *
     * @param action
     * @param time
     * @param num
     */
    private void init(String action, long time, int num) {
        switch (num) {
            case VALUE_BLESCAN_OUTTIME://扫描超时
                if (alarm_scan_outtime == null) {
                    alarm_scan_outtime = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
                    alarm_scan_outtime_intentdata = new Intent();
                    alarm_scan_outtime_intentdata.setAction(action);
                    alarm_scan_outtime_pi = PendingIntent.getBroadcast(this, 0, alarm_scan_outtime_intentdata, 0);
                }
                // AlarmManager.set with a PendingIntent that is already scheduled replaces the
                // earlier alarm, so calling this again pushes the deadline forward rather than
                // adding a second alarm.
                alarm_scan_outtime.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+time, alarm_scan_outtime_pi);
                break;
            case VALUE_UNLOCK://开锁的用户密码
                if (alarm_unlockfirstwrite == null) {
                    alarm_unlockfirstwrite_intentdata = new Intent();
                    alarm_unlockfirstwrite_intentdata.setAction(action);
                    alarm_unlockfirstwrite_pi = PendingIntent.getBroadcast(this, 0, alarm_unlockfirstwrite_intentdata, 0);
                    alarm_unlockfirstwrite = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
                }
                alarm_unlockfirstwrite.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, alarm_unlockfirstwrite_pi);
                break;
            case VALUE_CONNECTION_READRSSI://定时读取RSSI
                // Each RSSI polling session writes its samples to a new file named by the
                // session's start time.
                filenameone = "/"+new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis()))+".txt";
                if (alarm_readrssi == null) {
                    alarm_readrssi_intentdata = new Intent();
                    alarm_readrssi_intentdata.setAction(action);
                    alarm_readrssi_pi = PendingIntent.getBroadcast(this, 0, alarm_readrssi_intentdata, 0);
                    alarm_readrssi = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
                }
                alarm_readrssi.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), time, alarm_readrssi_pi);
                break;
            case VALUE_DISCONNECTION://断链，开启SCAN
                if (alarm_unlock_succesorfail == null) {
                    alarm_unlock_succesorfail_intentdata = new Intent();
                    alarm_unlock_succesorfail_intentdata.setAction(action);
                    alarm_unlock_succesorfail_pi = PendingIntent.getBroadcast(this, 0, alarm_unlock_succesorfail_intentdata, 0);
                    alarm_unlock_succesorfail = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
                }
                alarm_unlock_succesorfail.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, alarm_unlock_succesorfail_pi);
                break;
            case VALUE_SENSOR:
                break;
            default:
                break;
        }
    }

    /**
     * Any previous GATT client is closed before scanning resumes, so a stale connection cannot
     * deliver callbacks during the next scan; the argument is only logged.
     */
    private void startScan(int num) {
        if(mBluetoothGatt!=null){
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        Log.e("fange","start :"+num);
        scanstate = true;
        // Sets pollstate and wakes the polling thread, which starts the actual LE scan.
        thread.notify_Start();
    }

    /**
     * Clearing pollstate makes the polling thread block on its next pass; the scan-timeout alarm
     * is cancelled but its manager kept, so init can reuse it.
     */
    private void stopScan(int num) {
        Log.d("fange","stop :"+num);
        scanstate = false;
        pollstate = false;
        cancel_alarm_sanouttime(false);
        if(mBluetoothAdapter!=null)
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }


    /**
     * shutdownConnection sets scanstate back to true, so stopScan must run after it to leave
     * scanning off; the cancel calls with true drop the alarm managers so the next init rebuilds
     * them.
     */
    private void stopSensor() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        list_x = null;
        list_y = null;
        list_z = null;
        write_step = 0;
        try {
            cancel_alarm_firstwrite(true);
            cancel_alarm_readrssi(true);
            cancel_alarm_sanouttime(true);
            cancel_alarm_unlocksuccess(true);
            scanstate = false;
            connectscan = false;
            capacity_opendoor_notification = false;
            destory = false;
            connectstate = false;
            shutdownConnection(-1);
            stopScan(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the service was stopped (destory false) it restarts scanning and marks itself active;
     * in both branches any earlier timer is replaced by one that posts SENSOR_TIMER after the
     * given delay.
     */
    private void startSensor(long time) {
        if (!destory) {
            startScan(-1);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            destory = true;
            thread_state = true;
            capacity_opendoor_notification = true;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(SENSOR_TIMER);
                }
            }, time);

        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            thread_state = true;
            capacity_opendoor_notification = true;
            timer = new Timer();
            Log.e(TAG,"time:"+time);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(SENSOR_TIMER);
                }
            }, time);
        }
    }

    /**
     * Teardown order: cancel and drop every alarm, clear the flags so callbacks arriving late do
     * nothing, close the GATT link, unregister, stop scanning, then stop the polling thread.
     * thread_state false ends its loop and interrupt wakes it from wait().
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            cancel_alarm_firstwrite(true);
            cancel_alarm_readrssi(true);
            cancel_alarm_sanouttime(true);
            cancel_alarm_unlocksuccess(true);
            scanstate = false;
            capacity_opendoor_notification = true;
            connectscan = false;
            destory = false;
            connectstate = false;
            thread_state = false;
            shutdownConnection(3);

            // Unregistering throws if the receiver was never registered, for example when
            // onCreate's sleep was interrupted, so the failure is caught locally and teardown
            // continues.
            try {
                unregisterReceiver(mBroadcastReceiver);
            }catch (Exception e){
                e.printStackTrace();
            }
            stopScan(0);
            if (thread != null) thread.interrupt();
            if (wakelock != null && wakelock.isHeld()) wakelock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /*扫描回调最重要方法*/
    private void scan_Result(BluetoothDevice device, int rssi) {
        if (peripheralName == null) {
            connectstate = false;
            stopScan(-4);
            startScan(-4);
        } else if (device != null && peripheralName.equals(device.getName())){
            if (rssivalue == 0)
                rssivalue = -65;
            if (rssi >= rssivalue && rssivalue!=0) {
                if (rssi == 0) {
                    connectstate = false;
                } else {
                    if (scanstate) {
                        connectstate = false;
                        stopScan(3);
                    }
                    // Connecting off the Handler thread keeps connectGatt and the log file write
                    // from blocking the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            connect(GeilBTServers_wuGsensor.this, device);
                        }
                    }.start();

                }
            } else {
                Log.e(TAG,"rssi is zero:"+rssi);
                // Trace: if scanstate is true, stopScan(-6) clears it so the second check is
                // skipped; if false, startScan(-5) sets it and stopScan(4) clears it again. Either
                // way the branch ends in startScan(2), one fresh scan request.
                connectstate = false;
                if(scanstate){
                    stopScan(-6);
                }else {
                    startScan(-5);
                }
                if(scanstate)
                    stopScan(4);

                startScan(2);
            }
        }else{
            connectstate = false;
            // A hit from a different device (or a null device) records the time and restarts
            // scanning.
            endtime = System.currentTimeMillis();
            Log.e(TAG,""+endtime);
            if(scanstate)
                stopScan(5);
            startScan(3);
        }
    }

    /**
     * Closes any previous client so only one GATT connection exists; autoConnect is false, so the
     * attempt is direct. If connectGatt throws IllegalArgumentException or returns null, message 7
     * disconnects and schedules a rescan.
     */
    public BluetoothGatt connect(Context context, BluetoothDevice device) {
        try {
            if(mBluetoothGatt!=null){
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            Log.e(TAG,"开始连接........");
            writeSDCARD("开始连接:S"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+" rssi:"+rssi+",",filename_battery);
            mBluetoothGatt = device.connectGatt(context, false,mGattCallback);
        } catch (IllegalArgumentException e) {
        }
        if (mBluetoothGatt == null) {
            mHandler.sendEmptyMessage(7);
        }
        return mBluetoothGatt;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Notifications are enabled both locally and on the peripheral by writing
        // ENABLE_NOTIFICATION_VALUE to the NOTI_UUID2 descriptor; the exchange continues in
        // onDescriptorWrite once that write completes.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                .fromString(GeilConstant.NOTI_UUID2));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }


    public void Write(BluetoothGattCharacteristic characteristic) {
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * The result arrives asynchronously in onCharacteristicRead, which builds and writes the next
     * frame.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * get GattService
     *
     * @return GattService
     */
    private BluetoothGattService getMyBluetoothGattService() {
        return mBluetoothGatt.getService(UUID
                .fromString(GeilConstant.UUID_GET_MYSERVICE));
    }

    /**
     * disconnect the gatt and close it.
     */
    private void shutdownConnection(int num) {
        write_step = 0;
        cancel_alarm_firstwrite(false);
        list = null;
        last = null;
        list = new ArrayList<>();
        last = new ArrayList<>();
        connectstate = false;
        capacity_opendoor_notification = true;
        connectscan = false;
        scanstate = true;
        if (mBluetoothGatt == null) {
            Log.e(TAG,"gatt is null................................");
            return;
        } else {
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
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(Context context) {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                return false;
            }
            if(mBluetoothAdapter.isEnabled()==false){//蓝牙状态判断
                if(wakelock!=null){
                    if(wakelock.isHeld()){
                        wakelock.release();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Copies the field first so the null check and the call use the same reference even if another
     * thread clears mBluetoothGatt in between.
     */
    private void readRssi() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null)
            gatt.readRemoteRssi();
    }
    //扫描回调方法
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(destory)
            if (connectstate == false ){
                scanstate = false;
                pollstate = false;
                if(device!=null&& peripheralName!=null)
                if(peripheralName.equals(device.getName())){
                    GeilBTServers_wuGsensor.this.device = device;
                    scanrssi = rssi;
                    GeilBTServers_wuGsensor.this.rssi = rssi;
                    mHandler.sendEmptyMessage(10);
                }
            }
        }
    };
    /**
     * These callbacks run on a binder thread; user-facing work and most state changes are handed
     * to mHandler.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // errorstatus runs first so the two failure status values tear the link down before
            // newState is handled.
            errorstatus(status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT.");
                connectstate = true;
                // Message 16 plays a short beep to signal the connection.
                mHandler.sendEmptyMessage(16);
                if(mBluetoothGatt!=null)
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectstate = false;
                scanstate = true;
                connectscan = false;
                Log.i(TAG, "Gatt Disconnected  "+destory);
                // While active, a disconnect goes through message 7, which closes the client and
                // schedules a rescan; after shutdown, message 8 only closes the client.
                if(destory){
                    mHandler.sendEmptyMessage(7);
                }else{
                    mHandler.sendEmptyMessage(8);
                    Log.v(TAG,"service is stop!");
                }

            }
        }
        // Each successful read is logged and posted as message 5, which feeds one sample into the
        // unlock decision; a failed read sets rssi to 0 without posting a sample.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            errorstatus(status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GeilBTServers_wuGsensor.this.rssi = rssi;
                System.out.println("保存路径:"+filenameone);
                writeSDCARD("B:"+rssi+",T:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()))+"\r\n",filenameone);
                mHandler.sendEmptyMessage(5);
            } else {
                GeilBTServers_wuGsensor.this.rssi = 0;
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            errorstatus(status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Discovered GATT services.");
                // Only the service with UUID_GET_MYSERVICE is used; without it the exchange stops
                // here and nothing further is written.
                mGattServer = getMyBluetoothGattService();
                if (mGattServer != null && mGattServer.getCharacteristics() != null) {
                    setCharacteristicNotification(mGattServer.getCharacteristic(UUID
                                    .fromString(GeilConstant.NOTI_UUID)),
                            true);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            errorstatus(status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (write_step == 1) {
                    if (mGattServer != null) {
                        mQ1BluetoothGattCharacteristic = mGattServer
                                .getCharacteristic(UUID
                                        .fromString(GeilConstant.Query1_Control_UUID));
                        if (mQ1BluetoothGattCharacteristic != null) {
                            readCharacteristic(mQ1BluetoothGattCharacteristic);
                            init(UNLOCK_ACTION, VALUE_DISCONNECTION*5000, 1);
                            writeSDCARD("开始等待开锁通知:W"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",",filename_battery);
                            Log.e(TAG,"等待开锁通知。。。。。。。");
                            init(CONNECTION_READRSSI_ACTION, 20L, 2);
                        }
                    }

                } else if (write_step == 2) {
                    System.out.println("开锁成功--写成功.........");
                }else if (write_step == 3){
                }

            } else {
                System.out.println("onCharacteristicWrited write false.");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            errorstatus(status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mGattServer != null) {
                    mWriteBluetoothGattCharacteristic = mGattServer
                            .getCharacteristic(UUID
                                    .fromString(GeilConstant.WRITE_UUID));
                    if (mGeilAuthentionPassword != null && mGeilDatabaseBean!=null) {
                        earlywritebyte = mGeilAuthentionPassword
                                .WriteFirst(mGeilDatabaseBean);
                    }else {
                        Log.e(TAG,"mGeilAuthentionPassword:"+mGeilAuthentionPassword+" ,mGeilDatabaseBean:"+mGeilDatabaseBean);
                    }
                    if (earlywritebyte != null) {
                        int keyid = mGeilDatabaseBean.getKeyid();
                        String Personalkey = mGeilDatabaseBean.getPersonalkey();
                        byte[] encryptnonce = GeilPublicMethod.randomNonce(13);
                        // The cast keeps only the key id's low 8 bits, e.g. key id 300 (0x12C)
                        // becomes 0x2C, which is 44.
                        byte[] aad = new byte[]{(byte) keyid, 0x27};
                        byte[] earlywritebyte_post = aesccmdecrypt.encryptFinish(earlywritebyte, encryptnonce, aad, Personalkey.getBytes());
                        mWriteBluetoothGattCharacteristic.setValue(earlywritebyte_post);
                        write_step = 1;
                        Write(mWriteBluetoothGattCharacteristic);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                errorstatus(status);
                if (UUID.fromString(GeilConstant.Query1_Control_UUID).equals(characteristic.getUuid())) {
                    byte[] data = characteristic.getValue();
                    if (data == null) {
                        return;
                    }
                    byte[] readdata = aesccmdecrypt.decryptFinish(data, mGeilDatabaseBean.getPersonalkey().getBytes());
                    if (readdata == null || readdata.length < 14) {
                        return;
                    }
                    byte[] service_time = new byte[4];
                    System.arraycopy(readdata, 10, service_time, 0, 4);
                    if (mWriteBluetoothGattCharacteristic != null) {
                        byte[] unlock_data = new byte[14];
                        unlock_data[0] = (byte) 0x81;
                        System.arraycopy(readdata, 2, unlock_data, 1, 2);
                        System.arraycopy(readdata, 4, unlock_data, 3, 4);
                        // Lock data and personal data must each encode to at least 2 bytes,
                        // otherwise arraycopy throws.
                        System.arraycopy(mGeilDatabaseBean.getLockdata().getBytes(), 0, unlock_data, 7, 2);
                        unlock_data[9] = (byte) mGeilDatabaseBean.getKeyid();
                        unlock_data[10] = 0x02;
                        System.arraycopy(mGeilDatabaseBean.getPersonaldata().getBytes(), 0, unlock_data, 11, 2);

                        // Step 1 marks the frame 0x03 and resets the step so that write's
                        // completion does nothing; step 2 marks it 0x04 and keeps the step so the
                        // completion is logged. With step 0, byte 13 stays 0.
                        if (write_step == 1) {
                            unlock_data[13] = 0x03;
                            write_step = 0;
                        } else if (write_step == 2) {
                            unlock_data[13] = 0x04;
                        }
                        byte[] encryptnonce = GeilPublicMethod.randomNonce(13);
                        // Same nonce and key scheme as the first frame, but the second aad byte
                        // differs.
                        byte[] aad = new byte[]{(byte) mGeilDatabaseBean.getKeyid(), 0x25};
                        byte[] unlock_data_post = aesccmdecrypt.encryptFinish(unlock_data, encryptnonce, aad, mGeilDatabaseBean.getPersonalkey().getBytes());
                        mWriteBluetoothGattCharacteristic.setValue(unlock_data_post);
                        Write(mWriteBluetoothGattCharacteristic);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (UUID.fromString(GeilConstant.NOTI_UUID).equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                if (data == null || data.length == 0) {
                    return;
                }
                String BTL_CODE = String.format("0x%02x", data[0]);
                // Any notification marks the link busy so scan callbacks keep being ignored.
                connectstate = true;
                if (BTL_CODE.equals("0x11")) {//收到开锁通知
                    connectstate = false;
                    // Unlock completion is only reported if the 0x04 frame was sent (write_step
                    // 2).
                    if (write_step == 2) {
                        Log.e(TAG,"开锁结束...........");
                        mHandler.sendEmptyMessage(0);
                    }

                } else if ("0x81".equals(BTL_CODE)) {
                    // The codes 0x81, 0x85 and 0x86 each close the link and show a different
                    // refusal toast (messages 1, 2 and 3).
                    shutdownConnection(0);
                    connectstate = false;
                    mHandler.sendEmptyMessage(1);
                } else if ("0x85".equals(BTL_CODE)) {
                    shutdownConnection(1);
                    connectstate = false;
                    mHandler.sendEmptyMessage(2);
                } else if ("0x86".equals(BTL_CODE)) {
                    shutdownConnection(2);
                    connectstate = false;
                    mHandler.sendEmptyMessage(3);
                } else if ("0x14".equals(BTL_CODE)) {
                    starttime = System.currentTimeMillis();
                    System.out.println("收到14通知.........");
                    writeSDCARD("获得通知，开始读取RSSI数据:D"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",",filename_battery);
                    // Only the first 0x14 of a connection counts; shutdownConnection re-enables
                    // it. It also cancels the 15 s unlock timeout.
                    if (capacity_opendoor_notification) {
                        capacity_opendoor_notification = false;
                        cancel_alarm_firstwrite(false);
                        // Example: if the RSSI decision has not been reached yet, waitnofi becomes
                        // true and message 5 later sends message 6; if it was reached first,
                        // waitnofi is already true and message 6 goes out now.
                        if (!waitnofi) {
                            waitnofi = true;
                        } else {
                            waitnofi = false;
                            mHandler.sendEmptyMessage(6);
                        }
                    }
                } else if ("0x15".equals(BTL_CODE)) {
                    Log.e(TAG,"锁服端忙............");
                    mHandler.sendEmptyMessage(7);
                }
            }
        }
    };

    /**
     * 扫描轮询线程
     *
     */
    private class Thread_ extends Thread{
        @Override
        public void run() {
            while (thread_state){
                if(!pollstate){
                    try {
                        synchronized (this){
                            if(!pollstate)
                                wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(scanstate){
                    stopScan(-5);
                    init(BLESCAN_OUTTIME_ACTION, 5000L, 0);
                    if(mBluetoothAdapter!=null)
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }
        /**
         * Sets pollstate under the same monitor the loop waits on, so the change and the wake-up
         * are seen together.
         */
        public void notify_Start(){
            synchronized (this){
                pollstate = true;
                notify();
            }
        }
    }

    /**
     * Volatile because the polling thread reads these while the main and binder threads write
     * them.
     */
    private volatile boolean pollstate = true;
    private volatile boolean thread_state = true;


    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * service (the main thread) and handles all messages serially there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SENSOR_TIMER:
                    break;
                // Both movement outcomes discard the buffered samples so classification restarts
                // with fresh data.
                case SENSOR_IS_MOVEMENT:
                    list_x = null;
                    list_y = null;
                    list_z = null;
                    list_x = new ArrayList<>();
                    list_y = new ArrayList<>();
                    list_z = new ArrayList<>();
                    if (destory) {

                    }
                    break;
                case SENSOR_NOT_MOVEMENT:
                    list_x = null;
                    list_y = null;
                    list_z = null;
                    list_x = new ArrayList<>();
                    list_y = new ArrayList<>();
                    list_z = new ArrayList<>();
                    break;
                // Scan timeout from the 5 s alarm: restart the scan.
                case 100:
                    stopScan(6);
                    startScan(4);
                    break;
                case 16:
                    try {
                        mMediaPlayer = MediaPlayer.create(GeilBTServers_wuGsensor.this, R.raw.beep);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // The player releases itself on completion, so each beep frees its own
                    // MediaPlayer.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    break;
                case 20:
                    try {
                        mMediaPlayer = MediaPlayer.create(GeilBTServers_wuGsensor.this, R.raw.beep);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    break;
                // Unlock confirmed: message 7 closes the link and schedules a rescan, then the
                // open-door sound and a success toast follow.
                case 0:
                    try {
                        connectscan = false;
                        mHandler.sendEmptyMessage(7);
                        mMediaPlayer = MediaPlayer.create(GeilBTServers_wuGsensor.this, R.raw.opendoor);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (Exception e) {
                    }
                    if (mMediaPlayer != null)
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    Toast.makeText(GeilBTServers_wuGsensor.this, "开锁成功", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(GeilBTServers_wuGsensor.this, "钥匙已经被删除或者连接到错误的服务器", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(GeilBTServers_wuGsensor.this, "钥匙状态被禁止开锁,请到钥匙管理设置", Toast.LENGTH_LONG).show();
                    break;
                // The key-deleted refusal also restarts scanning directly.
                case 3:
                    Toast.makeText(GeilBTServers_wuGsensor.this, "钥匙已经被删除,请重新配制", Toast.LENGTH_LONG).show();
                    stopScan(-2);
                    startScan(-2);
                    break;
                case 4:
                    shutdownConnection(VALUE_SENSOR);
                    Toast.makeText(GeilBTServers_wuGsensor.this, "连接超时，请检查门锁是否正常工作", Toast.LENGTH_SHORT).show();
                    break;
                // Feeds one RSSI sample into the decision. The first 30 samples fill list; later
                // samples go to arithmeticBTRSSI, which returns the new contents of last, until
                // last holds 5 values; from then on each sample makes openDoorRSSI judge last
                // against the threshold (default -65). A positive result joins the waitnofi
                // rendezvous; a negative one stops polling and sends message 9.
                case 5:
                    if (list == null) {
                        list = new ArrayList<Integer>();
                    }
                    if (last == null) {
                        last = new ArrayList<>();
                    }
                    if (testlist == null) {
                        testlist = new ArrayList<>();
                    }

                    testlist.add(rssi);

                    if (list != null && list.size() < 30) {
                        test = test + rssi + "\r\n";
                        list.add(rssi);
                    } else if (last != null && last.size() < 5) {
                        last = GeilPublicMethod.arithmeticBTRSSI(list, (int) rssi, VALUE_BLESCAN_OUTTIME, last);
                    } else {
                        writeSDCARD("rssi获取耗时:H"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",",filename_battery);
                        if (rssivalue == 0)
                            rssivalue = -65;
                        if (GeilPublicMethod.openDoorRSSI(last, rssivalue, VALUE_BLESCAN_OUTTIME, 0)) {
                            writeSDCARD("计算rssi结束耗时:J"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+";\r\n",filename_battery);
                            if (waitnofi) {
                                waitnofi = false;
                                mHandler.sendEmptyMessage(6);
                            } else {
                                waitnofi = true;
                            }
                        } else {
                cancel_alarm_readrssi(false);
                mHandler.sendEmptyMessage(9);
            }
        }
        break;
    // Both the 0x14 notification and a positive RSSI decision have arrived: stop scanning and RSSI
    // polling, set step 2 and re-read the query characteristic, which makes onCharacteristicRead
    // send the frame ending 0x04.
    case 6:
        stopScan(1);
        // 锁  需要发数据
        cancel_alarm_readrssi(false);
        if (mGattServer != null) {
            if (mQ1BluetoothGattCharacteristic != null) {
                write_step = 2;
                readCharacteristic(mQ1BluetoothGattCharacteristic);
            }
        }
        break;
    case 17:
        Toast mToast = Toast.makeText(GeilBTServers_wuGsensor.this,
                R.string.gatt_error_about_noti, Toast.LENGTH_LONG);
        mToast.show();
        break;
    case 18:
        Toast mToast1 = Toast.makeText(GeilBTServers_wuGsensor.this,
                R.string.gatt_error_about_noti_other, Toast.LENGTH_LONG);
        mToast1.show();
        break;
    // Because shutdownConnection clears connectscan just before, each active message 7 reaches
    // init; AlarmManager.set replaces the earlier alarm, so at most one rescan alarm is pending,
    // and it fires after 100 ms and scans only if not connected.
    case 7:
        shutdownConnection(5);
        //  连接错误
        if(destory)
        if (!connectscan) {
            connectscan = true;
            cancel_alarm_unlocksuccess(false);
            init(DISCONNECTION_ACTION, 100, VALUE_DISCONNECTION);
        }
        break;
    // Closes the link without scheduling a rescan; used by the unlock timeout, by RSSI polling
    // without a client and by disconnects after shutdown.
    case 8:
        shutdownConnection(6);
        break;
    // The RSSI decision was negative: disconnect, schedule a rescan and play the test sound.
    case 9:
        try {
            mHandler.sendEmptyMessage(7);
            mMediaPlayer = MediaPlayer.create(GeilBTServers_wuGsensor.this, R.raw.test);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
        break;
    // Scan hit from mLeScanCallback: cancel the scan timeout and stop scanning. connectstate is
    // set before scan_Result so further scan results are ignored; the scan_Result branches that
    // rescan clear it again.
    case 10:
        cancel_alarm_sanouttime(false);
        if(mBluetoothAdapter!=null)
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        if(!connectstate){
            connectstate = true;
            scan_Result(device,rssi);
        }
        break;
    // The battery level is logged and stored only when it differs from the saved value, so
    // unchanged broadcasts add no lines.
    case 21:
        int level_util = utilapp.getBattery();
        if((level-level_util)!=0){
            utilapp.setBattery(level);
            writeSDCARD("B:"+level+",T:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()))+"\r\n",filename);

        }else {
            System.out.println("当前获取的电量值:"+level+"  本地保存的电量值:"+utilapp.getBattery());
        }
        break;
    default:
        break;
            }
        }
    };
    //广播接收者
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                            // The current state is read from the adapter rather than from the
                            // intent's extras.
                            final int state = mBluetoothAdapter.getState();
                            switch (state) {
                                case BluetoothAdapter.STATE_ON://蓝牙打开状态
                                    wakelock.acquire();
                                    break;
                                case BluetoothAdapter.STATE_OFF://蓝牙关闭状态
                                    if (mBluetoothAdapter.isEnabled() == false) {
                                        if (wakelock != null) {
                                            if (wakelock.isHeld()) {
                                                wakelock.release();
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                } else if (UNLOCK_ACTION.equals(action)) {
                    // The 15 s unlock wait expired: close the link.
                    mHandler.sendEmptyMessage(8);
                } else if (BLESCAN_OUTTIME_ACTION.equals(action)) {
                    mHandler.sendEmptyMessage(100);
                } else if (CONNECTION_READRSSI_ACTION.equals(action)) {
                    // A poll without a live client stops the repeating alarm and closes what
                    // remains.
                    if (mBluetoothGatt != null) {
                        readRssi();
                    } else {
                        cancel_alarm_readrssi(false);
                        mHandler.sendEmptyMessage(8);
                    }
                } else if (DISCONNECTION_ACTION.equals(action)) {//开始SCAN
                    // Delayed rescan after a disconnect, skipped if a connection is already in
                    // progress.
                    if (!connectstate) {
                        startScan(1);
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Screen off takes the wake lock and screen on drops it; because the lock is
                    // not reference-counted, repeated acquires need only one release.
                    wakelock.acquire();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    if(wakelock!=null){
                        if(wakelock.isHeld()){
                            wakelock.release();
                        }
                    }
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                    // A missing level extra reads as 0; scale is stored in total.
                    level = intent.getIntExtra("level", 0);
                    total = intent.getIntExtra("scale", 100);
                    Log.e("fange520", "电量变化:"+level);
                    mHandler.sendEmptyMessage(21);
                }
            }
        }
    };

    /**
     * Plays a raw resource once and releases the player when playback completes.
     */
    private void startMusic(int id) {
        try {
            mMediaPlayer = MediaPlayer.create(this, id);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });

    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering this filter delivers the
     * current battery state at once and logs it through message 21.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(UNLOCK_ACTION);
        intentFilter.addAction(DISCONNECTION_ACTION);
        intentFilter.addAction(CONNECTION_READRSSI_ACTION);
        intentFilter.addAction(BLESCAN_OUTTIME_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        return intentFilter;
    }

    /**
     * flag false cancels the alarm but keeps the manager so init reuses the existing
     * PendingIntent; flag true also drops the manager so the next init rebuilds it. The other
     * three cancel helpers follow the same rule.
     */
    private void cancel_alarm_sanouttime(boolean flag) {
        if (alarm_scan_outtime != null) {
            alarm_scan_outtime.cancel(alarm_scan_outtime_pi);
        }
        if (flag) {
            alarm_scan_outtime = null;
        }
    }

    private void cancel_alarm_unlocksuccess(boolean flag) {
        if (alarm_unlock_succesorfail != null) {
            alarm_unlock_succesorfail.cancel(alarm_unlock_succesorfail_pi);
        }
        if (flag) {
            alarm_unlock_succesorfail = null;
        }
    }


    private void cancel_alarm_readrssi(boolean flag) {
        if (alarm_readrssi != null) {
            alarm_readrssi.cancel(alarm_readrssi_pi);
        }
        if (flag) {
            alarm_readrssi = null;
        }
    }

    private void cancel_alarm_firstwrite(boolean flag) {
        if (alarm_unlockfirstwrite != null) {
            alarm_unlockfirstwrite.cancel(alarm_unlockfirstwrite_pi);
        }
        if (flag) {
            alarm_unlockfirstwrite = null;
        }
    }

    /**
     * Handles only the status values 129 and 133: an error toast, a beep, and a full shutdown.
     * shutdownConnection nulls the client, so while the service is active message 7 follows and
     * schedules a rescan. Any other status leaves the callback to continue normally.
     */
    private void errorstatus(int statu) {
        if (statu == 129) {
            mHandler.sendEmptyMessage(17);
            mHandler.sendEmptyMessage(16);
            if(mBluetoothAdapter!=null){
                shutdownConnection(129);
                if(mBluetoothGatt==null&&destory) {
                    mHandler.sendEmptyMessage(7);
                }
            }
        } else if (statu == 133) {
            mHandler.sendEmptyMessage(18);
            mHandler.sendEmptyMessage(16);
            if(mBluetoothAdapter!=null){
                shutdownConnection(133);
                if(mBluetoothGatt==null&&destory) {
                    mHandler.sendEmptyMessage(7);
                }
            }
        }
    }

    //加速度传感器回调
    @Override
    public void onSensorChanged(SensorEvent e) {
        x = e.values[0];
        y = e.values[1];
        z = e.values[2];
        if (listtest == null){
            listtest = new ArrayList<>();
        }
        if (listtest.size()>=100){
            listtest.removeAll(listtest);
            listtest = null;
        }else {
            listtest.add(x);
        }
        if (list_x != null && list_x.size() >= 20) {
            list_x.add(x);
            list_y.add(y);
            list_z.add(z);
            if (SensorState()) {//动
                mHandler.sendEmptyMessage(SENSOR_IS_MOVEMENT);
            } else {
                mHandler.sendEmptyMessage(SENSOR_NOT_MOVEMENT);
            }
        } else {
            if(list_x==null){
               list_x = new ArrayList<>();
               list_y = new ArrayList<>();
               list_z = new ArrayList<>();
               list_x.add(x);
               list_y.add(y);
               list_z.add(z);
            }else{
                list_x.add(x);
                list_y.add(y);
                list_z.add(z);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Reports movement when more than three fifths of adjacent sample pairs changed. With integer
     * arithmetic, 21 samples give 21 * 3 / 5 = 12, so 13 of the 20 pairs must differ. On movement
     * the buffers are replaced; otherwise they keep growing until the Handler resets them.
     */
    private boolean SensorState() {
        boolean sensors = false;
        int num = 0, numy = 0, numz = 0;
        if(list_x == null){
            list_x = new ArrayList<>();
        }
        if(list_y==null){
            list_y = new ArrayList<>();
        }
        if(list_z == null){
            list_z = new ArrayList<>();
        }

        if (list_x.size() >= 20) {
            num = getNum(list_x,list_y,list_z);//相邻采样中任一轴变化大于0.1的次数
            if (num > list_x.size() * 3 / 5) {
                list_x = null;
                list_y = null;
                list_z = null;
                list_y = new ArrayList<>();
                list_x = new ArrayList<>();
                list_z = new ArrayList<>();
                sensors = true;
            }
            Log.e("first","x:"+num+"  y:"+numy+" z:"+numz+"  list x:"+list_x.size()+"  list y:"+list_y.size()+" list z:"+list_z.size());
        }
        return sensors;
    }

    /**
     * Counts adjacent pairs in which any axis changed by more than 0.1 in either direction; the
     * else-if chain counts each pair at most once. Example: x 0.00 to 0.05 and y 1.00 to 1.20
     * counts one. listy and list1 must be at least as long as listx.
     */
    private int getNum(List<Float> listx,List<Float> listy,List<Float> list1){
        int num = 0;
        for (int i = 0; i < listx.size() - 1; i++) {
            if((listx.get(i+1)-listx.get(i))>0.1||(listx.get(i+1)-listx.get(i))<-0.1){
                num++;
            }else if((listy.get(i+1)-listy.get(i))>0.1||(listy.get(i+1)-listy.get(i))<-0.1){
                num++;
            }else if((list1.get(i+1)-list1.get(i))>0.1||(list1.get(i+1)-list1.get(i))<-0.1){
                num++;
            }
        }
        return num;
    }


    /**
     * SDCard 写如
     * @param data           内容
     * @param filename  文件名
     */
    private void writeSDCARD(String data,String filename){
        if(data==null){
            System.out.println("data is null");
            return;
        }
        if(!("mounted".equals(Environment.getExternalStorageState()))){
            System.out.println("SDCARD IS can't use");
            return;
        }
        File folder = new File(Environment.getExternalStorageDirectory(),"/geillock/");
        if(!folder.exists()){
            folder.mkdir();
        }
        File file = new File(folder.getPath()+filename);
        FileOutputStream fos = null;
        try {
            if(!file.exists())
                file.createNewFile();//创建文件
            fos = new FileOutputStream(file,true);
            fos.write(data.getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
