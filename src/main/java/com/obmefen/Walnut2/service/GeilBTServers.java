/*
 * Runs a background Android service that uses phone movement to open windows of repeated Bluetooth
 * LE scans for one stored peripheral name, then connects, authenticates and sends an encrypted
 * unlock sequence when the measured signal strength allows it. Motion sensor events, alarm
 * broadcasts, GATT callbacks and the scan thread hand most decisions to one main-thread Handler,
 * which acts as a state machine keyed by message codes. Shared flags such as destory, scanstate,
 * connectstate, write_step and waitnofi_int carry state between these paths, so each step relies
 * on an earlier callback having set them. Timers and alarms drive scan restarts, RSSI polling,
 * write timeouts and sensor windows.
 */
package com.obmefen.Walnut2.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.WelcomeActivity;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;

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
 * Implements SensorEventListener itself, so register and unregister calls pass this and readings
 * arrive in onSensorChanged.
 */
public class GeilBTServers extends Service implements SensorEventListener {

    /**
     * 获取蓝牙管理器
     **/
    private BluetoothManager mBluetoothManager;

    /**
     * 获取蓝牙适配器
     **/
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * 获取蓝牙中心设备通讯器
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * 获取自定义的远端服务
     **/
    private BluetoothGattService mGattServer;
    /**
     * 获取第一步往要写的数据
     **/
    private byte[] earlywritebyte;
    /**
     * 鉴权的相关工具类
     */
    private GeilAuthentionPassword mGeilAuthentionPassword;
    /**
     * 获取的状态特质数据,用户获取中心设备特质状态来判定是否可以开锁或者其他信息
     **/
    private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;
    /**
     * 获取要写的特征数据,用户写中心设备特质信息
     **/
    private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;
    /**
     * 要连接的外设名称
     */
    private String peripheralName;
    /**
     * 获取数据库中存储的ble参数信息
     **/
    private KSDatabaseBean mGeilDatabaseBean = null, passworddatabase = null;
    private GeilDatabaseOperate database = null;
    private final String TAG = "GeilBTServers";
    /**
     * 用于开锁过程标识每个步骤,及分别处理步骤完成后的的资源
     **/
    private int write_step = 0;
    /**
     * 要使用的加密解密工具类
     **/
    private AESCCMEncryptDecrypt aesccmdecrypt = null;
    /**
     * Holds only the most recently created player. Each sound message creates a fresh one, and its
     * completion listener resets and releases it, so afterwards the field can point to a released
     * player.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * 用于记录rssi的信号值
     **/
    private List<Integer> list = null, last = null;
    /**
     * One-shot sensor window timer. startSensor and stopSensor cancel the previous one before
     * replacing it, and when it fires it posts SENSOR_TIMER to the handler instead of acting on
     * the timer thread.
     */
    private Timer timer = null;
    /**
     * 获取连接服务设备的状态信息
     */
    private boolean connectstate, connectscan = false;
    /**
     * 信号强度,用于扫描信号强度和用于连接上对应设备之后的信号强度
     **/
    private int rssi = 0, scanrssi = 0;
    /**
     * 开锁信号强度的参数值
     */
    private int rssivalue = 0;
    /**
     * 记录时间
     **/
    private long starttime = 0l, endtime = 0l;
    /**
     * 获取要连接的蓝牙设备
     **/
    private BluetoothDevice device = null;
    /**
     * 获取扫描的状态
     */
    private boolean scanstate = false, scancall_flag = false, destory = true, capacity_opendoor_notification = true,
            thread_state = true, pollstate = true;
    /**
     * 设置定时器
     */
    private AlarmManager alarm_readrssi = null, alarm_scan_outtime = null, alarm_unlockfirstwrite = null,
            alarm_unlock_succesorfail = null;
    /**
     * Each alarm kind gets its own broadcast PendingIntent built with request code 0. The intents
     * stay distinct only because each carries a different action string, and
     * makeGattUpdateIntentFilter lists every one of those actions.
     */
    private Intent alarm_readrssi_intentdata = null, alarm_scan_outtime_intentdata = null,
            alarm_unlockfirstwrite_intentdata = null, alarm_unlock_succesorfail_intentdata = null;
    private PendingIntent alarm_readrssi_pi = null, alarm_scan_outtime_pi = null,
            alarm_unlockfirstwrite_pi = null, alarm_unlock_succesorfail_pi = null;

    /* 配置的广播对应的标识需要保持一致 */
    private String UNLOCK_ACTION = "unlock.first.action",
            DISCONNECTION_ACTION = "disconnection.action", CONNECTION_READRSSI_ACTION = "connection.readrssi.action",
            BLESCAN_OUTTIME_ACTION = "blescan.outtime.action";

    /**
     * 定时器种类的标识
     */
    private final int VALUE_BLESCAN_OUTTIME = 0;
    /**
     * Selectors for init. VALUE_UNLOCK arms the 5-second guard after the early write; its
     * broadcast becomes message 8, which drops the connection.
     */
    private final int VALUE_UNLOCK = 1;
    private final int VALUE_CONNECTION_READRSSI = 2;
    /**
     * Arms the reconnect alarm, whose broadcast restarts scanning only if no connection has been
     * claimed in the meantime.
     */
    private final int VALUE_DISCONNECTION = 3;
    /**
     * Opens a 60-second sensor window through startSensor instead of arming an alarm.
     */
    private final int VALUE_SENSOR = 4;

    /**
     * Gsensor相关的消息
     */
    private final int SENSOR_IS_MOVEMENT = -10;
    /**
     * These negative values stay distinct from every other case in the handler switch, which
     * otherwise uses positive codes for BLE, sound and toast messages.
     */
    private final int SENSOR_NOT_MOVEMENT = -11;
    private final int SENSOR_TIMER = -12;

    /**
     * 用于记录Gsensor的信息
     */
    private SensorManager sensormanager = null;
    private Sensor sensor = null;
    private PowerManager.WakeLock wakelock = null;
    private PowerManager powermanager = null;
    private List<Float> list_x = null, list_y = null, list_z = null, listtest = null;
    private float x = 0.0F, y = 0.0F, z = 0.0F;
    /**
     * Scan worker whose loop startScan wakes through notify_Start.
     */
    private Thread_ thread = null;
    private List<Thread> list_thread = new ArrayList<Thread>();
    /**
     * Window of acceleration magnitudes. onSensorChanged fills it to 20 samples, and the movement
     * messages set it to null so the next event starts a fresh window.
     */
    private List<Float> listdouble = null;
    /**
     * Joins two independent results before the final unlock write: the RSSI verdict from message 5
     * and the lock's 0x14 notification. 0 means neither has arrived; 4 means the notification came
     * before the first unlock write finished; 5 means it came after; 3 means the RSSI check passed
     * first; 2 means it failed; 1 means both agreed, which message 22 turns into message 6.
     */
    private int waitnofi_int = 0;

    /**
     * 记录写数据的文件
     */
    private File file = null;
    private FileOutputStream fos = null;

    /**
     * 通知相关
     */
    private NotificationManager notificationmanager = null;
    private Notification notification = null;
    private Intent noficationintent = null;
    private PendingIntent pendintintent = null;

    /**
     * 调用打印的类
     */
    private GeilPrintlnLogInfo printinfo = null;

    private BLEPeripheralManager blePeripheralManager = null;

    public GeilBTServers() {
    }

    /**
     * Returns null, so the service can be started but gives no binder to clients that try to bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Prepares what the later paths expect to be non-null: the wake lock, the notification
     * manager, the crypto helpers, the log printer, the RSSI lists and the key record read from
     * the database. Both log file names embed the creation time, so each service instance appends
     * to its own battery file and its own unlock file.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Blocks the calling thread for one second before setup. An interruption skips the
            // rest of this block and leaves fields such as printinfo unset.
            Thread.sleep(1000);

            listtest = new ArrayList<>();
            utilapp = new SharePreferenceUtilforapp(GeilBTServers.this,
                    "btelock_saveaboutapp");
            filename = "/batterychange_" + new SimpleDateFormat(
                    "yyyy-MM-dd HH-mm-ss").format(new Date(
                    System.currentTimeMillis())) + ".txt";
            testfilaname = "/fange_" + new SimpleDateFormat(
                    "yyyy-MM-dd HH-mm-ss").format(new Date(
                    System.currentTimeMillis())) + ".txt";
            powermanager = (PowerManager) GeilBTServers.this
                    .getSystemService(Context.POWER_SERVICE);
            wakelock = powermanager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "fange");
            notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without reference counting, one release undoes any number of acquire calls from the
            // screen-off and Bluetooth-on handlers.
            wakelock.setReferenceCounted(false);
            starttime = System.currentTimeMillis();
            mGeilAuthentionPassword = new GeilAuthentionPassword(this);
            aesccmdecrypt = new AESCCMEncryptDecrypt();

            database = new GeilDatabaseOperate(GeilBTServers.this);
            mGeilDatabaseBean = database.queryAll();
            passworddatabase = database.querypassword();
            printinfo = new GeilPrintlnLogInfo(this);

            // If there is no password record, rssivalue stays 0, and message 5 later replaces that
            // with the -65 default.
            if (passworddatabase != null) {
                rssivalue = passworddatabase.getIsautounlock_distance();
            }

            // A key id of 0 is treated like having no key. peripheralName then stays null, and
            // onLeScan rejects every scan result.
            if (mGeilDatabaseBean != null && mGeilDatabaseBean.getKeyid() != 0) {
                peripheralName = mGeilDatabaseBean.getPeripheralName();
            }
            // destory true marks an active window. While it holds, scan results are accepted and a
            // GATT disconnect schedules a rescan through message 7.
            destory = true;
            scanstate = true;
            list = new ArrayList<Integer>();
            last = new ArrayList<Integer>();
            file = new File(Environment.getExternalStorageDirectory(),
                    "opendoor.txt");
            list_x = new ArrayList<Float>();
            list_y = new ArrayList<Float>();
            list_z = new ArrayList<Float>();
            LogUtil.d("开启了服务");

            blePeripheralManager = BLEPeripheralManager.getInstance();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 初始化AlarmManger
     *
     * @param action 广播的动作
     * @param time   设置的时间间隔
     * @param num    标识动作以便于取消等一些处理
     */
    private void init(String action, long time, int num) {
        // Creates the AlarmManager and broadcast PendingIntent for the chosen kind the first time,
        // or again after a cancel_alarm_* call with flag true dropped the manager, and then arms
        // it. One-shot kinds fire once at wall-clock now + time. The read-RSSI kind repeats every
        // time milliseconds from now, e.g. 50 ms from onDescriptorWrite. The action is captured
        // only at creation, so a later call with another action for the same kind still broadcasts
        // the first one.
        switch (num) {
            case VALUE_BLESCAN_OUTTIME:
                if (alarm_scan_outtime == null) {
                    alarm_scan_outtime = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarm_scan_outtime_intentdata = new Intent();
                    alarm_scan_outtime_intentdata.setAction(action);
                    alarm_scan_outtime_pi = PendingIntent.getBroadcast(GeilBTServers.this, 0,
                            alarm_scan_outtime_intentdata, 0);
                }
                // set replaces any pending alarm for the same PendingIntent, so repeated scan
                // restarts push the timeout forward instead of stacking alarms.
                alarm_scan_outtime.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
                        alarm_scan_outtime_pi);
                break;
            case VALUE_UNLOCK:
                if (null == alarm_unlockfirstwrite) {
                    alarm_unlockfirstwrite_intentdata = new Intent();
                    alarm_unlockfirstwrite_intentdata.setAction(action);
                    alarm_unlockfirstwrite_pi = PendingIntent.getBroadcast(GeilBTServers.this, 0,
                            alarm_unlockfirstwrite_intentdata, 0);
                    alarm_unlockfirstwrite = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                }
                alarm_unlockfirstwrite.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
                        alarm_unlockfirstwrite_pi);
                break;
            case VALUE_CONNECTION_READRSSI:
                if (null == alarm_readrssi) {
                    alarm_readrssi_intentdata = new Intent();
                    alarm_readrssi_intentdata.setAction(action);
                    alarm_readrssi_pi = PendingIntent.getBroadcast(GeilBTServers.this, 0,
                            alarm_readrssi_intentdata, 0);
                    alarm_readrssi = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                }
                // Elapsed-time repeating alarm that starts immediately and keeps firing until
                // cancel_alarm_readrssi runs. Message 5 cancels it once enough samples are in, and
                // message 22 cancels it before unlocking.
                alarm_readrssi.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime(), time, alarm_readrssi_pi);
                break;
            case VALUE_DISCONNECTION:
                if (null == alarm_unlock_succesorfail) {
                    alarm_unlock_succesorfail_intentdata = new Intent();
                    alarm_unlock_succesorfail_intentdata.setAction(action);
                    alarm_unlock_succesorfail_pi = PendingIntent.getBroadcast(GeilBTServers.this, 0,
                            alarm_unlock_succesorfail_intentdata, 0);
                    alarm_unlock_succesorfail = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                }
                // Message 7 calls this with time 0, so the reconnect broadcast arrives almost at
                // once, after the handler has finished the disconnect.
                alarm_unlock_succesorfail.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
                        alarm_unlock_succesorfail_pi);
                break;
            case VALUE_SENSOR:
                // Does nothing when onCreate created no wake lock; otherwise opens a 60-second
                // sensor window.
                if (wakelock != null) {
                    startSensor(1000 * 60);
                    printinfo.setPrintLogInfo(TAG, "e", "开启Gsensor.........");
                }
                break;
        }

    }

    /**
     * 唤醒扫描线程开始扫描
     *
     * @param num 用于标识什么地方开启调用的
     */
    private void startScan(int num) {

        // Any previous GATT handle is closed first so a new scan never runs next to a stale
        // connection object. The scan itself starts on the worker thread, not here.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        printinfo.setPrintLogInfo("fange", "e", "start :" + num);
        scanstate = true;
        // Wakes the worker even if it is blocked in wait(); with scanstate true, its next loop
        // pass starts an LE scan.
        thread.notify_Start();
    }

    /**
     * Clearing both scanstate and pollstate parks the worker at its next wait() until startScan
     * wakes it. The scan timeout alarm is cancelled but its manager is kept, so the next init
     * reuses it. num is only logged.
     */
    private void stopScan(int num) {
        printinfo.setPrintLogInfo("fange", "d", "stop :" + num);
        scanstate = false;
        pollstate = false;
        cancel_alarm_sanouttime(false);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * 用于停止当前的Gsensor的控制
     */
    private void stopSensor(int reason) {
        // Ends a motion-triggered window. It cancels the window timer and all four alarms, drops
        // the connection and the scan, and sets destory false so late scan results and disconnects
        // are ignored. The sensor listener is registered again, so the next movement can reopen a
        // window through startSensor.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        printinfo.setPrintLogInfo("fange", "i", "停止Gsensor ：" + reason);
        list_x = null;
        list_y = null;
        list_z = null;
        write_step = 0;

        try {
            if (sensormanager != null && sensor != null) {
                sensormanager.unregisterListener(this);
                // Unregistering before registering leaves a single registration, and
                // onSensorChanged resumes collecting samples.
                sensormanager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            cancel_alarm_firstwrite(true);
            printinfo.setPrintLogInfo("fange123", "w", "two   __________");
            cancel_alarm_readrssi(true);
            cancel_alarm_sanouttime(true);
            cancel_alarm_unlocksuccess(true);

            scanstate = false;
            connectscan = false;
            capacity_opendoor_notification = false;
            destory = false;
            connectstate = false;
            printinfo.setPrintLogInfo(TAG, "w", "连接状态设置为false............... 888 ");
            shutdownConnection(-1);
            stopScan(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于在此开始Gsensor
     */

    private void startSensor(long time) {
        // Sensor callbacks stop for the whole window. They return only when stopSensor, the
        // screen-off handler or the Bluetooth-on handler registers the listener again.
        try {
            if (sensormanager != null && sensor != null) {
                sensormanager.unregisterListener(this);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // destory true means a window is already active, so movement only extends it by restarting
        // the timer. Otherwise the window is being reopened after stopSensor or destroy: scanning
        // restarts first, and destory goes back to true.
        if (destory) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            thread_state = true;
            capacity_opendoor_notification = true;

            timer = new Timer();
            printinfo.setPrintLogInfo(TAG, "e", "time:" + time);
            // With no sensor manager or sensor, no timer task is scheduled, so this window does
            // not close through SENSOR_TIMER.
            if (sensormanager != null && sensor != null) {

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Posted to the handler so that stopSensor runs on the main thread,
                        // together with the other state changes.
                        mHandler.sendEmptyMessage(SENSOR_TIMER);
                    }
                }, time);

            }

        } else {
            startScan(-1);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            destory = true;
            thread_state = true;
            capacity_opendoor_notification = true;

            timer = new Timer();
            if (sensormanager != null && sensor != null) {

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        mHandler.sendEmptyMessage(SENSOR_TIMER);
                    }
                }, time);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("关闭了服务");
    }

    /**
     * Stops all Bluetooth activity. Like stopSensor, it cancels every alarm and disconnects, but
     * it also clears thread_state so the scan loop exits after its current pass, and it leaves the
     * sensor listener unregistered. Notification codes 0x81 and 0x85 call it with reasons 0 and 1;
     * only reason 3 also unregisters the broadcast receiver.
     */
    private void destroy(int reason) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {

            cancel_alarm_firstwrite(true);
            printinfo.setPrintLogInfo("fange123", "w", "three   __________");
            cancel_alarm_readrssi(true);
            cancel_alarm_sanouttime(true);
            cancel_alarm_unlocksuccess(true);
            scanstate = false;
            capacity_opendoor_notification = true;
            connectscan = false;
            destory = false;
            connectstate = false;
            printinfo.setPrintLogInfo(TAG, "w", "连接状态设置为false............... 999 ");
            thread_state = false;
            shutdownConnection(reason);

            try {
                if (reason == 3) {
                    // unregisterReceiver throws if the receiver is not registered, and the
                    // surrounding catch absorbs that.
                    unregisterReceiver(mBroadcastReceiver);
                }
                if (sensormanager != null && sensor != null) {
                    sensormanager.unregisterListener(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopScan(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 开启或关闭特征的通知
     **/
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Skips both steps when there is no adapter or connection. In that case onDescriptorWrite
        // does not fire and the unlock sequence does not start.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // This enables delivery on the phone side only. The lock starts notifying after the
        // descriptor write below, and that write's completion in onDescriptorWrite starts the
        // early write.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID.fromString(GeilConstant.NOTI_UUID2));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 用于写数据的方法
     **/
    public void Write(BluetoothGattCharacteristic characteristic) {
        // Expects a live connection. The result arrives in onCharacteristicWrite, which moves
        // write_step on.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Ble的 Gatt连接回调
     **/
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // These callbacks arrive off the main thread, so toast, sound and reconnect work is posted
        // to mHandler.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Status 129 and 133 go first to errorstatus, which may tear the connection down
            // before the state branch below runs.
            errorstatus(status);

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // A new connection starts with no remembered notification code and with the RSSI
                // lists cleared; message 5 recreates the lists on the first reading.
                blecode_flag = null;

                printinfo.setPrintLogInfo(TAG, "i", "Connected to GATT.gatt:" + gatt
                        + "  mBluetoothGatt:" + mBluetoothGatt);
                list = null;
                last = null;

                // Keeps the handle returned by connectGatt. The callback's gatt is adopted only if
                // the field was cleared in the meantime.
                if (gatt != null && mBluetoothGatt == null) {
                    mBluetoothGatt = gatt;
                }

                connectstate = true;
                printinfo.setPrintLogInfo(TAG, "w", "连接状态设置为TRUE............... 111 ");
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // scanstate true lets the next worker pass scan again, and connectscan false lets
                // message 7 arm the reconnect alarm.
                connectstate = false;
                printinfo.setPrintLogInfo(TAG, "w", "连接状态设置为false............... 555 ");
                scanstate = true;
                connectscan = false;

                printinfo.setPrintLogInfo(TAG, "i", "Gatt Disconnected  "
                        + destory);
                mBluetoothAdapter.isDiscovering();
                // Inside an active window, message 7 tears down and schedules a rescan. After
                // stopSensor or destroy, message -18 matches no handler case, so nothing follows.
                if (destory) {
                    mHandler.sendEmptyMessage(7);
                    printinfo.setPrintLogInfo("fangeonve", "i", "four");
                } else {
                    mHandler.sendEmptyMessage(-18);
                    printinfo.setPrintLogInfo(TAG, "v", "service is stop!");
                }

            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            errorstatus(status);

            // Each successful reading becomes one sample for message 5. A failed read stores 0 and
            // posts nothing, so that poll does not count.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GeilBTServers.this.rssi = rssi;
                mHandler.sendEmptyMessage(5);
            } else {
                GeilBTServers.this.rssi = 0;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            errorstatus(status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                printinfo.setPrintLogInfo(TAG, "i", "Discovered GATT services.");

                // filedata is non-empty only from connect until a finished unlock clears it, so
                // timeline entries are added only during an attempt.
                if (!"".equals(filedata)) {
                    filedata = filedata + "服务发现成功,准备开启通知:J" + new SimpleDateFormat("HH:mm:ss:SSS")
                            .format(new Date(System.currentTimeMillis())) + ",";
                }
                // If the lock lacks the custom service, notifications are not enabled and the
                // sequence stops here. RSSI polling does not start either, because that happens in
                // onDescriptorWrite.
                mGattServer = getMyBluetoothGattService();
                if (mGattServer != null && mGattServer.getCharacteristics() != null) {
                    setCharacteristicNotification(
                            mGattServer.getCharacteristic(UUID.fromString(GeilConstant.NOTI_UUID)), true);
                }
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            errorstatus(status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // RSSI polling starts only once notifications are on. Every 50 ms the alarm
                // broadcast requests a reading, and each reading feeds message 5.
                init(CONNECTION_READRSSI_ACTION, 50, VALUE_CONNECTION_READRSSI);
                printinfo.setPrintLogInfo("fange", "e", "通知开启成功....................");

                if (!"".equals(filedata)) {
                    filedata = filedata + "通知开启成功,开始早期写:Z" + new SimpleDateFormat("HH:mm:ss:SSS")
                            .format(new Date(System.currentTimeMillis())) + ",";
                }

                if (mGattServer != null) {
                    mWriteBluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID
                            .fromString(GeilConstant.WRITE_UUID));

                    if (mGeilAuthentionPassword != null && mGeilDatabaseBean != null) {
                        // The early write payload is built from the key record. When the
                        // authenticator or the record is missing, no new payload is built.
                        earlywritebyte = mGeilAuthentionPassword.WriteFirst(mGeilDatabaseBean);
                    } else {
                        printinfo.setPrintLogInfo(TAG, "e", "mGeilAuthentionPassword:"
                                + mGeilAuthentionPassword + " ,mGeilDatabaseBean:" + mGeilDatabaseBean);
                    }

                    if (earlywritebyte != null) {
                        int keyid = mGeilDatabaseBean.getKeyid();
                        String Personalkey = mGeilDatabaseBean.getPersonalkey();

                        // Framing shared by all encrypted writes: a fresh random 13-byte nonce per
                        // message, additional data made of the key id byte and a second byte (0x27
                        // for this write, 0x25 for unlock frames), and the personal key string's
                        // bytes as the key.
                        byte[] encryptnonce = GeilPublicMethod.randomNonce(13);
                        // (byte) keyid keeps only the low 8 bits, so key ids above 255 wrap; for
                        // example, 300 becomes 44.
                        byte[] aad = {(byte) keyid, 0x27};

                        byte[] earlywritebyte_post = aesccmdecrypt.encryptFinish(earlywritebyte, encryptnonce, aad,
                                Personalkey.getBytes());

                        mWriteBluetoothGattCharacteristic.setValue(earlywritebyte_post);
                        // write_step 1 tells onCharacteristicWrite that the early write has
                        // finished, so it reads the status characteristic next.
                        write_step = 1;
                        Write(mWriteBluetoothGattCharacteristic);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                errorstatus(status);
                // Only status-characteristic reads are handled. Both the read after the early
                // write and the read from message 6 end up in this branch.
                if (UUID.fromString(GeilConstant.Query1_Control_UUID).equals(characteristic.getUuid())) {

                    byte[] data = characteristic.getValue();
                    if (data == null) {
                        return;
                    }
                    // The reply is decrypted with the same personal key. A failed decrypt or a
                    // reply shorter than 14 bytes is dropped, and no write follows.
                    byte[] readdata = aesccmdecrypt.decryptFinish(data,
                            mGeilDatabaseBean.getPersonalkey().getBytes());
                    if (readdata == null || readdata.length < 14) {
                        return;
                    }

                    byte[] service_time = new byte[4];
                    System.arraycopy(readdata, 10, service_time, 0, 4);

                    if (mWriteBluetoothGattCharacteristic != null) {

                        // Unlock frame layout: byte 0 is 0x81; bytes 1-2 copy reply bytes 2-3;
                        // bytes 3-6 copy reply bytes 4-7; bytes 7-8 are the first two bytes of the
                        // lock data string; byte 9 is the key id; byte 10 is 2; bytes 11-12 are
                        // the first two bytes of the personal data string; byte 13 marks the step.
                        // Both strings must encode to at least two bytes, or arraycopy throws.
                        byte[] unlock_data = new byte[14];

                        unlock_data[0] = (byte) 0X81;
                        System.arraycopy(readdata, 2, unlock_data, 1, 2);

                        System.arraycopy(readdata, 4, unlock_data, 3, 4);
                        System.arraycopy(mGeilDatabaseBean.getLockdata().getBytes(), 0, unlock_data, 7, 2);
                        unlock_data[9] = (byte) mGeilDatabaseBean.getKeyid();
                        unlock_data[10] = 2;
                        System.arraycopy(mGeilDatabaseBean.getPersonaldata().getBytes(), 0, unlock_data, 11, 2);

                        // Step 1 sends the first frame with final byte 3 and moves to step 4. Step
                        // 2, set by message 6, sends final byte 4. Any other step sends a frame
                        // ending in 0.
                        if (write_step == 1) {
                            unlock_data[13] = 3;
                            printinfo.setPrintForInfo(unlock_data, unlock_data.length,
                                    "第一步写的数据:" + unlock_data.length, "自动开锁第一步写2...", null);
                            write_step = 4;
                        } else if (write_step == 2) {
                            unlock_data[13] = 4;
                        }

                        byte[] encryptnonce;
                        encryptnonce = GeilPublicMethod.randomNonce(13);

                        byte[] aad = {(byte) mGeilDatabaseBean.getKeyid(), 0x25};
                        byte[] unlock_data_post = null;

                        unlock_data_post = aesccmdecrypt.encryptFinish(unlock_data, encryptnonce, aad,
                                mGeilDatabaseBean.getPersonalkey().getBytes());

                        mWriteBluetoothGattCharacteristic.setValue(unlock_data_post);
                        Write(mWriteBluetoothGattCharacteristic);
                    }
                }
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            errorstatus(status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The early write is done: read the status characteristic for the first unlock
                // frame and arm the 5-second guard. If the guard fires, message 8 closes the
                // connection.
                if (write_step == 1) {

                    if (mGattServer != null) {
                        if (!"".equals(filedata)) {
                            filedata = filedata + "早期写完成,开锁第一步写:F" + new SimpleDateFormat("HH:mm:ss:SSS")
                                    .format(new Date(System.currentTimeMillis())) + ",";
                        }
                        mQ1BluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID
                                .fromString(GeilConstant.Query1_Control_UUID));
                        if (mQ1BluetoothGattCharacteristic != null) {

                            readCharacteristic(mQ1BluetoothGattCharacteristic);

                            printinfo.setPrintSystemInfo("自动开锁第一步写之前读以下数据:1");
                            init(UNLOCK_ACTION, 1000 * 5, VALUE_UNLOCK);
                            if (!"".equals(filedata)) {
                                filedata = filedata + "超时开始:W" + new SimpleDateFormat("HH:mm:ss:SSS")
                                        .format(new Date(System.currentTimeMillis())) + ",";
                            }

                        }

                    }

                } else if (write_step == 2) {

                    // Only logs here. The success sound and toast follow from the lock's 0x11
                    // notification while write_step is still 2.
                    printinfo.setPrintSystemInfo("开锁成功");

                } else if (write_step == 3) {

                } else if (write_step == 4) {
                    // Step 5 means the first unlock frame has reached the lock. If the 0x14
                    // notification already came in (blecode_flag) and the RSSI check already
                    // passed (waitnofi_int 1 or 3), both conditions hold, and message 22 starts
                    // the final write.
                    write_step = 5;

                    printinfo.setPrintSystemInfo("自动开锁第一步写完成3..." + blecode_flag
                            + "  waitnofi_int:" + waitnofi_int);

                    if (blecode_flag != null && !"".equals(blecode_flag)) {
                        // blecode_flag is only ever set to "0x14", for which this endsWith test is
                        // true.
                        if ("0x14".endsWith(blecode_flag)
                                && (waitnofi_int == 1 || waitnofi_int == 3)) {
                            blecode_flag = null;

                            waitnofi_int = 1;
                            printinfo.setPrintLogInfo("fange123", "w",
                                    "handler 22 2   __________");
                            mHandler.sendEmptyMessage(22);
                        }
                    }

                }

            } else {
                printinfo.setPrintSystemInfo("onCharacteristicWrited write false.");
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only the notification characteristic is handled. Its first byte is formatted as "0x"
            // plus two lowercase hex digits (byte -127 gives "0x81"), and that string selects the
            // branch.
            if (UUID.fromString(GeilConstant.NOTI_UUID).equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                if (data == null || data.length == 0) {
                    return;
                }

                String BTL_CODE = String.format("0x%02x", data[0]);
                // Any notification counts as a live connection, so connectstate is set true before
                // the code is examined.
                connectstate = true;
                printinfo.setPrintLogInfo(TAG, "w", "连接状态设置为TRUE............... 222 ");
                printinfo.setPrintLogInfo(TAG, "e", "通知错误码:" + BTL_CODE + " ,write_step:"
                        + write_step);
                // 0x11 during step 2 posts message 0 for the success sound, toast and log flush;
                // at other steps it only clears connectstate.
                if (BTL_CODE.equals("0x11")) {
                    connectstate = false;
                    printinfo.setPrintLogInfo(TAG, "w", "连接状态设置为false............... 666 ");
                    if (write_step == 2) {
                        mHandler.sendEmptyMessage(0);
                    }

                } else if ("0x81".equals(BTL_CODE)) {
                    // 0x81 and 0x85 shut down Bluetooth activity through destroy, then show a
                    // toast and a notification. 0x86 only drops the connection, and message 3
                    // restarts scanning.
                    destroy(0);
                    mHandler.sendEmptyMessage(1);
                    updateNotification(R.string.notification_smalltitle, R.string.notification_keydelete);

                } else if ("0x85".equals(BTL_CODE)) {

                    destroy(1);

                    mHandler.sendEmptyMessage(2);

                    updateNotification(R.string.notification_smalltitle, R.string.notification_forbidusekey);

                } else if ("0x86".equals(BTL_CODE)) {

                    shutdownConnection(2);
                    connectstate = false;
                    printinfo.setPrintLogInfo(TAG, "w", "连接状态设置为false............... 777 ");
                    mHandler.sendEmptyMessage(3);

                } else if ("0x14".equals(BTL_CODE)) {

                    printinfo.setPrintLogInfo("fangeone", "w",
                            "waitnofi_int value:" + waitnofi_int);
                    // Repeats are ignored once the code is remembered or the join has reached 5 or
                    // 1. A first 0x14 cancels the first-write guard and then acts on write_step.
                    // At step 5 it completes or records the join; at step 6, where RSSI already
                    // failed, it takes the failure path. Before step 5 it is remembered in
                    // blecode_flag for onCharacteristicWrite.
                    if ("0x14".equals(blecode_flag) || waitnofi_int == 5 || waitnofi_int == 1) {
                        printinfo.setPrintLogInfo("fangeone", "i", "又进来了");
                    } else {

                        starttime = System.currentTimeMillis();
                        capacity_opendoor_notification = false;
                        cancel_alarm_firstwrite(false);

                        if (write_step == 5) {

                            printinfo.setPrintLogInfo("fange123", "w",
                                    "handler 22 3   __________"
                                            + "waitnofi_int:" + waitnofi_int);

                            // Cases: if RSSI passed first (3), the notification completes the join
                            // as 1 and message 22 starts the final write. If the value is 0, the
                            // notification waits as 5 for message 5. If it is 2, RSSI already
                            // failed and message 23 ends the attempt.
                            if (waitnofi_int == 3) {
                                waitnofi_int = 1;
                                mHandler.sendEmptyMessage(22);
                            } else if (waitnofi_int == 0) {
                                waitnofi_int = 5;
                            } else if (waitnofi_int == 2) {
                                mHandler.sendEmptyMessage(23);
                            }
                        } else if (write_step == 6) {

                            mHandler.sendEmptyMessage(23);
                        } else {

                            // A value of 3 is kept so that the step-4 write completion can still
                            // finish the join.
                            if (waitnofi_int != 3) {
                                waitnofi_int = 4;
                            }
                            printinfo.setPrintSystemInfo("第一步写完前收到通知。。。。");
                            blecode_flag = BTL_CODE;

                        }

                        if (!"".equals(filedata)) {
                            filedata = filedata + "收到通知，准备开锁:D"
                                    + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(
                                    System.currentTimeMillis())) + ",";
                        }

                        if (capacity_opendoor_notification) {

                            return;

                        }

                    }

                } else if ("0x15".equals(BTL_CODE)) {
                    printinfo.setPrintLogInfo("fangeone", "w", "this is two");
                    // 0x15 and 0xff both end the attempt through message 9, which disconnects and
                    // plays a sound; 0xff also stops RSSI polling first.
                    mHandler.sendEmptyMessage(9);
                } else if ("0xff".equals(BTL_CODE)) {
                    printinfo.setPrintLogInfo("fange123", "w",
                            "one__________");

                    cancel_alarm_readrssi(false);
                    printinfo.setPrintLogInfo("fangeone", "w", "this is three");
                    mHandler.sendEmptyMessage(9);
                }

            }

        }

    };

    /**
     * 读取特质
     **/
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Without a connection nothing is read, so onCharacteristicRead does not run and no unlock
        // frame is written.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {

            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Bound to the thread that creates the service, the main thread, so the cases below run one at
     * a time in posting order.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages 17 and 18 come from errorstatus for statuses 129 and 133. Message 18
                // also posts 9 to disconnect and play a sound.
                case 17:
                    Toast mToast01 = Toast.makeText(
                            GeilBTServers.this, R.string.gatt_error_about_noti, Toast.LENGTH_LONG);
                    mToast01.show();
                    break;
                case 18:
                    printinfo.setPrintLogInfo("fangeone", "w", "this is 123456");
                    mHandler.sendEmptyMessage(9);

                    Toast mToast = Toast.makeText(
                            GeilBTServers.this, R.string.gatt_error_about_noti_other, Toast.LENGTH_LONG);
                    mToast.show();
                    break;
                // Movement resets the sample lists and calls startSensor with 60000 ms (10000 *
                // 6), which extends or reopens the scan window.
                case SENSOR_IS_MOVEMENT:// 移动

                    list_x = null;
                    list_y = null;
                    list_z = null;
                    listdouble = null;

                    list_x = new ArrayList<Float>();
                    list_y = new ArrayList<Float>();
                    list_z = new ArrayList<Float>();

                    if (destory) {

                    }
                    startSensor(10000 * 6);

                    break;
                case SENSOR_NOT_MOVEMENT:// 静止;

                    list_x = null;
                    list_y = null;
                    list_z = null;
                    listdouble = null;

                    list_x = new ArrayList<Float>();
                    list_y = new ArrayList<Float>();
                    list_z = new ArrayList<Float>();
                    break;
                // The window timer ran out with no later movement, so stopSensor closes the
                // window.
                case SENSOR_TIMER:// 计时器
                    stopSensor(1);
                    break;
                // Scan timeout from the one-second alarm armed by the worker. Stopping and
                // restarting makes scanning run in rounds of about one second until a matching
                // device is reported.
                case 100:// 扫描超时

                    printinfo.setPrintLogInfo("fangeone", "wtf", "扫描超时.自动。。............");
                    stopScan(6);
                    startScan(4);

                    break;
                // Short beep posted by errorstatus; the completion listener frees each player
                // after it finishes.
                case 16:
                    try {
                        mMediaPlayer = MediaPlayer.create(
                                GeilBTServers.this, R.raw.beep);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                    break;
                // Drops the connection and then, inside an active window, arms the zero-delay
                // reconnect alarm. The DISCONNECTION_ACTION broadcast restarts scanning if no
                // connection was claimed meanwhile.
                case 7:// 断开连接
                    shutdownConnection(5);
                    if (destory && !connectscan) {
                        connectscan = true;
                        cancel_alarm_unlocksuccess(false);
                        init(DISCONNECTION_ACTION, 0, VALUE_DISCONNECTION);
                    }
                    break;
                // Failure path: disconnect through message 7 and play the failure sound.
                case 23: {
                    try {
                        printinfo.setPrintLogInfo("fangeonve", "i", "one");
                        mHandler.sendEmptyMessage(7);
                        mMediaPlayer = MediaPlayer.create(
                                GeilBTServers.this, R.raw.fail_voice);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                    break;
                }
                // Success: closes the timeline line, appends it to the unlock log file (not the
                // battery file) and resets filedata to empty, which stops timeline entries until
                // the next connect.
                case 0:// 开锁成功
                    if (!"".equals(filedata)) {
                        filedata = filedata + "开锁成功:O"
                                + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(
                                System.currentTimeMillis())) + ";\r\n";
                    }

                    writeSDCARD(filedata, false);
                    filedata = "";

                    try {
                        connectscan = false;
                        printinfo.setPrintLogInfo("fangeonve", "i", "five");
                        mMediaPlayer = MediaPlayer.create(
                                GeilBTServers.this, R.raw.opendoor);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();

                    } catch (Exception e) {

                    }

                    if (mMediaPlayer != null)
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            mediaPlayer.reset();
                            mediaPlayer.release();

                        }
                    });
                    Toast.makeText(
                            GeilBTServers.this, "开锁成功",
                            Toast.LENGTH_SHORT).show();

                    break;

                case 1:
                    Toast.makeText(
                            GeilBTServers.this,
                            "钥匙已经被删除或者连接到错误的服务器", Toast.LENGTH_LONG)
                            .show();
                    break;
                case 2:
                    Toast.makeText(
                            GeilBTServers.this,
                            "钥匙状态被禁止开锁,请到钥匙管理设置",
                            Toast.LENGTH_LONG).show();
                    break;
                // Follows code 0x86: the connection has already been dropped, so scanning restarts
                // at once.
                case 3:// 重新开始配制

                    Toast.makeText(GeilBTServers.this, "钥匙已经被删除,请重新配制",
                            Toast.LENGTH_LONG).show();
                    stopScan(-2);
                    startScan(-2);
                    break;
                case 4:
                    shutdownConnection(4);
                    Toast.makeText(GeilBTServers.this, "连接超时，请检查门锁是否正常工作",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    try {

                        mHandler.sendEmptyMessage(7);
                        printinfo.setPrintLogInfo("fangeonve", "i", "six");
                        mMediaPlayer = MediaPlayer.create(
                                GeilBTServers.this, R.raw.test);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                    break;
                // Comes from the 5-second guard alarm armed after the early write. It closes the
                // connection and resets the unlock state through shutdownConnection.
                case 8:// 关闭connctGatt方法
                    shutdownConnection(6);
                    break;

                // RSSI decision in three phases. The first five readings are stored raw in list.
                // Later readings go through GeilPublicMethod.arithmeticBTRSSI, which returns the
                // new last list, until that list holds 15 entries. The next reading then asks
                // openDoorRSSI, passing the threshold and the extremes seen.
                case 5:

                    if (list == null) {
                        list = new ArrayList<Integer>();
                    }
                    if (last == null) {
                        last = new ArrayList<Integer>();
                    }

                    printinfo.setPrintSystemInfo("list size1:" + list.size() + "  last.size():"
                            + last.size());

                    if (list != null && list.size() < 5) {
                        list.add((rssi));
                        printinfo.setPrintSystemInfo("list size:" + list.size());
                    } else if (last != null && last.size() < 15) {

                        last = GeilPublicMethod.arithmeticBTRSSI(list, rssi, 0, last);

                        // maxnum and mixnum track the newest value of last, seeded from it while
                        // both are 0. For example, -70 sets both; a later -62 raises maxnum to
                        // -62, and -75 lowers mixnum to -75.
                        if (maxnum == 0 && mixnum == 0) {
                            maxnum = last.get(last.size() - 1);
                            mixnum = last.get(last.size() - 1);
                        } else {
                            if (maxnum < last.get(last.size() - 1)) {
                                maxnum = last.get(last.size() - 1);
                            }
                            if (mixnum > last.get(last.size() - 1)) {
                                mixnum = last.get(last.size() - 1);
                            }

                        }
                        printinfo.setPrintSystemInfo("last size:" + list.size());
                    } else {
                        printinfo.setPrintLogInfo("fange123", "w",
                                "four   __________" + "list.size():" + list.size());

                        // Polling stops before the verdict, so no further reading reaches this
                        // case while deciding.
                        cancel_alarm_readrssi(false);
                        // 未设置开锁距离时使用默认值
                        if (rssivalue == 0) {
                            rssivalue = -65;
                        }
                        if (GeilPublicMethod.openDoorRSSI(last, rssivalue,
                                maxnum, mixnum)) {

                            printinfo.setPrintLogInfo("fangeonve", "e",
                                    "@#$$%%$+_)()**^^%$%$##!@~" + waitnofi_int);

                            // Pass: if the 0x14 notification already arrived (4 or 5), the join
                            // completes as 1. Otherwise the pass is recorded as 3, unless the join
                            // was already marked failed (2). Message 22 then unlocks only for 1.
                            if (waitnofi_int == 4 || waitnofi_int == 5) {
                                waitnofi_int = 1;
                            } else if (waitnofi_int != 2) {
                                waitnofi_int = 3;
                            }

                            printinfo.setPrintLogInfo("fange123", "w",
                                    "handler 22 1   __________");
                            mHandler.sendEmptyMessage(22);
                        } else {
                            cancel_alarm_readrssi(false);

                            // Fail: the lock's notification decides what follows. If it already
                            // came (blecode_flag set or value 5), message 23 ends the attempt now.
                            // Otherwise write_step 6 makes a later 0x14 notification end it.
                            if (waitnofi_int != 5) {
                                waitnofi_int = 2;
                            }
                            if (!("0x14".equals(blecode_flag))) {

                                if (waitnofi_int == 5) {
                                    mHandler.sendEmptyMessage(23);
                                } else {
                                    write_step = 6;
                                }
                            } else {

                                mHandler.sendEmptyMessage(23);
                            }

                        }

                    }
                    break;
                // Final write: stop scanning, reset the join, then read the status characteristic
                // again with write_step 2, so onCharacteristicRead sends the frame ending in 4.
                case 6:// 读取状态特征进行开锁
                    stopScan(1);
                    waitnofi_int = 0;

                    if (mGattServer != null && mQ1BluetoothGattCharacteristic != null) {
                        write_step = 2;
                        readCharacteristic(mQ1BluetoothGattCharacteristic);
                    }

                    break;
                // Handles a matching scan result on the main thread. scancall_flag is cleared so
                // later rounds can report again, and connectstate is claimed before scan_Result so
                // a second message 10 cannot start another connection.
                case 10:
                    scancall_flag = false;
                    cancel_alarm_sanouttime(false);
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    if (!connectstate) {
                        connectstate = true;
                        printinfo.setPrintLogInfo(TAG, "w", "连接状态设置为TRUE............... 333 ");
                        scan_Result(device, rssi);
                    }
                    break;
                case 20:
                    try {
                        mMediaPlayer = MediaPlayer.create(
                                GeilBTServers.this, R.raw.beep);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                    break;
                // Battery log: a line is appended only when the level differs from the stored one.
                // For example, stored 80 and reported 79 writes "B:79,T:" plus the time and stores
                // 79; repeated broadcasts with the same level write nothing.
                case 21:

                    int level_util = utilapp.getBattery();
                    if (level - level_util != 0) {
                        utilapp.setBattery(level);
                        writeSDCARD("B:" + level
                                        + ",T:"
                                        + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .format(new Date(System.currentTimeMillis())))
                                        + "\r\n",
                                true);
                    }

                    break;
                // Join point for both unlock conditions. RSSI polling is cancelled either way, and
                // only waitnofi_int 1 moves on to message 6.
                case 22:
                    printinfo.setPrintLogInfo("fange123", "w",
                            "five   __________");

                    cancel_alarm_readrssi(false);

                    if (waitnofi_int == 1) {
                        printinfo.setPrintLogInfo(
                                "fange123456", "e",
                                "rssi计算完成...了么？");
                        mHandler.sendEmptyMessage(6);
                    } else {
                        printinfo.setPrintLogInfo("fange123456", "e", "rssi计算完成...");

                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * 用于判断当前蓝牙的初始化状态
     **/
    public boolean initialize(Context context) {
        // Fetches the manager and adapter on first use and returns false only when one is
        // unavailable. A disabled adapter still returns true, but first the sensor window is
        // stopped and the wake lock released. Once the adapter field is set, later calls skip
        // these checks.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (mBluetoothManager == null) {

                return false;
            }
        }

        if (mBluetoothAdapter == null) {

            mBluetoothAdapter = mBluetoothManager.getAdapter();

            if (mBluetoothAdapter == null) {
                return false;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                stopSensor(2);
                if (sensormanager != null && sensor != null) {
                    sensormanager.unregisterListener(this);
                }
                if (wakelock != null && wakelock.isHeld()) {
                    wakelock.release();
                }
            }
        }

        return true;
    }

    /**
     * 用于断开连接
     */
    private void shutdownConnection(int num) {
        // Resets the whole unlock attempt even when there is no connection. Step, join state, RSSI
        // lists and flags return to their start values, and scanstate is set so the worker can
        // scan again.
        write_step = 0;
        cancel_alarm_firstwrite(false);
        waitnofi_int = 0;
        list = null;
        last = null;
        list = new ArrayList<Integer>();
        last = new ArrayList<Integer>();
        connectstate = false;
        printinfo.setPrintLogInfo("GeilBTServers", "w", "连接状态设置为false............... 444 ");
        capacity_opendoor_notification = true;
        connectscan = false;
        scanstate = true;
        if (mBluetoothGatt == null) {

            printinfo.setPrintLogInfo("GeilBTServers", "e",
                    "gatt is null................................" + num);
            return;
        }
        ;
        // disconnect is followed by a 20 ms pause and then close. The pause blocks the calling
        // thread, which may be the main thread or a Bluetooth callback thread.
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

    /**
     * 扫描线程
     */
    private class Thread_ extends Thread {
        @Override
        public void run() {
            // Loops until destroy clears thread_state. When pollstate is false it blocks on its
            // own monitor, and notify_Start sets pollstate and wakes it. A pass with scanstate
            // true first calls stopScan, which clears pollstate and scanstate, then arms the
            // one-second timeout and starts the LE scan, so the next pass waits again.
            while (thread_state) {
                if (!pollstate) {
                    try {
                        synchronized (this) {
                            wait();
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 检测扫描状态
                if (scanstate) {
                    stopScan(-5);
                    init(BLESCAN_OUTTIME_ACTION, 1000, VALUE_BLESCAN_OUTTIME);
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                    }
                }
            }
        }

        public void notify_Start() {

            // Sets the flag and notifies under the same monitor that run waits on, so the waiting
            // loop wakes with pollstate already true.
            synchronized (this) {
                pollstate = true;
                notify();
            }
        }
    }

    /**
     * 读取当前设备的rssi
     */
    private void readRssi() {

        // Copying the field into a local means a concurrent shutdownConnection that nulls it
        // cannot break the call between the check and the read.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null)
            gatt.readRemoteRssi();

    }

    private void errorstatus(int statu) {
        // On status 129 or 133 from any GATT callback, an error toast and a beep are posted, the
        // connection is reset and, inside an active window, message 7 schedules a rescan. Every
        // other status, including other failures, passes through with no action here.
        if (statu == 129) {
            printinfo.setPrintLogInfo("fangeone", "i", "129");
            mHandler.sendEmptyMessage(17);
            mHandler.sendEmptyMessage(16);
            shutdownConnection(129);

            if (mBluetoothGatt == null && destory) {
                mHandler.sendEmptyMessage(7);
                printinfo.setPrintLogInfo("fangeonve", "i", "two");
            }

            if (mBluetoothAdapter == null) {

            }
        } else if (statu == 133) {
            // For 133 the timeline line is closed with an A entry but not written to the file; the
            // next connect resets filedata.
            if (!"".equals(filedata)) {
                filedata = filedata + "开锁:A" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(
                        System.currentTimeMillis())) + ";\r\n";
            }
            printinfo.setPrintLogInfo("fangeone", "i", "133");

            mHandler.sendEmptyMessage(18);
            mHandler.sendEmptyMessage(16);
            shutdownConnection(133);

            if (mBluetoothAdapter != null) {
                if (mBluetoothGatt == null && destory) {

                    mHandler.sendEmptyMessage(7);
                    printinfo.setPrintLogInfo("fangeonve", "i", "three");
                }
            }
        }

    }

    /**
     * 配制广播过滤器
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        // Lists the four alarm actions used by init together with Bluetooth state, screen and
        // battery broadcasts. The alarms have an effect only while the receiver is registered with
        // this filter.
        IntentFilter intentFilter = new IntentFilter();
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
     * 配制广播接收器
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // Reads the adapter's current state rather than the intent's extra, so the
                        // branch follows the state at delivery time.
                        switch (mBluetoothAdapter.getState()) {

                            // Bluetooth on: resume sensor callbacks, keep the CPU awake and open a
                            // 60-second window.
                            case BluetoothAdapter.STATE_ON: {
                                if (sensormanager != null && sensor != null) {
                                    sensormanager.unregisterListener(GeilBTServers.this);
                                    sensormanager.registerListener(GeilBTServers.this, sensor,
                                            SensorManager.SENSOR_DELAY_NORMAL);
                                }
                                wakelock.acquire();
                                startSensor(1000 * 60);

                                break;
                            }
                            // Message 24 matches no handler case. The work here is stopping the
                            // window and releasing the wake lock when the adapter is disabled.
                            case BluetoothAdapter.STATE_OFF:
                                mHandler.sendEmptyMessage(24);
                                if (!mBluetoothAdapter.isEnabled()) {
                                    stopSensor(3);
                                    if (sensormanager != null && sensor != null) {
                                        sensormanager.unregisterListener(GeilBTServers.this);

                                    }
                                    if (wakelock != null && wakelock.isHeld()) {
                                        wakelock.release();
                                    }

                                }
                                break;
                        }
                    }

                } else if (UNLOCK_ACTION.equals(action)) {

                    mHandler.sendEmptyMessage(8);

                } else if (BLESCAN_OUTTIME_ACTION.equals(action)) {
                    mHandler.sendEmptyMessage(100);

                } else if (CONNECTION_READRSSI_ACTION.equals(action)) {

                    // Each RSSI alarm tick reads RSSI while connected. Without a connection, the
                    // alarm is cancelled, its manager dropped and the attempt state reset.
                    if (mBluetoothGatt != null) {
                        readRssi();
                    } else {
                        printinfo.setPrintLogInfo("fange123", "w",
                                "six   __________");

                        cancel_alarm_readrssi(true);

                        shutdownConnection(-8);
                    }

                } else if (DISCONNECTION_ACTION.equals(action)) {

                    // Rescans only if no connection attempt has claimed connectstate since message
                    // 7 armed this alarm.
                    if (!connectstate) {

                        startScan(1);

                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Screen off: hold the CPU awake and register the sensor again so movement
                    // detection continues. Screen on releases the lock.
                    wakelock.acquire();

                    if (sensormanager != null && sensor != null) {
                        sensormanager.unregisterListener(GeilBTServers.this);
                        sensormanager.registerListener(GeilBTServers.this, sensor,
                                SensorManager.SENSOR_DELAY_NORMAL);
                    }

                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {

                    if (wakelock != null && wakelock.isHeld()) {
                        wakelock.release();
                    }

                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // level is stored as reported, with 0 when the extra is absent; the scale goes
                    // into total, but message 21 logs only level.
                    level = intent.getIntExtra("level", 0);
                    total = intent.getIntExtra("scale", 100);
                    mHandler.sendEmptyMessage(21);

                }
            }

        }

    };

    /**
     * Plays one raw resource once; the player frees itself on completion.
     */
    private void startMusic(int id) {
        try {
            mMediaPlayer = MediaPlayer.create(
                    GeilBTServers.this, id);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        });
    }

    /**
     * 取消扫描超时定时器
     */
    private void cancel_alarm_sanouttime(boolean flag) {
        // Pattern shared by all four cancel methods: cancel the pending alarm if its manager
        // exists. With flag true, the manager is also dropped so the next init rebuilds the
        // manager and the PendingIntent; flag false keeps them for re-arming.
        if (alarm_scan_outtime != null) {
            alarm_scan_outtime.cancel(alarm_scan_outtime_pi);
        }
        if (flag) {
            alarm_scan_outtime = null;
        }
    }

    /**
     * 取消自动开锁成功或者失败的定时器
     */
    private void cancel_alarm_unlocksuccess(boolean flag) {
        if (alarm_unlock_succesorfail != null) {
            alarm_unlock_succesorfail.cancel(alarm_unlock_succesorfail_pi);
        }
        if (flag) {
            alarm_unlock_succesorfail = null;
        }
    }

    /**
     * 取消rssi查询的定时器
     */
    private void cancel_alarm_readrssi(boolean flag) {
        if (alarm_readrssi != null) {
            alarm_readrssi.cancel(alarm_readrssi_pi);
        }
        if (flag) {
            alarm_readrssi = null;
        }
    }

    /**
     * 取消自动开锁的第一步的超时机制的定时器
     */
    private void cancel_alarm_firstwrite(boolean flag) {
        if (alarm_unlockfirstwrite != null) {
            alarm_unlockfirstwrite.cancel(alarm_unlockfirstwrite_pi);
        }
        if (flag) {
            alarm_unlockfirstwrite = null;
        }
    }

    /**
     * BLE扫描回调
     */

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            printinfo.setPrintLogInfo("fangeone", "e", "peripheralName:" + peripheralName
                    + " name:" + device.getName() + "  scancall_flag:" + scancall_flag + "  destory:"
                    + destory + "  connectstate:" + connectstate + "  pollstate:" + pollstate + "  scanstate:"
                    + scanstate + "  rssi:" + rssi);

            // Results outside an active window, or while an earlier result is still being handled,
            // are ignored. Otherwise scancall_flag is claimed and pollstate and scanstate are
            // cleared before the name check. A non-matching device only releases scancall_flag,
            // and the worker stays parked until the timeout alarm restarts the scan.
            if (!destory || scancall_flag) {
                printinfo.setPrintLogInfo("fangeone", "e", "peripheralName:" + peripheralName
                        + " name:" + device.getName() + "  address:" + device.getAddress() + "  destory:"
                        + destory + "   connectstate:" + connectstate + "  scancall_flag:" + scancall_flag);
                return;
            }
            scancall_flag = true;
            pollstate = false;
            scanstate = false;

            // Devices match by advertised name only, compared exactly with the stored
            // peripheralName; a device with no name does not match.
            if ((device == null || peripheralName == null || !(peripheralName.equals(device
                    .getName())))) {
                scancall_flag = false;
                return;
            }
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            waitnofi_int = 0;

            GeilBTServers.this.device = device;
            scanrssi = rssi;
            GeilBTServers.this.rssi = rssi;
            // The connection is started from the handler through message 10, not from this scan
            // callback.
            mHandler.sendEmptyMessage(10);
        }
    };

    private void scan_Result(BluetoothDevice device, int scanrssi) {

        // Checks the device again before connecting: no stored name, or a different name, restarts
        // scanning instead. The connect itself runs on a new short-lived thread.
        if ((null == peripheralName)) {
            connectstate = false;
            printinfo.setPrintLogInfo("GeilBTServers", "w", "连接状态设置为false............... 111 ");
            stopScan(-4);
            startScan(-4);
            return;
        } else if (device == null || !peripheralName.equals(device.getName())) {
            connectstate = false;
            printinfo.setPrintLogInfo("GeilBTServers", "w", "连接状态设置为false............... 333 ");
            endtime = System.currentTimeMillis();
            printinfo.setPrintLogInfo("GeilBTServers", "e", "" + endtime);
            if (scanstate) {
                stopScan(5);
            }
            startScan(3);
            return;
        }
        if (scanstate) {
            connectstate = false;
            printinfo.setPrintLogInfo("GeilBTServers", "w", "连接状态设置为false............... 222 ");
            stopScan(3);
        }
        new Thread() {
            @Override
            public void run() {
                connect(GeilBTServers.this, device);
            }
        }.start();

    }


    /**
     * Closes any earlier handle, starts a new timeline with an S entry and the current rssi, and
     * makes a direct connection attempt (autoConnect false). A null handle or an
     * IllegalArgumentException ends in message 7 and a rescan.
     */
    public BluetoothGatt connect(final Context context, BluetoothDevice device) {

        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            filedata = "";
            filedata = filedata + "开始连接:S" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(
                    System.currentTimeMillis())) + " rssi:" + rssi + ",";
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        } catch (IllegalArgumentException e) {

        }

        if (mBluetoothGatt == null) {
            mHandler.sendEmptyMessage(7);
        }

        return mBluetoothGatt;
    }

    /**
     * Same as the device overload, but first resolves the address through the adapter;
     * getRemoteDevice throws IllegalArgumentException on a malformed address, which also ends in
     * message 7.
     */
    public BluetoothGatt connect(final Context context, String address) {

        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            filedata = "";
            filedata = filedata + "开始连接:S" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(
                    System.currentTimeMillis())) + " rssi:" + rssi + ",";
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        } catch (IllegalArgumentException e) {

        }

        if (mBluetoothGatt == null) {
            mHandler.sendEmptyMessage(7);
        }

        return mBluetoothGatt;
    }

    /**
     * Needs an open connection with discovered services, and returns null when the lock does not
     * expose the custom service.
     */
    private BluetoothGattService getMyBluetoothGattService() {
        return mBluetoothGatt.getService(UUID.fromString(GeilConstant.UUID_GET_MYSERVICE));
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        x = e.values[SensorManager.DATA_X];
        y = e.values[SensorManager.DATA_Y];
        z = e.values[SensorManager.DATA_Z];
        if (listdouble == null) {
            listdouble = new ArrayList<Float>();

        }

        if (listdouble.size() >= 100) {
            listdouble.removeAll(listdouble);
            listdouble = null;
        }

        // Collects 20 magnitudes sqrt(x² + y² + z²); a phone lying still reads about 9.8. Once 20
        // are stored, each further event evaluates them until the handler's movement message
        // clears the list.
        if (listdouble == null || listdouble.size() < 20) {

            listdouble.add((float) Math.sqrt((x * x + y * y + z * z)));
            return;
        }

        if (sensorStateTest()) { // 移动
            printinfo.setPrintSystemInfo("。。。。。。。");
            mHandler.sendEmptyMessage(SENSOR_IS_MOVEMENT);
        } else {
            mHandler.sendEmptyMessage(SENSOR_NOT_MOVEMENT);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private boolean sensorStateTest() {
        boolean sensors = false;

        int num = 0;

        // Counts neighbouring samples that differ by more than 0.1 and reports movement when more
        // than 60 percent do, using an integer percent. With 20 samples, 13 jumps give 1300 / 20 =
        // 65 and mean moving; 12 give exactly 60 and mean still.
        for (int i = 0; i < listdouble.size() - 1; i++) {
            if ((listdouble.get(i) - listdouble.get(i + 1) > 0.1)
                    || (listdouble.get(i) - listdouble.get(i + 1) < -0.1)) {
                num++;
            }
        }
        printinfo.setPrintLogInfo("fange123456", "e", "是否移动: num:" + num);
        if ((num * 100 / listdouble.size()) > 60) {
            sensors = true;
        }

        return sensors;

    }

    private boolean SensorState() {
        boolean sensors = false;

        int numx = 0;
        int numy = 0;
        int numz = 0;

        if (list_x == null) {
            list_x = new ArrayList<Float>();
        }
        if (list_y == null) {
            list_y = new ArrayList<Float>();
        }
        if (list_z == null) {
            list_z = new ArrayList<Float>();
        }

        // Same idea over the per-axis lists: with 20 samples, more than 20 * 3 / 5 = 12 counted
        // steps (13 or more) reports movement and empties the lists.
        if (list_x != null && list_x.size() >= 20) {
            numx = getNum(list_x, list_z, list_z);

            if (numx > (list_x.size() * 3) / 5) {
                list_x = null;
                list_y = null;
                list_z = null;
                list_y = new ArrayList<Float>();
                list_x = new ArrayList<Float>();
                list_z = new ArrayList<Float>();
                sensors = true;
            }

            printinfo.setPrintLogInfo("first", "e", "x:" + numx + "  y:" + numy + " z:"
                    + numz + "  list x:" + list_x.size() + "  list y:" + list_y.size() + " list z:"
                    + list_z.size());
        }

        return sensors;
    }

    private int getNum(List<Float> listx, List<Float> listy, List<Float> listz) {

        int num = 0;

        // Counts each index at most once: a step counts if the first list changed by more than
        // 0.1, else if the second did, else if the third did. The second and third lists must hold
        // at least as many entries as the first, or get throws.
        for (int i = 0; i < listx.size() - 1; i++) {
            if ((listx.get(i + 1) - listx.get(i) > 0.1) || (listx.get(i + 1) - listx.get(i) < -0.1)) {
                num++;
            } else if ((listy.get(i + 1) - listy.get(i) > 0.1)
                    || (listy.get(i + 1) - listy.get(i) < -0.1)) {
                num++;
            } else if ((listz.get(i + 1) - listz.get(i) > 0.1)
                    || (listz.get(i + 1) - listz.get(i) < -0.1)) {
                num++;
            }
        }

        return num;
    }

    /**
     * Set from the battery broadcast; message 21 compares level with the stored value.
     */
    private int level;
    private int total;

    /**
     * 记录rssi的最大值和最小值
     */
    private int maxnum = 0;
    /**
     * Lowest and highest newest-sample values seen by message 5; both 0 means not yet seeded.
     */
    private int mixnum = 0;

    /**
     * 记录当前的电量信息
     **/
    private SharePreferenceUtilforapp utilapp = null;

    /**
     * The file names start with '/', so writeSDCARD appends them directly to the folder path.
     * filedata collects the timeline of one unlock attempt.
     */
    private String filename = null, testfilaname = null, filedata = "";
    /**
     * 记录第一步写完前收到的通知码
     */

    private String blecode_flag = null;

    // 往文件写入电池和刷新时间
    private void writeSDCARD(String data, boolean flag) {

        if (data == null) {

            printinfo.setPrintSystemInfo("data is null");
            return;

        }

        String state = Environment.getExternalStorageState();

        // Writes only when external storage is mounted; otherwise the data is dropped with a log
        // line.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            printinfo.setPrintSystemInfo("SDCARD IS can't use");
            return;
        }

        File folder = new File(Environment.getExternalStorageDirectory(),
                "/geillock/");
        if (!folder.exists()) {
            // mkdir creates only this one folder level under the storage root.
            folder.mkdir();
        }

        File file = null;

        // flag true selects the battery file and false the unlock timeline file; onCreate fixed
        // both names.
        if (flag) {
            file = new File(folder.getPath() + filename);
        } else {
            file = new File(folder.getPath() + testfilaname);
        }

        try {

            if (!file.exists()) {
                file.createNewFile();
            }

            // Opened in append mode and closed in finally, so each call adds to the end of the
            // file and the stream is released even when the write fails.
            FileOutputStream fos = new FileOutputStream(file, true);
            try {
                fos.write(data.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * update notification
     */
    private void updateNotification(String title, String data) {

        noficationintent = new Intent(GeilBTServers.this, GeilBTServers.class);
        pendintintent = PendingIntent.getActivity(GeilBTServers.this, 0, noficationintent, 0);

        notification = new Notification();
        notification.icon = R.drawable.allowpairkey;
        notification.tickerText = "通知";
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Both overloads post with id 1, so each new notification replaces the previous one. It
        // plays the default sound and vibration, and FLAG_AUTO_CANCEL removes it when tapped.
        notificationmanager.notify(1, notification);
    }


    private void updateNotification(int title, int data) {

        noficationintent = new Intent(GeilBTServers.this, WelcomeActivity.class);
        pendintintent = PendingIntent.getActivity(GeilBTServers.this, 0, noficationintent, 0);

        notification = new Notification();
        notification.icon = R.drawable.allowpairkey;
        notification.tickerText = "通知";
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Same id 1 as the other overload; this is the variant that notification codes 0x81 and
        // 0x85 use.
        notificationmanager.notify(1, notification);
    }

}
