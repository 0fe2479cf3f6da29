/*
 * Runs a background service that scans for one stored Bluetooth LE lock peripheral, connects once
 * its signal passes a strength threshold, and drives an AES-CCM encrypted unlock exchange over
 * GATT. The accelerometer controls when this happens: movement seen after the active window has
 * closed starts a new 30-second window of scanning. Work is funnelled onto the main thread through
 * mHandler messages. The scan callback posts a result and scan_Result connects. The GATT callback
 * enables notifications, sends an early write, reads a query characteristic and writes unlock
 * frames built from it, while RSSI polls feed a filtering decision. Timeouts and reconnects are
 * AlarmManager broadcasts that return through mBroadcastReceiver, and scan starts reach a waiting
 * poll thread through the volatile scanstate and pollstate flags.
 */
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
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Cannot be bound; it is driven by its lifecycle callbacks, the accelerometer, GATT and scan
 * callbacks, alarm and system broadcasts, and messages to mHandler. GATT and scan callbacks arrive
 * on Binder threads and scans start on Thread_, so state shared with the main thread lives in
 * fields, some of them volatile.
 */
public class GeilBTServers_GSENSOR extends Service implements SensorEventListener {

    private final String TAG="GeilBTServers";
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt=null;
    private GeilAuthentionPassword mGeilAuthentionPassword;
    private KSDatabaseBean mGeilDatabaseBean=null;
    private KSDatabaseBean passworddatabase=null;
    private GeilDatabaseOperate database=null;

    /**
     * Cached from the lock's service: Q1 is read before each unlock frame, and the write
     * characteristic carries every encrypted frame.
     */
    private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic,mWriteBluetoothGattCharacteristic;

    /**
     * Plain early-write payload from WriteFirst; it is encrypted just before sending and keeps its
     * value between connections.
     */
    private byte[] earlywritebyte;
    /**
     * Unlock progress. It is 1 after the early write is sent, 4 once the first unlock frame is
     * built, 5 when that write is acknowledged, and 2 for the second frame started by message 6.
     * shutdownConnection and stopSensor put it back to 0.
     */
    private int write_step=0;
    private AESCCMEncryptDecrypt aesccmdecrypt=null;
    private MediaPlayer mMediaPlayer=null;
    private String peripheralName;
    private List<Integer> list=null;//存实时的RSSI值
    /**
     * Weighted RSSI values from arithmeticBTRSSI, filled once list holds 30 raw readings; at 15
     * entries message 5 makes the open-door decision.
     */
    private List<Integer> last=null;
    /**
     * Every successful RSSI reading is appended here as well.
     */
    private List<Integer> testlist=new ArrayList<Integer>();

    private Timer timer=null;
    /**
     * connectstate is set when message 10 accepts a scan result and on connection, and it blocks
     * further scan callbacks; connectscan is set when message 7 arms the reconnect alarm and
     * cleared by shutdownConnection and by disconnects.
     */
    private boolean connectstate,connectscan=false;
    /**
     * rssi holds the latest scan or connection reading, or 0 after a failed read; scanrssi is the
     * reading of the accepted scan result.
     */
    private int rssi=0,scanrssi=0;
    /**
     * Minimum signal for connecting and for the final decision, loaded from the stored auto-unlock
     * distance. Where it is used, 0 is replaced by -65, and a stronger signal is a value closer to
     * zero.
     */
    private int rssivalue=0;
    private long starttime=0,endtime=0;
    private BluetoothDevice device=null;
    /**
     * Volatile because Thread_ reads it: true asks the poll thread to start a scan on its next
     * pass.
     */
    private volatile boolean scanstate=false;
    /**
     * True while the active window is open. In that state scan results are accepted, disconnects
     * lead to a rescan, and startSensor only restarts the timer. stopSensor and onDestroy clear
     * it.
     */
    private boolean destory=true;
    private boolean capacity_opendoor_notification=true;
    /**
     * Keeps Thread_ looping; it is cleared only in onDestroy.
     */
    private volatile boolean thread_state=true;
    /**
     * False makes Thread_ block in wait. notify_Start sets it and wakes the thread; stopScan and
     * the scan callback clear it.
     */
    private volatile boolean pollstate=true;
    private BluetoothGattService mGattServer;


    /**
     * Created lazily by init for each alarm kind; a cancel with flag true drops the manager so
     * that the next init rebuilds its PendingIntent.
     */
    private AlarmManager alarm_readrssi=null,alarm_scan_outtime=null,alarm_unlockfirstwrite=null,alarm_unlock_succesorfail=null;
    private Intent alarm_readrssi_intentdata=null,alarm_scan_outtime_intentdata=null,alarm_unlockfirstwrite_intentdata=null;
    private Intent alarm_unlock_succesorfail_intentdata=null;
    private PendingIntent alarm_readrssi_pi=null,alarm_scan_outtime_pi=null;
    private PendingIntent alarm_unlockfirstwrite_pi=null,alarm_unlock_succesorfail_pi=null;
    /**
     * Private broadcast actions fired by the alarms and handled in mBroadcastReceiver; since every
     * PendingIntent uses request code 0, the actions are what keep them apart.
     */
    private String UNLOCK_ACTION="unlock.first.action";
    private String DISCONNECTION_ACTION="disconnection.action";
    private String CONNECTION_READRSSI_ACTION="connection.readrssi.action";
    private String BLESCAN_OUTTIME_ACTION="blescan.outtime.action";

    /**
     * Selectors for init: the first four choose an alarm and VALUE_SENSOR starts the sensor
     * window. VALUE_UNLOCK also serves as a multiplier of 1 in alarm times.
     */
    private final int VALUE_BLESCAN_OUTTIME=0;
    private final int VALUE_UNLOCK=1;
    private final int VALUE_CONNECTION_READRSSI=2;
    private final int VALUE_DISCONNECTION=3;
    private final int VALUE_SENSOR=4;

    /**
     * Handler message codes; they are negative so they stay apart from the positive numbers
     * mHandler also handles.
     */
    private final int SENSOR_IS_MOVEMENT=-10;
    private final int SENSOR_NOT_MOVEMENT=-11;
    private final int SENSOR_TIMER=-12;


    //传感器和WAKE
    private SensorManager sensormanager=null;
    private Sensor sensor=null;
    private PowerManager.WakeLock wakelock=null;
    private PowerManager powermanager=null;

    /**
     * Per-axis samples for SensorState; the handler replaces them with empty lists on each
     * movement verdict.
     */
    private List<Float> list_x=null;
    private List<Float> list_y=null;
    private List<Float> list_z=null;
    private List<Float> listtest=null;
    private float x=0,y=0,z=0;

    private Thread_ thread=null;
    private List<Thread> list_thread=new ArrayList<Thread>();

    /**
     * Acceleration magnitudes collected by onSensorChanged; 20 of them make up one movement test.
     */
    private List<Float> listdouble=null;
    /**
     * Set when the success notification has arrived and the second unlock step may run; message 22
     * checks it.
     */
    private boolean waitnofi=false;

    private File file=null;
    private FileOutputStream fos=null;

    private int level=0;//当前电量
    private int total=0;
    private int maxnum=0;//记录最大的RSSI值
    private int mixnum=0;

   private SharePreferenceUtilforapp utilapp=null;
    private String filename=null,testfilaname=null;
    private String filedata="";//存储日志内容
    /**
     * Holds the notification code when it arrives before the first unlock write is acknowledged,
     * so onCharacteristicWrite can continue once that write completes.
     */
    private String blecode_flag=null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that clients cannot bind to.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Blocks the calling thread for one second before setup. Because the catch wraps the
            // whole block, an interrupt here skips all remaining initialization.
            Thread.sleep(1000);
            listtest=new ArrayList<>();
            utilapp=new SharePreferenceUtilforapp(this, "btelock_saveaboutapp");
            // Both log names carry the service start time, so each service instance appends to
            // fresh files. filename receives battery entries and testfilaname the connection logs.
            filename="/batterychange_"+new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis()))+".txt";
            testfilaname="/devtag_"+new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis()))+".txt";
            sensormanager=(SensorManager)getSystemService(SENSOR_SERVICE);
            sensor=sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            powermanager=(PowerManager) getSystemService(POWER_SERVICE);
            // Partial wake lock, acquired on screen off and on Bluetooth on. It is not reference
            // counted, so a single release frees it however often it was acquired.
            wakelock=powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "devtag");
            wakelock.setReferenceCounted(false);
            starttime=System.currentTimeMillis();

            //初始化
            mGeilAuthentionPassword=new GeilAuthentionPassword(this);
            aesccmdecrypt=new AESCCMEncryptDecrypt();
            database = new GeilDatabaseOperate(this);
            mGeilDatabaseBean = database.queryAll();
            passworddatabase=database.querypassword();

            // Without a password record rssivalue stays 0, which later falls back to -65.
            if(passworddatabase!=null)
                rssivalue=passworddatabase.getIsautounlock_distance();
            // Without a key record, or with key id 0, peripheralName stays null and no scan result
            // ever matches in mLeScanCallback.
            if(mGeilDatabaseBean != null){
                if(mGeilDatabaseBean.getKeyid() != 0)
                    peripheralName=mGeilDatabaseBean.getPeripheralName();//获得周边名称
            }
            //注册广播接收器
            registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
            // scanstate and pollstate are both true before thread.start, so the poll thread's
            // first pass begins a scan without waiting.
            destory=true;
            scanstate=true;
            list=new ArrayList<Integer>();
            last=new ArrayList<Integer>();
            file=new File(Environment.getExternalStorageDirectory(), "opendoor.txt");
            list_x=new ArrayList<Float>();
            list_y=new ArrayList<Float>();
            list_z=new ArrayList<Float>();
            thread=new Thread_();//轮询时用来开线程
            // The sensor window starts only with Bluetooth on, but the poll thread starts whenever
            // initialize finds an adapter.
            if(initialize(this)){
                if(mBluetoothAdapter.isEnabled())
                    init(null, 60*1000, VALUE_SENSOR);
                thread.start();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    //初始化闹钟...分为扫描，和读取RSSI的 和蓝牙连接后闹钟自动写入
    private void init(String action,long time,int num){
        // Schedules one of the alarms or starts the sensor window. For alarm kinds the manager,
        // intent and PendingIntent are built once, so the action given on the first call stays
        // bound until a cancel with flag true; later calls only reschedule. For one-shot kinds
        // time is a delay in milliseconds, and for RSSI reads it is the repeat interval.
        switch (num) {
            case VALUE_BLESCAN_OUTTIME: //蓝牙超时
                if(alarm_scan_outtime==null){
                    alarm_scan_outtime=(AlarmManager)getSystemService(ALARM_SERVICE);
                    alarm_scan_outtime_intentdata=new Intent();
                    alarm_scan_outtime_intentdata.setAction(action);
                    // Every alarm uses request code 0 and flags 0; the intents differ only by
                    // action, which is enough for the system to keep the PendingIntents separate.
                    alarm_scan_outtime_pi=PendingIntent.getBroadcast(this, 0, alarm_scan_outtime_intentdata, 0);
                }
                // One-shot wall-clock alarm that wakes the device; setting it again replaces the
                // pending one for the same PendingIntent.
                alarm_scan_outtime.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+time, alarm_scan_outtime_pi);
                break;
            case VALUE_UNLOCK://开锁第一步写超时
                if(alarm_unlockfirstwrite==null){
                    alarm_unlockfirstwrite_intentdata=new Intent();
                    alarm_unlockfirstwrite_intentdata.setAction(action);
                    alarm_unlockfirstwrite_pi=PendingIntent.getBroadcast(this, 0, alarm_unlockfirstwrite_intentdata, 0);
                    alarm_unlockfirstwrite=(AlarmManager)getSystemService(ALARM_SERVICE);
                }
                alarm_unlockfirstwrite.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time, alarm_unlockfirstwrite_pi);
                break;
            case VALUE_CONNECTION_READRSSI: //读取RSSI
                if(alarm_readrssi==null){
                    alarm_readrssi_intentdata=new Intent();
                    alarm_readrssi_intentdata.setAction(action);
                    alarm_readrssi_pi=PendingIntent.getBroadcast(this, 0, alarm_readrssi_intentdata, 0);
                    alarm_readrssi=(AlarmManager)getSystemService(ALARM_SERVICE);
                }
                // Repeats on the elapsed-time clock with the first broadcast due immediately; the
                // system may deliver repeating alarms later than the requested interval.
                alarm_readrssi.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),time, alarm_readrssi_pi);
                break;
            case VALUE_DISCONNECTION:
                if(alarm_unlock_succesorfail==null){
                    alarm_unlock_succesorfail_intentdata=new Intent();
                    alarm_unlock_succesorfail_intentdata.setAction(action);
                    alarm_unlock_succesorfail_pi=PendingIntent.getBroadcast(this, 0, alarm_unlock_succesorfail_intentdata, 0);
                    alarm_unlock_succesorfail=(AlarmManager)getSystemService(ALARM_SERVICE);
                }
                alarm_unlock_succesorfail.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time,alarm_unlock_succesorfail_pi);
                break;
            // Starts a 30-second window whatever action and time were passed, provided the wake
            // lock exists.
            case VALUE_SENSOR:
                if(wakelock!=null)
                    startSensor(30000);
                break;
            default:
                break;
        }
    }

    private void startScan(int num) {
        if(mBluetoothGatt!=null){//开始扫描前把gatt关闭了
            mBluetoothGatt.close();
            mBluetoothGatt=null;
        }
        Log.e("devtag", "start :"+num);
        // Only sets flags and wakes the thread; the actual startLeScan call happens on Thread_.
        scanstate=true;
        thread.notify_Start();//唤醒轮询开扫描的线程
    }

    private void stopScan(int num) {
        Log.d("devtag", "stop :"+num);
        // Also clears pollstate, so Thread_ blocks on its next pass until startScan wakes it; the
        // timeout alarm is cancelled but its manager is kept for reuse.
        scanstate=false;
        pollstate=false;
        cancel_alarm_sanouttime(false);
        if(mBluetoothAdapter!=null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Closes the active window. It re-registers the accelerometer listener to wait for movement,
     * cancels and drops every alarm, and shuts down the connection and the scan.
     */
    private void stopSensor(){
        if(timer!=null){//关掉停止传感器的定时器
            timer.cancel();
            timer=null;
        }
        list_x=null;
        list_y=null;
        list_z=null;
        write_step=0;
        try {
            mHandler.sendEmptyMessage(16);//播放停止音乐
            sensormanager.unregisterListener(this);
            // Movement readings resume here, which is how a new window can start after this one
            // ends.
            sensormanager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            cancel_alarm_firstwrite(true);//关掉第一步写的闹钟
            cancel_alarm_readrssi(true);//关掉读取RSSI的闹钟
            cancel_alarm_sanouttime(true);//蓝牙扫描超时
            cancel_alarm_unlocksuccess(true);
            scanstate=false;
            connectscan=false;
            capacity_opendoor_notification=false;
            destory=false;
            connectstate=false;
            // shutdownConnection sets scanstate back to true, so stopScan must come after it for
            // the scan flags to end up cleared.
            shutdownConnection(-1);
            stopScan(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens or extends an active window of time milliseconds; when the timer fires, message
     * SENSOR_TIMER calls stopSensor. The accelerometer listener is unregistered for the duration.
     */
    private void startSensor(long time){//开启静止传感器
        try {
            sensormanager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Window already open: only the timer is restarted, so repeated calls push the end further
        // out.
        if(destory){
            if(timer!=null){
                timer.cancel();
                timer=null;
            }
            thread_state=true;
            capacity_opendoor_notification=true;
            timer=new Timer();
            Log.e(TAG, "time:"+time);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(SENSOR_TIMER);
                }
            }, time);
        }else{
            // Window closed: a scan is requested and the window is marked open before its end is
            // scheduled. For example, movement after stopSensor arrives here and gives 30 seconds
            // of scanning.
            startScan(-1);
            if(timer!=null){
                timer.cancel();
                timer=null;
            }
            destory=true;

            thread_state=true;
            capacity_opendoor_notification=true;
            timer=new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(SENSOR_TIMER);
                }
            }, time);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tear-down order: alarms first, then flags so that callbacks start no new work, then the
        // connection, the receiver and the scan, and finally the poll thread.
        if(timer!=null){//关掉停止传感器的定时器
            timer.cancel();
            timer=null;
        }
        try {
            cancel_alarm_firstwrite(true);//关掉第一步写的闹钟
            cancel_alarm_readrssi(true);//关掉读取RSSI的闹钟
            cancel_alarm_sanouttime(true);//蓝牙扫描超时
            cancel_alarm_unlocksuccess(true);
            scanstate=false;
            capacity_opendoor_notification=true;
            connectscan=false;
            destory=false;
            connectstate=false;
            // With thread_state false, the interrupt below ends Thread_'s wait and its loop exits.
            thread_state=false;
            shutdownConnection(3);
            try {
                unregisterReceiver(mBroadcastReceiver);
                sensormanager.unregisterListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopScan(0);
            thread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(wakelock!=null&&wakelock.isHeld())
            wakelock.release();
    }

    /**
     * Called from message 10 with the device and reading stored by the scan callback, after
     * connectstate has been set. It either connects on a worker thread or clears connectstate and
     * restarts the scan.
     */
    private void scan_Result(BluetoothDevice device, int scanrssi){//扫描发回来的结果
        if(peripheralName==null){//没找到锁的周边 即没钥匙
            connectstate=false;
            stopScan(-4);
            startScan(-4);
        }else{
            if(device!=null&&peripheralName.equals(device.getName())){
                if(rssivalue==0)
                    rssivalue=-65;
                // Threshold check on negative dBm values: with the default of -65, a reading of
                // -60 connects and a reading of -70 rescans.
                if(scanrssi>=rssivalue&&rssivalue!=0){//扫到有周边
                    // A reading of 0 passes any negative threshold but is not used to connect.
                    if(scanrssi==0){
                        connectstate=false;
                    }else {//连接有周边的地址
                        if(scanstate){
                            connectstate=false;
                            stopScan(3);
                        }
                        // connect runs on a new thread rather than on the handler's thread.
                        new Thread(){
                            public void run() {
                                connect(GeilBTServers_GSENSOR.this, device);//扫描后连接设备
                            };
                        }.start();
                    }
                }else{//RSSI未达到设定值时重新扫描
                    Log.e(TAG, "rssi is zero:"+scanrssi+" ，连接时的rssi:"+rssi+"  设备地址:"+device.getAddress()+" ,设备??:"+device.getName());
                    connectstate=false;
                    // Whatever scanstate was, this sequence ends with startScan(2), which leaves a
                    // scan requested and Thread_ woken.
                    if(scanstate){
                        stopScan(-6);
                    }else{
                        startScan(-5);
                    }
                    if(scanstate)
                        stopScan(4);
                    startScan(2);
                }
            }else{
                // A different device name: the time is noted and the scan starts again.
                connectstate=false;
                endtime=System.currentTimeMillis();
                Log.e(TAG, ""+endtime);
                if(scanstate)
                    stopScan(5);
                startScan(3);
            }
        }
    }

    /**
     * Closes any previous GATT, starts a fresh connection log and connects without auto-connect;
     * results arrive in mGattCallback. An IllegalArgumentException leaves mBluetoothGatt null, and
     * a null GATT sends message 7, which tears down and schedules a rescan.
     */
    public BluetoothGatt connect(Context context, BluetoothDevice device) {
        try{
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt=null;
            }
            filedata="";
            filedata+="??始连??:S"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+" rssi:"+rssi+",";
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }catch(IllegalArgumentException e){
        }
        if(mBluetoothGatt==null){
            mHandler.sendEmptyMessage(7);
        }
        return mBluetoothGatt;
    }

    /**
     * Enables notifications locally and writes the client configuration descriptor. That write
     * completes in onDescriptorWrite, which starts the early write. Does nothing without an
     * adapter or a GATT.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor =  characteristic.getDescriptor(UUID.fromString(GeilConstant.NOTI_UUID2));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void Write(BluetoothGattCharacteristic characteristic){//通用写
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
    /**
     * The result arrives in onCharacteristicRead; the call is skipped without an adapter or a
     * GATT.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Returns null when the lock does not offer the service, and onServicesDiscovered then goes no
     * further.
     */
    private BluetoothGattService getMyBluetoothGattService() {
        return mBluetoothGatt.getService(UUID.fromString(GeilConstant.UUID_GET_MYSERVICE));
    }

    /**
     * Resets per-connection state, including fresh RSSI lists, and disconnects. It sets scanstate
     * but does not wake Thread_; a scan follows only through startScan or the reconnect alarm.
     */
    private void shutdownConnection(int num) {
        write_step=0;
        cancel_alarm_firstwrite(false);
        list=null;
        last=null;
        list=new ArrayList<Integer>();
        last=new ArrayList<Integer>();
        connectstate=false;
        capacity_opendoor_notification=true;
        connectscan=false;
        scanstate=true;
        if (mBluetoothGatt == null) {
            Log.e(TAG, "gatt is null................................");
            return;
        }
        // disconnect comes before close, with a short pause between them; on both paths
        // mBluetoothGatt ends up null.
        mBluetoothGatt.disconnect();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBluetoothGatt.close();
        mBluetoothGatt=null;
    }

    /**
     * Fetches the manager and adapter once and returns false only when one of them is missing. The
     * off-state teardown below runs only on the call that first fetches the adapter.
     */
    public boolean initialize(Context context) {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                return false;
            }
            if(!mBluetoothAdapter.isEnabled()){//蓝牙未开启时与蓝牙关闭时的处理一样
                // Same teardown as the Bluetooth-off broadcast; the STATE_ON broadcast later
                // starts a window again.
                stopSensor();
                sensormanager.unregisterListener(this);
                if(wakelock!=null&&wakelock.isHeld())
                    wakelock.release();
            }
        }
        return true;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Statuses 129 and 133 are handled before the new state, and handling them may already
            // have torn the connection down.
            errorstatus(status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                blecode_flag=null;
                Log.i(TAG, "Connected to GATT.");
                // VALUE_UNLOCK*20 requests a 20 ms interval for the repeating RSSI alarm; each
                // firing calls readRssi, whose result reaches message 5.
                init(CONNECTION_READRSSI_ACTION, VALUE_UNLOCK*20,VALUE_CONNECTION_READRSSI);//开个闹钟读取RSSI
                connectstate=true;
                if(mBluetoothGatt!=null)
                    mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectstate=false;
                scanstate=true;
                connectscan=false;
                Log.i(TAG, "Gatt Disconnected  "+destory);
                // Inside the window a disconnect leads through message 7 to a rescan; outside it,
                // message 8 only cleans up.
                if(destory){//没切出
                    mHandler.sendEmptyMessage(7);
                }else{//切出程序
                    mHandler.sendEmptyMessage(8);
                    Log.v(TAG, "service is stop!");
                }
            }
        };

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            errorstatus(status);
            // A failed read stores 0 and posts nothing, so only successful readings reach the RSSI
            // filter.
            if(status==BluetoothGatt.GATT_SUCCESS){
                GeilBTServers_GSENSOR.this.rssi=rssi;
                mHandler.sendEmptyMessage(5);
            }else{
                GeilBTServers_GSENSOR.this.rssi=0;
            }
        }

        @Override  //蓝牙服务被发现
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            errorstatus(status);
            if(status ==BluetoothGatt.GATT_SUCCESS){
                Log.i(TAG, "Discovered GATT services.");
                if(!"".equals(filedata))
                    filedata+="服务发现成功,准备??启???知:J"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",";
                // Notifications are enabled before any write; the chain continues in
                // onDescriptorWrite.
                mGattServer =  getMyBluetoothGattService();
                if(mGattServer!=null){
                    if(mGattServer.getCharacteristics()==null)
                        return;
                    setCharacteristicNotification(mGattServer.getCharacteristic(UUID.fromString(GeilConstant.NOTI_UUID)), true);//通知
                }

            }
        };

        @Override  //send写入
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
            errorstatus(status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Early write done: Q1 is read and a 15-second alarm is armed
                // (VALUE_UNLOCK*15000). If the alarm fires before the 0x14 notification cancels
                // it, message 8 shuts the connection down.
                if(write_step==1){
                    if(mGattServer!=null){
                        if(!"".equals(filedata))
                            filedata+="早期写完??,??锁第??步写:F"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",";
                        mQ1BluetoothGattCharacteristic =  mGattServer.getCharacteristic(UUID.fromString(GeilConstant.Query1_Control_UUID));//Q1
                        if(mQ1BluetoothGattCharacteristic!=null){
                            readCharacteristic(mQ1BluetoothGattCharacteristic);//写之前先读Q1数据
                            System.out.println("自动??锁第??步写之前读以下数??:1");
                            init(UNLOCK_ACTION,VALUE_UNLOCK*15000,VALUE_UNLOCK);//超时时间
                            if(!"".equals(filedata))
                                filedata+="超时????:W"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",";
                        }
                    }
                }else if(write_step==2){
                    System.out.println("??锁成??");
                }else if(write_step==3){
                }else if(write_step==4){
                    // First unlock frame acknowledged. If the success notification has already
                    // arrived, the second step goes ahead now; otherwise onCharacteristicChanged
                    // starts it when the notification comes.
                    write_step=5;
                    System.out.println("自动??锁第??步写完成3..."+blecode_flag);
                    if(blecode_flag!=null&&!"".equals(blecode_flag)){
                        // blecode_flag is only ever stored as "0x14", which this test accepts.
                        if("0x14".endsWith(blecode_flag)){
                            blecode_flag=null;
                            waitnofi=true;
                            mHandler.sendEmptyMessage(22);
                        }
                    }
                    if(!"".equals(filedata))
                        filedata+="??锁第??步写完成:G"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",";
                }
            } else {
                System.out.println("onCharacteristicWrited write false.");
            }
        };

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
            errorstatus(status);
            if(status==BluetoothGatt.GATT_SUCCESS){
                if(!"".equals(filedata))
                    filedata+="通知??启成??,??始早期写:Z"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",";
                // Descriptor written, so notifications are on and the early write can go.
                if(mGattServer!=null){
                    mWriteBluetoothGattCharacteristic =  mGattServer.getCharacteristic(UUID.fromString(GeilConstant.WRITE_UUID));
                    if(mGeilAuthentionPassword!=null&&mGeilDatabaseBean!=null)
                        earlywritebyte=mGeilAuthentionPassword.WriteFirst(mGeilDatabaseBean);
                    else
                        Log.e(TAG, "mGeilAuthentionPassword:"+mGeilAuthentionPassword+" ,mGeilDatabaseBean:"+mGeilDatabaseBean);
                    if(earlywritebyte!=null){
                        int keyid=mGeilDatabaseBean.getKeyid();
                        String Personalkey= mGeilDatabaseBean.getPersonalkey();
                        // AES-CCM with a fresh 13-byte random nonce, associated data made of the
                        // key id's low byte and 0x27, and the personal key's string bytes as the
                        // key. For example, key id 300 gives 44 as the first AAD byte.
                        byte[] encryptnonce=GeilPublicMethod.randomNonce(13);
                        byte[] aad=new byte[2];
                        aad[0]=(byte)keyid;
                        aad[1]=0x27;
                        byte[] earlywritebyte_post = aesccmdecrypt.encryptFinish(earlywritebyte, encryptnonce, aad, Personalkey.getBytes());//加密
                        mWriteBluetoothGattCharacteristic.setValue(earlywritebyte_post);//写数据
                        // write_step must be 1 before the write completes, so that
                        // onCharacteristicWrite reads Q1 next.
                        write_step=1;
                        Write(mWriteBluetoothGattCharacteristic);
                    }
                }
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
            if(status ==BluetoothGatt.GATT_SUCCESS){
                errorstatus(status);
                // Only Q1 reads are handled; a plaintext shorter than 14 bytes drops the read.
                if(UUID.fromString(GeilConstant.Query1_Control_UUID).equals(characteristic.getUuid())){
                    byte[] data=characteristic.getValue();
                    if(data==null)
                        return;
                    byte[] readdata=aesccmdecrypt.decryptFinish(data, mGeilDatabaseBean.getPersonalkey().getBytes());
                    if(readdata==null||readdata.length<14)
                        return;


                    byte[] service_time=new byte[4];
                    System.arraycopy(readdata, 10, service_time, 0, 4);

                    if(mWriteBluetoothGattCharacteristic!=null){
                        // 14-byte unlock frame. Byte 0 is the constant 0x81, bytes 1-2 and 3-6 are
                        // copied from plaintext bytes 2-3 and 4-7, and bytes 7-8 are the first two
                        // bytes of the lock data string. Byte 9 is the key id's low byte, byte 10
                        // the constant 0x2, bytes 11-12 the first two bytes of the personal data
                        // string, and byte 13 the step byte. Both strings must encode to at least
                        // two bytes or arraycopy throws.
                        byte[] unlock_data=new byte[14];
                        unlock_data[0]=(byte)0x81;//flag

                        System.arraycopy(readdata, 2, unlock_data, 1, 2);
                        System.arraycopy(readdata, 4, unlock_data, 3, 4);//unlock_timestamp
                        System.arraycopy(mGeilDatabaseBean.getLockdata().getBytes(), 0, unlock_data, 7, 2);//lockdata
                        unlock_data[9]=(byte)mGeilDatabaseBean.getKeyid();//keyid
                        unlock_data[10]=0x2;//connection
                        System.arraycopy(mGeilDatabaseBean.getPersonaldata().getBytes(), 0, unlock_data, 11, 2);//PERSONALDATA

                        // Step byte: 0x3 for the first frame, after which write_step becomes 4,
                        // and 0x4 for the second frame started by message 6; any other step leaves
                        // it 0.
                        if(write_step==1){
                            unlock_data[13]=0x3;
                            System.out.println("第一步写的数??:"+unlock_data.length);
                            for(int i=0;i<unlock_data.length;i++){
                                System.out.print(String.format("0x%02x", unlock_data[i])+" ");
                            }
                            System.out.println("自动??锁第??步写2...");
                            write_step=4;
                        }else if(write_step==2){
                            unlock_data[13]=0x4;
                        }
                        // Encrypted like the early write, but with 0x25 as the second AAD byte.
                        byte[] encryptnonce=GeilPublicMethod.randomNonce(13);
                        byte []aad=new byte[2];
                        aad[0]=(byte)mGeilDatabaseBean.getKeyid();
                        aad[1]=0x25;
                        byte[] unlock_data_post = aesccmdecrypt.encryptFinish(unlock_data,encryptnonce,aad,mGeilDatabaseBean.getPersonalkey().getBytes());//加密的一串
                        mWriteBluetoothGattCharacteristic.setValue(unlock_data_post);
                        Write(mWriteBluetoothGattCharacteristic);
                    }
                }
            }
        };

        @Override //notify
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
            if(UUID.fromString(GeilConstant.NOTI_UUID).equals(characteristic.getUuid())){
                byte[] data=characteristic.getValue();
                if(data==null||data.length<1)
                    return;
                // %02x formats a byte as its unsigned value, so a first byte of (byte)0x85 gives
                // "0x85", and codes are compared as lowercase strings.
                String BTL_CODE=String.format("0x%02x", data[0]);
                connectstate=true;
                Log.e(TAG, "通知错误??:"+BTL_CODE+" ,write_step:"+write_step);
                // 0x11 leads to the success path (message 0) only during the second step; at other
                // steps it just clears connectstate.
                if(BTL_CODE.equals("0x11")){
                    connectstate=false;
                    if(write_step==2){
                        mHandler.sendEmptyMessage(0);
                    }

                }else if("0x81".equals(BTL_CODE)){
                    // For 0x81, 0x85 and 0x86 the connection is closed here and mHandler shows the
                    // matching toast; 0x86 also restarts the scan.
                    shutdownConnection(0);
                    connectstate=false;
                    mHandler.sendEmptyMessage(1);
                }else if("0x85".equals(BTL_CODE)){
                    shutdownConnection(1);
                    connectstate=false;
                    mHandler.sendEmptyMessage(2);
                }else if("0x86".equals(BTL_CODE)){
                    shutdownConnection(2);
                    connectstate=false;
                    mHandler.sendEmptyMessage(3);
                }else if("0x14".equals(BTL_CODE)){//成功
                    // 0x14 cancels the 15-second unlock alarm. If the first write is already
                    // acknowledged (step 5), the second step is triggered; before that point the
                    // code is kept in blecode_flag for onCharacteristicWrite.
                    starttime=System.currentTimeMillis();
                    capacity_opendoor_notification=false;
                    cancel_alarm_firstwrite(false);//关掉第一步写的闹钟
                    if(write_step==5){
                        waitnofi=true;
                        mHandler.sendEmptyMessage(22);
                    }else{
                        System.out.println("第一步写完前收到通知。?????????");
                        blecode_flag=BTL_CODE;
                    }
                    if(!"".equals(filedata))
                        filedata+="收到通知，准备开??:D"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",";
                    if(capacity_opendoor_notification){
                    }
                }else if("0x15".equals(BTL_CODE)){
                    // 0x15 goes straight to teardown and rescan.
                    mHandler.sendEmptyMessage(7);
                }
            }
        };
    };

    /**
     * Created while the service is constructed, so it runs on the main thread; GATT, scan, sensor
     * and timer callbacks post here to move their work onto it.
     */
    private Handler mHandler=new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Cases 20, 9 and 16 each play a short sound, case 9 after requesting teardown and
                // rescan; the completion listener releases the player.
                case 20:
                    try {
                        mMediaPlayer = MediaPlayer.create(GeilBTServers_GSENSOR.this, R.raw.beep);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    }
                    mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    break;
                // Unlock finished: the connection log is closed out into its file, then the
                // connection is torn down and the next scan scheduled, the open sound plays and a
                // toast is shown.
                case 0:
                    if(!"".equals(filedata))
                        filedata+="??锁成??:O"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+";\r\n";
                    writeSDCARD(filedata,false);//写日志
                    filedata="";//清空日志内容
                    try {
                        connectscan=false;
                        mHandler.sendEmptyMessage(7);
                        mMediaPlayer = MediaPlayer.create(GeilBTServers_GSENSOR.this, R.raw.opendoor);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (Exception e) {
                    }
                    if(mMediaPlayer!=null)
                    mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    Toast.makeText(GeilBTServers_GSENSOR.this, "??锁成??", Toast.LENGTH_SHORT).show();
                    break;
                case 1://value为81
                    Toast.makeText(GeilBTServers_GSENSOR.this, "钥匙已经被删除或者连接到错误的服务器", Toast.LENGTH_LONG).show();
                    break;
                case 2://value为85
                    Toast.makeText(GeilBTServers_GSENSOR.this, "钥匙状???被禁止????,请到钥匙管理设置", Toast.LENGTH_LONG).show();
                    break;
                case 3://value为86
                    Toast.makeText(GeilBTServers_GSENSOR.this, "钥匙已经被删??,请重新配??", Toast.LENGTH_LONG).show();
                    stopScan(-2);
                    startScan(-2);
                    break;
                case 4:
                    shutdownConnection(4);
                    Toast.makeText(GeilBTServers_GSENSOR.this, "连接超时，请??查门锁是否正常工??", Toast.LENGTH_SHORT).show();
                    break;
                // RSSI filter, taking one reading per message. The first 30 readings are stored
                // raw. After that, arithmeticBTRSSI produces the weighted list until it holds 15
                // entries, while maxnum and mixnum track the highest and lowest newest entry. From
                // then on, openDoorRSSI decides from the weighted list, the threshold, the maximum
                // and the minimum.
                case 5:
                    if(list==null){
                        list=new ArrayList<Integer>();
                    }
                    if(last==null){
                        last=new ArrayList<Integer>();
                    }
                    if(testlist==null){
                        testlist=new ArrayList<Integer>();
                    }
                    testlist.add(rssi);
                    if(list!=null&&list.size()<30){//数组够存
                        list.add(rssi);
                    }else{//数组不够存
                        if(last!=null&&last.size()<15){//加权重的数据还不够
                            last=GeilPublicMethod.arithmeticBTRSSI(list, rssi, 0, last);
                            // Both being zero means nothing is tracked yet, so the first weighted
                            // value seeds both the maximum and the minimum.
                            if(maxnum==0&&mixnum==0){
                                maxnum=last.get(last.size()-1);//把算过权重的最后一个赋值给最大值
                                mixnum=last.get(last.size()-1);//同上
                            }else{
                                if(maxnum<last.get(last.size()-1))
                                    maxnum=last.get(last.size()-1);
                                if(mixnum>last.get(last.size()-1))
                                    mixnum=last.get(last.size()-1);
                            }
                        }else{
                            if(rssivalue==0)
                                rssivalue=-65;
                            // Pass: message 22 stops RSSI polling and continues only if the
                            // success notification set waitnofi. Fail: polling stops and the
                            // connection is torn down for a rescan.
                            if(GeilPublicMethod.openDoorRSSI(last, rssivalue,maxnum,mixnum)){
                                mHandler.sendEmptyMessage(22);
                            }else{
                                waitnofi=false;
                                cancel_alarm_readrssi(false);
                                mHandler.sendEmptyMessage(7);
                            }
                        }
                    }
                    break;
                // Teardown without scheduling a rescan; reached from the unlock timeout, a missing
                // GATT at an RSSI poll, and disconnects outside the window.
                case 8:
                    shutdownConnection(6);
                    break;
                // Teardown plus reconnect. shutdownConnection clears connectscan, so inside the
                // window the DISCONNECTION_ACTION alarm is set 100 ms ahead, replacing any pending
                // one; its broadcast calls startScan if nothing is connected by then.
                case 7:
                    shutdownConnection(5);
                    if(destory&&!connectscan){
                        connectscan=true;
                        cancel_alarm_unlocksuccess(false);
                        init(DISCONNECTION_ACTION,100,VALUE_DISCONNECTION);
                    }
                    break;
                case 100://扫描超时
                    stopScan(6);
                    startScan(4);
                    break;
                // Second unlock step: stop scanning, consume waitnofi, mark step 2 and read Q1
                // again; onCharacteristicRead then writes the frame with step byte 0x4.
                case 6:
                    stopScan(1);
                    waitnofi=false;
                    if(mGattServer!=null&&mQ1BluetoothGattCharacteristic!=null){
                        write_step=2;
                        readCharacteristic(mQ1BluetoothGattCharacteristic);
                    }
                    break;
                case 9:
                    try {
                        mHandler.sendEmptyMessage(7);
                        mMediaPlayer = MediaPlayer.create(GeilBTServers_GSENSOR.this, R.raw.test);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    break;
                case 10://扫描发回讯息
                    cancel_alarm_sanouttime(false);
                    if(mBluetoothAdapter!=null)
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    // connectstate acts as a latch, so only the first of several queued results
                    // reaches scan_Result.
                    if(!connectstate){
                        connectstate=true;
                        scan_Result(device,rssi);
                    }
                    break;
                case 16:
                    try {
                        mMediaPlayer = MediaPlayer.create(GeilBTServers_GSENSOR.this, R.raw.beep);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    }
                    mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    break;
                // Movement: samples are cleared and the window is opened or extended.
                case SENSOR_IS_MOVEMENT:
                    list_x=null;
                    list_y=null;
                    list_z=null;
                    listdouble=null;
                    list_y=new ArrayList<Float>();
                    list_x=new ArrayList<Float>();
                    list_z=new ArrayList<Float>();
                    if(destory){
                    }
                    startSensor(30000);
                    break;
                // No movement: only the samples are cleared, so the next 20 start fresh.
                case SENSOR_NOT_MOVEMENT:
                    list_x=null;
                    list_y=null;
                    list_z=null;
                    listdouble=null;
                    list_y=new ArrayList<Float>();
                    list_x=new ArrayList<Float>();
                    list_z=new ArrayList<Float>();
                    break;
                // The window timer has expired.
                case SENSOR_TIMER:
                    stopSensor();
                    break;
                case 17:
                    Toast mToast=Toast.makeText(GeilBTServers_GSENSOR.this, R.string.gatt_error_about_noti, Toast.LENGTH_LONG);
                    mToast.show();
                    break;
                case 18:
                    Toast mToast1=Toast.makeText(GeilBTServers_GSENSOR.this, R.string.gatt_error_about_noti_other, Toast.LENGTH_LONG);
                    mToast1.show();
                    break;
                // Logs the battery level to the battery file only when it differs from the stored
                // value, then stores the new value.
                case 21:
                    int level_util=utilapp.getBattery();
                    if((level-level_util)!=0){
                        utilapp.setBattery(level);
                        writeSDCARD("B:"+level+",T:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()))+"\r\n", true);
                    }else{
                        System.out.println("当前获取的电量???:"+level+"  本地保存的电量???:"+utilapp.getBattery());
                    }
                    break;
                // Ends RSSI polling; goes on to message 6 only once the success notification has
                // set waitnofi.
                case 22:
                    cancel_alarm_readrssi(false);
                    if(waitnofi){
                        Log.e("devtag123456", "rssi计算完成...了么??");
                        mHandler.sendEmptyMessage(6);
                    }else{
                        Log.e("devtag123456", "rssi计算完成...");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Acts only while the window is open and no connection is in progress. Each such callback
     * clears scanstate and pollstate so Thread_ will block, and a name match hands the device and
     * its reading to message 10.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(destory&&!connectstate){
                scanstate=false;
                pollstate=false;
                if (device !=null && peripheralName!=null && peripheralName.equals(device.getName())) {
                    GeilBTServers_GSENSOR.this.device=device;
                    GeilBTServers_GSENSOR.this.scanrssi=rssi;
                    GeilBTServers_GSENSOR.this.rssi=rssi;
                    mHandler.sendEmptyMessage(10);
                }
            }
        }
    };

    /**
     * Handles Bluetooth state, the four alarm actions, and screen and battery broadcasts on the
     * main thread.
     */
    private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){
                String action=intent.getAction();
                if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                    if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                        // Reads the adapter's current state rather than the intent extra.
                        switch (mBluetoothAdapter.getState()) {
                            case BluetoothAdapter.STATE_OFF:
                                if(!mBluetoothAdapter.isEnabled()){
                                    stopSensor();
                                    sensormanager.unregisterListener(GeilBTServers_GSENSOR.this);
                                    if(wakelock!=null&&wakelock.isHeld())
                                        wakelock.release();
                                }
                                break;
                            case BluetoothAdapter.STATE_ON:
                                // Bluetooth back on: movement readings resume, the wake lock is
                                // held and a window starts; startSensor then unregisters the
                                // listener for the window's duration.
                                sensormanager.unregisterListener(GeilBTServers_GSENSOR.this);
                                sensormanager.registerListener(GeilBTServers_GSENSOR.this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                                wakelock.acquire();
                                startSensor(30000);
                                break;
                            default:
                                break;
                        }
                    }
                }else if(UNLOCK_ACTION.equals(action)){
                    // Unlock alarm expired: teardown without a rescan.
                    mHandler.sendEmptyMessage(8);
                }else if(BLESCAN_OUTTIME_ACTION.equals(action)){
                    mHandler.sendEmptyMessage(100);
                }else if(CONNECTION_READRSSI_ACTION.equals(action)){
                    // Each repeat polls RSSI; without a GATT, polling stops and the connection is
                    // cleaned up.
                    if(mBluetoothGatt!=null)
                        readRssi();
                    else{
                        cancel_alarm_readrssi(false);
                        mHandler.sendEmptyMessage(8);
                    }
                }else if(DISCONNECTION_ACTION.equals(action)){
                    // Reconnect alarm: a scan starts only if nothing has connected in the
                    // meantime.
                    if(!connectstate)
                        startScan(1);
                }else if(Intent.ACTION_SCREEN_OFF.equals(action)){
                    // Screen off: the CPU is held and the accelerometer is re-registered so that
                    // movement can still open a window.
                    wakelock.acquire();
                    sensormanager.unregisterListener(GeilBTServers_GSENSOR.this);
                    sensormanager.registerListener(GeilBTServers_GSENSOR.this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }else if(Intent.ACTION_SCREEN_ON.equals(action)){
                    if(wakelock!=null&&wakelock.isHeld())
                        wakelock.release();
                }else if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                    // Defaults to 0 and 100 when the extras are missing; only level goes into the
                    // log.
                    level = intent.getIntExtra("level", 0);
                    total = intent.getIntExtra("scale", 100);
                    Log.e("devtag520", "电量变化:"+level);
                    mHandler.sendEmptyMessage(21);
                }
            }
        }
    };

    //GATT错误码处理:129和133时断开连接
    private void errorstatus(int statu){
        // Statuses 129 and 133 both close the connection and, inside the window, lead through
        // message 7 to a rescan. 129 also beeps, and 133 closes the connection log entry. Other
        // statuses are ignored here.
        if(statu==129){
            mHandler.sendEmptyMessage(17);
            mHandler.sendEmptyMessage(16);
            if(mBluetoothAdapter!=null){
                shutdownConnection(129);
                if(mBluetoothGatt==null)
                    if(destory)
                        mHandler.sendEmptyMessage(7);
            }
        }else if(statu==133){
            if(!"".equals(filedata))
                filedata+="????:A"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+";\r\n";
            mHandler.sendEmptyMessage(18);
            if(mBluetoothAdapter!=null){
                shutdownConnection(133);
                if(mBluetoothGatt==null)
                    if(destory){
                        mHandler.sendEmptyMessage(7);
                    }
            }
        }
    }

    /**
     * Covers every action that mBroadcastReceiver tests.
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
     * Plays a raw resource once and releases the player on completion, the same pattern as the
     * sound cases in mHandler.
     */
    private void startMusic(int id){
        try {
            mMediaPlayer = MediaPlayer.create(GeilBTServers_GSENSOR.this, id);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        }
        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
    }

    private void cancel_alarm_sanouttime(boolean flag){//取消超时闹钟
        if(alarm_scan_outtime!=null)
            alarm_scan_outtime.cancel(alarm_scan_outtime_pi);
        // flag true also drops the manager, so init rebuilds the intent on next use; false keeps
        // it for rescheduling.
        if(flag)
            alarm_scan_outtime=null;
    }

    /**
     * Cancels the pending reconnect alarm.
     */
    private void cancel_alarm_unlocksuccess(boolean flag){
        if(alarm_unlock_succesorfail!=null)
            alarm_unlock_succesorfail.cancel(alarm_unlock_succesorfail_pi);
        if(flag)
            alarm_unlock_succesorfail=null;
    }

    private void cancel_alarm_readrssi(boolean flag){//关掉读取RSSI的闹钟
        if(alarm_readrssi!=null)
            alarm_readrssi.cancel(alarm_readrssi_pi);
        if(flag)
            alarm_readrssi=null;
    }

    private void cancel_alarm_firstwrite(boolean flag){//关掉第一步写的闹钟

        if(alarm_unlockfirstwrite!=null)
            alarm_unlockfirstwrite.cancel(alarm_unlockfirstwrite_pi);
        if(flag)
            alarm_unlockfirstwrite=null;
    }

    /**
     * Reads the field once, so a concurrent shutdownConnection cannot null it between the check
     * and the call; the result arrives in onReadRemoteRssi.
     */
    private void readRssi(){
        BluetoothGatt gatt=mBluetoothGatt;
        if(gatt!=null)
            gatt.readRemoteRssi();
    }

    /**
     * Scan loop: each pass either waits for notify_Start or starts one LE scan with a 5-second
     * timeout alarm. Its stopScan call clears pollstate, so one wake-up gives one scan, and the
     * next scan needs another startScan.
     */
    private class Thread_ extends Thread{
        public void run() {
            while (thread_state) {
                if(!pollstate)
                    try {
                        // pollstate is checked again under the lock, so a notify_Start that lands
                        // between the first check and wait is not lost.
                        synchronized (this) {
                            if(!pollstate)
                                wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                if(scanstate){
                    // Stops any earlier scan before starting a new one and resets the timeout; if
                    // no match arrives within 5 seconds, message 100 restarts the scan.
                    stopScan(-5);
                    init(BLESCAN_OUTTIME_ACTION,5*1000, VALUE_BLESCAN_OUTTIME);//扫描超时闹钟
                    if(mBluetoothAdapter!=null)
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        };
        /**
         * Called from startScan; holding the same monitor as run pairs the flag change with the
         * wait.
         */
        public void notify_Start(){
            synchronized (this) {
                pollstate=true;
                notify();
            }
        }
    }

    /**
     * Collects magnitudes sqrt(x²+y²+z²). Once 20 are held, each new event only runs the test on
     * those 20 and posts a verdict, and the handler's reset of listdouble lets collection start
     * again.
     */
    @Override
    public void onSensorChanged(SensorEvent e) {
        x=e.values[0];
        y=e.values[1];
        z=e.values[2];
        if(listdouble==null)
            listdouble=new ArrayList<Float>();
        if(listdouble.size()>=100){
            listdouble.removeAll(listdouble);
            listdouble=null;
        }
        if(listdouble!=null&&listdouble.size()>=20){
            if(sensorStateTest()){//是移动
                System.out.println("。??????????????????");
                mHandler.sendEmptyMessage(SENSOR_IS_MOVEMENT);
            }else
                mHandler.sendEmptyMessage(SENSOR_NOT_MOVEMENT);
        }else{
            listdouble.add((float)Math.sqrt((x*x+y*y+z*z)));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Counts adjacent magnitude changes larger than 0.1 and treats more than 60 percent as
     * movement. With 20 samples there are 19 pairs: 13 changes give 13*100/20 = 65, which is
     * movement, while 12 give 60, which is not.
     */
    private boolean sensorStateTest(){//是否移动
        boolean sensorstate=false;
        int num=0;
        for(int i=0;i<listdouble.size()-1;i++){
            if(listdouble.get(i)-listdouble.get(i+1)>0.1||listdouble.get(i)-listdouble.get(i+1)<-0.1)
                num++;
        }
        Log.e("devtag123456", "是否移动: num:"+num);
        if(num*100/listdouble.size()>60)
            sensorstate=true;
        return sensorstate;
    }

    /**
     * Per-axis test: with at least 20 x samples, getNum counts steps that change an axis by more
     * than 0.1. More than three fifths of the sample count (12 for 20) means movement and resets
     * the lists.
     */
    private boolean SensorState(){//是否移动,状态1
        boolean sensorstate=false;
        int num=0,numy=0,numz=0;
        if(list_x==null)
            list_x=new ArrayList<Float>();
        if(list_y==null)
            list_y=new ArrayList<Float>();
        if(list_z==null)
            list_z=new ArrayList<Float>();
        if(list_x.size()>=20){
            num=getNum(list_x, list_z, list_z);
            if(num>list_x.size()*3/5){
                list_x=null;
                list_y=null;
                list_z=null;
                list_y=new ArrayList<Float>();
                list_x=new ArrayList<Float>();
                list_z=new ArrayList<Float>();
                sensorstate=true;//移动
            }
            Log.e("first", "x:"+num+"  y:"+numy+" "+"z:"+numz+"  list x:"+list_x.size()+"  list y:"+list_y.size()+" list z:"+list_z.size());
        }
        return sensorstate;
    }

    /**
     * Counts each index at most once, because the else-if chain stops at the first axis whose step
     * exceeds 0.1; the other lists need at least listx.size() entries.
     */
    private int getNum(List<Float> listx,List<Float> listy,List<Float> listz){
        int num=0;
        for(int i=0;i<listx.size()-1;i++){
            if(listx.get(i+1)-listx.get(i)>0.1||listx.get(i+1)-listx.get(i)<-0.1)
                num++;
            else if(listy.get(i+1)-listy.get(i)>0.1||listy.get(i+1)-listy.get(i)<-0.1)
                num++;
            else if(listz.get(i+1)-listz.get(i)>0.1||listz.get(i+1)-listz.get(i)<-0.1)
                num++;
        }
        return num;
    }

    private void writeSDCARD(String data,boolean is){//true为电量日志,false为其他日志
        if (data == null) {
            System.out.println("data is null");
            return;
        }
        String state = Environment.getExternalStorageState();
        // 判断SDcard是否存在并且是可以读写的
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Logs go under geillock on external storage; mkdir creates only that last folder.
            File folder = new File(Environment.getExternalStorageDirectory(), "/geillock/");
            if(!folder.exists())
                folder.mkdir();
            File file=null;
            // filename and testfilaname start with a slash, so plain concatenation forms the path.
            if(is){
                file = new File(folder.getPath()+filename);
            }else{
                file = new File(folder.getPath()+testfilaname);
            }
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opened in append mode and closed on every call, so entries build up across calls
                // and service runs that share a start time.
                FileOutputStream fos = new FileOutputStream(file,true);
                try {
                    fos.write(data.getBytes());
                    fos.flush();
                } finally {
                    fos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("SDCARD IS can't use");
        }
    }

}
