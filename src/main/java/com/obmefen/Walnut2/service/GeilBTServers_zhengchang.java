/*
 * Runs a started service that scans for one stored Bluetooth LE lock after the accelerometer
 * reports movement. It connects when the lock's signal is strong enough and writes AES-CCM
 * encrypted commands to open it. A background poll thread starts each LE scan while scanstate is
 * set, and the scan callback, alarm broadcasts and sensor timer post message codes to mHandler on
 * the main thread. The GATT callbacks chain the handshake one operation at a time: service
 * discovery, notification descriptor write, first authentication write, query read, then the
 * unlock write. Notifications from the lock start repeated RSSI reads, judged by
 * GeilPublicMethod.openDoorRSSI, or report success and errors; disconnects run through
 * shutdownConnection, which resets the shared flags for the next scan.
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
 *坚果项目：扫描 连接 开锁
 */
public class GeilBTServers_zhengchang extends Service implements SensorEventListener
{
	
	/**
	 * The single tracked GATT link; connect, startScan and shutdownConnection close it before it
	 * is replaced or dropped.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter; 
	private BluetoothGattService mGattServer;
    /**
     * Every encrypted command is written to mWriteBluetoothGattCharacteristic;
     * mQ1BluetoothGattCharacteristic is read before each command, and its decrypted value supplies
     * the lock-state and serial bytes the command must echo.
     */
    private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic,mQ1BluetoothGattCharacteristic;
    private GeilAuthentionPassword mGeilAuthentionPassword;
    /**
     * mGeilDatabaseBean carries the key id, personal key, lock name, lock data and personal data
     * used in every frame; passworddatabase supplies the unlock distance threshold. Both are read
     * only in onCreate, so later changes to the database apply after the service is created again.
     */
    private KSDatabaseBean mGeilDatabaseBean=null,passworddatabase=null;
    private GeilDatabaseOperate database=null;
    private byte[] earlywritebyte;
    private boolean connectstate;
    private final String TAG ="GeilBTServers";
    /**
     * Tags which command the next characteristic read or write belongs to: 1 after the
     * authentication write, 2 once the RSSI check has passed and the unlock is due, 0 otherwise;
     * shutdownConnection and stopSensor reset it to 0.
     */
    private int write_step=0;
    private AESCCMEncryptDecrypt aesccmdecrypt=null;
	private MediaPlayer mMediaPlayer=null;
	/**
	 * list holds the first 30 RSSI readings of a connection, last holds the values returned by
	 * GeilPublicMethod.arithmeticBTRSSI, and testlist collects every reading; shutdownConnection
	 * gives list and last fresh empty lists, while testlist is never emptied.
	 */
	private List<Integer>list=null,last=null,testlist=new ArrayList<Integer>();
	private Timer timer=null;
	private boolean connectscan=false;
	private String peripheralName;
	/**
	 * rssivalue is the unlock threshold in dBm and becomes -65 when 0; rssi holds the latest scan
	 * or connection reading, scanrssi the reading of the last matching scan result.
	 */
	private int rssi=0,scanrssi=0,rssivalue=0;
	private long starttime=0,endtime=0;
	private BluetoothDevice device=null;
	/**
	 * Shared by the main thread, the poll thread and Bluetooth callbacks, hence volatile.
	 * scanstate asks the poll thread to scan, pollstate keeps it from waiting, destory is true
	 * while the motion window is open, capacity_opendoor_notification lets only the first 0x14
	 * notification per connection start RSSI polling, and thread_state keeps the poll loop alive.
	 */
	private volatile boolean scanstate=false,destory=true,capacity_opendoor_notification=true,thread_state=true,pollstate=true;
	/**
	 * One lazily built AlarmManager, Intent and PendingIntent per timer: scan timeout, wait after
	 * the first write, repeated RSSI reads and the delayed rescan after a disconnect. A null
	 * manager tells init to build all three again.
	 */
	private AlarmManager alarm_readrssi=null,alarm_scan_outtime=null,alarm_unlockfirstwrite=null,alarm_unlock_succesorfail=null;
	private Intent alarm_readrssi_intentdata=null,alarm_scan_outtime_intentdata=null,alarm_unlockfirstwrite_intentdata=null,alarm_unlock_succesorfail_intentdata=null;
	private PendingIntent alarm_readrssi_pi=null,alarm_scan_outtime_pi=null,alarm_unlockfirstwrite_pi=null,alarm_unlock_succesorfail_pi=null;
	/**
	 * Actions carried by those alarms; makeGattUpdateIntentFilter registers each, so
	 * mBroadcastReceiver turns them back into handler codes or scan calls.
	 */
	private String UNLOCK_ACTION="unlock.first.action",DISCONNECTION_ACTION="disconnection.action",CONNECTION_READRSSI_ACTION="connection.readrssi.action",BLESCAN_OUTTIME_ACTION="blescan.outtime.action";
	/**
	 * Selectors for init; VALUE_SENSOR opens a motion window instead of arming an alarm.
	 */
	private final int VALUE_BLESCAN_OUTTIME=0,VALUE_UNLOCK=1,VALUE_CONNECTION_READRSSI=2,VALUE_DISCONNECTION=3,VALUE_SENSOR=4;
	/**
	 * Negative so the sensor messages never collide with the non-negative codes of the Bluetooth
	 * flow in mHandler.
	 */
	private final int SENSOR_IS_MOVEMENT=-10,SENSOR_NOT_MOVEMENT=-11,SENSOR_TIMER=-12;
	private SensorManager sensormanager=null;
	private Sensor sensor=null;
	private PowerManager.WakeLock wakelock=null;
	private PowerManager powermanager=null;
	/**
	 * list_x, list_y and list_z collect one accelerometer window of about 21 samples; they are
	 * replaced when a window is judged and rebuilt on the next sample when null.
	 */
	private List<Float>list_x=null,list_y=null,list_z=null,listtest=null;
	private float x=0,y=0,z=0;
	private Thread_ thread=null;
	private List<Thread> list_thread=new ArrayList<Thread>();
	private List<Integer>listdouble=null;
	private int level,total;
	private File file=null;
	private FileOutputStream fos=null;
	private SharePreferenceUtilforapp utilapp=null;
	/**
	 * Log file names fixed at creation from the wall-clock time; writeSDCARD appends battery lines
	 * to filename and timing lines to testfilaname.
	 */
	private String filename=null,testfilaname=null;
	/**
	 * Returning null means clients cannot bind; the service lives only while started.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	/**
	 * Sets up the sensor, wake lock, key data and broadcast receiver, then starts the poll thread
	 * only when the Bluetooth adapter is available.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		try 
		{
			// Sleeps one second on the main thread before any setup; an interrupt here skips every
			// step below because the catch sits at the end.
			Thread.sleep(1000);
			listtest=new ArrayList<Float>();
			utilapp=new SharePreferenceUtilforapp(this, "btelock_saveaboutapp");
			filename="/batterychange_"+new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis()))+".txt";
			testfilaname="/devtag_"+new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis()))+".txt";
			/**sensor**/
			sensormanager=(SensorManager)getSystemService(SENSOR_SERVICE);
			sensor=sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			powermanager=(PowerManager) this.getSystemService(POWER_SERVICE);
			wakelock=powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "devtag");
			// Not reference counted, so the acquire made on each screen-off is undone by a single
			// release on screen-on or Bluetooth off.
			wakelock.setReferenceCounted(false);
			starttime=System.currentTimeMillis();
			/**第一次连接之前必须要有的数据**/
			mGeilAuthentionPassword=new GeilAuthentionPassword(this);
            aesccmdecrypt=new AESCCMEncryptDecrypt();
            database=new GeilDatabaseOperate(this);
            mGeilDatabaseBean=database.queryAll();
            passworddatabase=database.querypassword();
            if(passworddatabase!=null)
                rssivalue=passworddatabase.getIsautounlock_distance();//取得离手机返回的RSSI值
            // peripheralName stays null when no key exists or its keyid is 0; onLeScan then never
            // reports a device.
            if(mGeilDatabaseBean!=null&&mGeilDatabaseBean.getKeyid()!=0)
                peripheralName=mGeilDatabaseBean.getPeripheralName();
            // Senders must hold GeilConstant.BROADCAST_PERMISSION for their broadcasts to reach
            // this receiver.
            registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
            // destory and scanstate start true, and pollstate starts true, so the poll thread
            // scans on its first pass.
            destory=true;scanstate=true;
            list=new ArrayList<Integer>();last=new ArrayList<Integer>();
            file=new File(Environment.getExternalStorageDirectory(), "opendoor.txt");
            list_x=new ArrayList<Float>();list_y=new ArrayList<Float>();list_z=new ArrayList<Float>();
            
            thread=new Thread_();
            if(initialize(this))
            {
                // Opens the first 30 s window if Bluetooth is on. The poll thread starts only if initialize succeeds.
                if(mBluetoothAdapter.isEnabled())
                    init(null,1*60*1000, VALUE_SENSOR);
                thread.start();
            }
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the default start behaviour of Service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * 广播事件
	 * 如果时间到了，参数一就是后面回调所携带的字符串
	 * @param action
	 * @param time 毫秒级
	 * @param num 闹钟类型
	 */
	private void init(String action,long time,int num)
	{
		// Each alarm object and its PendingIntent are built on the first call and reused, so
		// action is read only then; after a cancel with flag true the next call rebuilds them.
		// One-shot alarms fire time ms from now on the wall clock, the RSSI alarm repeats every
		// time ms on elapsed time, and VALUE_SENSOR ignores both arguments.
		switch (num)
		{
			case VALUE_BLESCAN_OUTTIME:
				if(alarm_scan_outtime==null)
				{
					alarm_scan_outtime=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
					alarm_scan_outtime_intentdata=new Intent();
					alarm_scan_outtime_intentdata.setAction(action);
					// All four PendingIntents use request code 0, but their Intents differ by
					// action, so each gets its own PendingIntent.
					alarm_scan_outtime_pi=PendingIntent.getBroadcast(GeilBTServers_zhengchang.this,0,alarm_scan_outtime_intentdata,0);
				}
				alarm_scan_outtime.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time, alarm_scan_outtime_pi);
				break;
			case VALUE_UNLOCK:
				if(alarm_unlockfirstwrite==null)
				{
					alarm_unlockfirstwrite_intentdata=new Intent();
		    		alarm_unlockfirstwrite_intentdata.setAction(action);
		    		alarm_unlockfirstwrite_pi= PendingIntent.getBroadcast(GeilBTServers_zhengchang.this,0,alarm_unlockfirstwrite_intentdata,0);
				    alarm_unlockfirstwrite= (AlarmManager) getSystemService(ALARM_SERVICE);
				}
				alarm_unlockfirstwrite.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time, alarm_unlockfirstwrite_pi);
				break;
			case VALUE_CONNECTION_READRSSI:
				if(alarm_readrssi==null)
				{
					alarm_readrssi_intentdata=new Intent();
					alarm_readrssi_intentdata.setAction(action);
					alarm_readrssi_pi=PendingIntent.getBroadcast(GeilBTServers_zhengchang.this,0,alarm_readrssi_intentdata,0);
					alarm_readrssi=(AlarmManager)getSystemService(ALARM_SERVICE);
				}
				// Repeats until cancel_alarm_readrssi; the first broadcast is due at once because
				// the start time is now.
				alarm_readrssi.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime(),time,alarm_readrssi_pi);
				break;
			case VALUE_DISCONNECTION:
				if(alarm_unlock_succesorfail==null)
				{
					alarm_unlock_succesorfail_intentdata=new Intent();
					alarm_unlock_succesorfail_intentdata.setAction(action);
					alarm_unlock_succesorfail_pi=PendingIntent.getBroadcast(GeilBTServers_zhengchang.this, 0, alarm_unlock_succesorfail_intentdata, 0);
					alarm_unlock_succesorfail=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
				}
				alarm_unlock_succesorfail.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time,alarm_unlock_succesorfail_pi);
				break;
			case VALUE_SENSOR:
				if(wakelock!=null)
					startSensor(30*1000);
				break;
			default:
				break;
		}
	}

	
	/**
	 * Closes any leftover GATT link, then sets scanstate and wakes the poll thread, which starts
	 * the real scan; num only tags the log line.
	 */
	private void startScan(int num)
	{
		{
			if(mBluetoothGatt!=null)
			{
				mBluetoothGatt.close();
				mBluetoothGatt=null;
			}
			Log.e("devtag", "start :"+num);
			scanstate=true;
			thread.notify_Start();
		}
	}
	
	/**
	 * Clears both poll flags so the poll thread waits after its current pass, cancels the scan
	 * timeout while keeping its alarm object, and stops an active LE scan; num only tags the log.
	 */
	private void stopScan(int num)
	{
		Log.d("devtag", "stop :"+num);
		scanstate=false;pollstate=false;
		cancel_alarm_sanouttime(false);
		if(mBluetoothAdapter!=null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}
	
	/**
	 * Ends a motion window: cancels the timer, drops the sample lists, releases every alarm
	 * object, marks the service idle and closes any connection before stopping the scan.
	 */
	private  void stopSensor()
	{
        if(timer!=null)
        {
            timer.cancel();
            timer=null;
        }
		list_x=null;list_y=null;list_z=null;//数据清空
        write_step=0;
        try
        {
            sensormanager.unregisterListener(GeilBTServers_zhengchang.this);
            sensormanager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);//重新注册加速度传感器，以免错过开锁
            cancel_alarm_firstwrite(true);
            cancel_alarm_readrssi(true);
            cancel_alarm_sanouttime(true);
            cancel_alarm_unlocksuccess(true);
            // shutdownConnection on the next lines sets capacity_opendoor_notification,
            // connectscan and scanstate again, so the values written here are overridden.
            scanstate=false;connectscan=false;capacity_opendoor_notification=false;
            // With destory false the next startSensor takes its reactivation branch, and a later
            // GATT disconnect posts 8 instead of rescanning.
            destory=false;connectstate=false;
            shutdownConnection(-1);
            stopScan(-1);
        }
        catch (Exception ex ) 
        {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Starts or extends the motion window: a pending timer is replaced, so each movement pushes
	 * the end back by time ms; when it fires, SENSOR_TIMER makes stopSensor close the window.
	 * Example: movements at 0 s and 20 s with time 30 000 end the window at 50 s.
	 */
	private void startSensor(long time)
	{
		if(destory)//服务处于运行状态
		{
			if(timer!=null)
			{
				timer.cancel();
				timer=null;
			}
			
			thread_state=true;
			capacity_opendoor_notification=true;
			timer=new Timer();
			Log.e(TAG, "time:"+time);
			timer.schedule(new TimerTask() {
				
				@Override
				public void run()
				{
					mHandler.sendEmptyMessage(SENSOR_TIMER);
				}
			}, time);
		}
		else//服务已停止时重新激活
		{
			// The service was idle, so scanning is resumed before the new timer is armed.
			startScan(-1);
			if(timer!=null)
			{
				timer.cancel();
				timer=null;
			}
			destory=true;
			thread_state=true;
			capacity_opendoor_notification=true;
			timer=new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run()
				{
					mHandler.sendEmptyMessage(SENSOR_TIMER);
				}
			}, time);
		}
	}
	
	/**
	 * Stops timers, alarms, connection, receiver, sensor and scan, releases the wake lock, then
	 * wakes the poll thread so it can leave its loop.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}
		try
		{
			cancel_alarm_firstwrite(true);
			cancel_alarm_readrssi(true);
			cancel_alarm_sanouttime(true);
			cancel_alarm_unlocksuccess(true);
			scanstate=false;capacity_opendoor_notification=true;connectscan=false;
			// thread_state must be false before notify_Start below, so the woken poll thread exits
			// instead of scanning again.
			destory=false;connectstate=false;thread_state=false;
			shutdownConnection(3);
			
			try{
				unregisterReceiver(mBroadcastReceiver);
				sensormanager.unregisterListener(GeilBTServers_zhengchang.this);
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
			stopScan(0);
			if(wakelock!=null&&wakelock.isHeld())
				wakelock.release();
			// Comes after stopScan, which clears pollstate; the thread wakes, sees scanstate and
			// thread_state false and ends.
			thread.notify_Start();
		}
		catch (Exception ex ) 
        {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Runs on the main thread and orders the work posted by the scan callback, GATT callbacks,
	 * alarm broadcasts, sensor events and the motion timer; several cases post further codes to
	 * chain the next step.
	 */
	private Handler mHandler = new Handler()
	{
        public void handleMessage(Message msg) 
        {
        	switch (msg.what)
        	{
	        	// Posted when the lock sends 0x11 after the unlock command was written.
	        	case 0/*OPC_OPENDOOR_SUCCESS*/:
	        		try 
	        		{
						// Cleared first so that case 7, posted next, arms the rescan after the
						// disconnect.
						connectscan=false;
						mHandler.sendEmptyMessage(7);
						mMediaPlayer=MediaPlayer.create(GeilBTServers_zhengchang.this, R.raw.opendoor);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.start();
					} catch (Exception e) {
					}
	        		// MediaPlayer.create returns null on failure; the completion listener frees
	        		// each player after one play.
	        		if(mMediaPlayer!=null)
	        		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							mp.reset();
							mp.release();
						}
					});
	        		Toast.makeText(GeilBTServers_zhengchang.this, "开锁成功", Toast.LENGTH_SHORT).show();
					break;
				case 1/*OPC_ERROR_DELETEKEYERROR*/:
					Toast.makeText(GeilBTServers_zhengchang.this, "钥匙已经被删除或者连接到错误的服务器", Toast.LENGTH_LONG).show();
					break;
				case 2/*OPC_DENY_AUTOUNLOCK*/:
					Toast.makeText(GeilBTServers_zhengchang.this, "钥匙状态被禁止开锁,请到钥匙管理设置", Toast.LENGTH_LONG).show();
					break;
				case 3/*OPC_ERROR_DELETEIMMEDIATELY*/:
					Toast.makeText(GeilBTServers_zhengchang.this, "钥匙已经被删除,请重新配制", Toast.LENGTH_LONG).show();
					// Stopping then starting resets the poll flags and runs a new scan pass right
					// away.
					stopScan(-2);
					startScan(-2);
					break;
	        	// Closes the link and tells the user the lock did not respond.
	        	case 4://连接超时
					shutdownConnection(4);
	        		Toast.makeText(GeilBTServers_zhengchang.this, "连接超时，请检查门锁是否正常工作", Toast.LENGTH_SHORT).show();
					break;
	        	// Collects readings from the RSSI alarm: the first 30 fill list, later ones go
	        	// with list to GeilPublicMethod.arithmeticBTRSSI, whose result replaces last while
	        	// last has fewer than 5 entries, and the next reading after that makes the
	        	// decision.
	        	case 5://读取RSSI成功
					if(list==null)
						list=new ArrayList<Integer>();
					if(last==null)
						last=new ArrayList<Integer>();
					if(testlist==null)
						testlist=new ArrayList<Integer>();
	        		testlist.add(rssi);
	        		if(list!=null&&list.size()<30)
	        			list.add(rssi);
	        		else if(last!=null&&last.size()<5)
	        				last=GeilPublicMethod.arithmeticBTRSSI(list, rssi, 0,last);
		        	else
		        	{
		        		writeSDCARD("rssi获取耗时:H"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",",false);
						// A stored threshold of 0 means none was set; -65 dBm is used instead.
						if(rssivalue==0)
							rssivalue=-65;
		        		// On success case 6 sends the unlock command; otherwise RSSI polling stops
		        		// and case 9 plays the out-of-range sound and disconnects.
		        		if(GeilPublicMethod.openDoorRSSI(last, rssivalue, 0, 0))//满足开锁条件的时候
		        		{
			        		mHandler.sendEmptyMessage(6);
		        			writeSDCARD("计算rssi结束耗时:J"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+";\r\n",false);
		        		}
						else//当不满足开锁条件的时候
		        		{
		        			cancel_alarm_readrssi(false);
		        			mHandler.sendEmptyMessage(9);
		        		}
					}
					break;
	        	// Stops scanning and RSSI polling, sets write_step 2 and reads the query
	        	// characteristic; onCharacteristicRead then builds the unlock frame ending in 4.
	        	case 6://达到开锁条件的时候进行开锁
					stopScan(1);
					cancel_alarm_readrssi(false);
					if(mGattServer!=null&&mQ1BluetoothGattCharacteristic!=null)
					{
						write_step=2;
						readCharacteristic(mQ1BluetoothGattCharacteristic);
					}
					break;
	        	// Disconnect-and-rescan path. shutdownConnection has just cleared connectscan, so
	        	// whenever destory is true the 100 ms DISCONNECTION_ACTION alarm is armed, and its
	        	// broadcast calls startScan if no link was set up meanwhile.
	        	case 7://断开连接后重新扫描
					shutdownConnection(5);
					if(destory&&!connectscan)//有可能已经是manual_scan,所以要避免主动扫描
					{
						connectscan=true;
						cancel_alarm_unlocksuccess(false);//取消计数器，终端解锁成功
						init(DISCONNECTION_ACTION, 100, VALUE_DISCONNECTION);//断开连接之后立即扫描
					}
					break;
	        	case 8://断开连接
					shutdownConnection(6);
					break;
				// connectstate acts as a latch, so scan results queued before stopLeScan took
				// effect do not start a second connection.
				case 10://扫描到目标设备后的处理
					cancel_alarm_sanouttime(false);
					if(mBluetoothAdapter!=null)
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					if(!connectstate)
					{
						connectstate=true;
						scan_Result(device,rssi);
					}
					break;
				// Posts 7 before playing so the disconnect and rescan are queued ahead of the
				// sound.
				case 9://不满足开锁条件，断开并提示
					try {
						mHandler.sendEmptyMessage(7);
						mMediaPlayer=MediaPlayer.create(GeilBTServers_zhengchang.this, R.raw.test);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							mp.reset();mp.release();
						}
					});
					break;
				// Shown by errorstatus for status 129.
				case 17:
					Toast mToast = Toast.makeText(GeilBTServers_zhengchang.this, R.string.gatt_error_about_noti, Toast.LENGTH_LONG);
					mToast.show();
					break;
				// Shown by errorstatus for status 133.
				case 18:
					Toast mToast2 = Toast.makeText(GeilBTServers_zhengchang.this, R.string.gatt_error_about_noti_other, Toast.LENGTH_LONG);
					mToast2.show();
					break;
				case 16:
					try {
						mMediaPlayer=MediaPlayer.create(GeilBTServers_zhengchang.this, R.raw.beep);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							mp.reset();mp.release();
						}
					});
					break;

				// The window was judged still; only the sample lists restart.
				case SENSOR_NOT_MOVEMENT:
					list_x=null;list_y=null;list_z=null;listdouble=null;
					list_x=new ArrayList<Float>();list_y=new ArrayList<Float>();list_z=new ArrayList<Float>();
					break;
				// Movement restarts the sample lists and extends or reopens the 30 s motion
				// window.
				case SENSOR_IS_MOVEMENT:
					list_x=null;list_y=null;list_z=null;listdouble=null;
					list_x=new ArrayList<Float>();list_y=new ArrayList<Float>();list_z=new ArrayList<Float>();
					if(destory)
					{
					}
					startSensor(30*1000);
					break;
				// The motion window ran out with no new movement.
				case SENSOR_TIMER:
					stopSensor();
					break;
				case 20:
					try {
						mMediaPlayer=MediaPlayer.create(GeilBTServers_zhengchang.this, R.raw.beep);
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
				// Logs the battery level only when it differs from the saved one. Example: saved
				// 80, new 79 stores 79 and appends a B: line to the battery log; new 80 only
				// prints.
				case 21:
					int level_util=utilapp.getBattery();
					if(level-level_util!=0)//当电量变化等于0 时候不进行本地保存，以此来减少服务调用时的耗电
					{
						utilapp.setBattery(level);
						writeSDCARD("B:"+level+",T:"+new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis()))+"\r\n", true);
					}
					else
						System.out.println("当前获取的电量值:"+level+"  本地保存的电量值:"+utilapp.getBattery());
					break;
				// The 5 s scan ran out without a matching device; stop and start begin a fresh
				// pass with a new timeout.
				case 100:/**扫描超时后重新扫描**/
					stopScan(6);startScan(4);
					break;
	        	default:
	        		break;
        	}
        }
    };
	/**
	 * Called for each LE advertisement while the service is active and not connected. Any result
	 * clears scanstate and pollstate so the poll thread waits; only a device named peripheralName
	 * is stored and passed on as code 10, and other names leave the 5 s timeout to restart the
	 * scan.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			if(destory&&!connectstate)//服务运行中并且未连接成功
			{
				scanstate=false;pollstate=false;
					if(device!=null&&peripheralName!=null&&peripheralName.equals(device.getName()))
					{
						GeilBTServers_zhengchang.this.device=device;//设备全局变量
						scanrssi=rssi;GeilBTServers_zhengchang.this.rssi=rssi;
						mHandler.sendEmptyMessage(10);
					}
			}
		}
	};
	
    /**
     * Callbacks arrive off the main thread; each passes its status to errorstatus and issues at
     * most the next GATT operation, so operations never overlap.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() 
	{	
		@Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			errorstatus(status);
         if (newState == BluetoothProfile.STATE_CONNECTED) 
         {
            Log.i(TAG, "Connected to GATT.");
            connectstate=true;
            if(mBluetoothGatt!=null)
            	mBluetoothGatt.discoverServices();
         } 
         else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
         {
            connectstate=false;
            scanstate=true;connectscan=false;
            Log.i(TAG, "Gatt Disconnected  "+destory);
            if(destory)
            {
            	mHandler.sendEmptyMessage(7);
            }
            else
            {
            	mHandler.sendEmptyMessage(8);
                Log.v(TAG, "service is stop!");
            }
         }
		 
		}
		// A good reading goes to case 5; a failed one sets rssi to 0 and posts nothing, so the
		// next alarm tick tries again.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) 
		{
			super.onReadRemoteRssi(gatt, rssi, status);
			errorstatus(status);
			if(status==0)
			{
				GeilBTServers_zhengchang.this.rssi=rssi;
				mHandler.sendEmptyMessage(5);
			}
			else
			{
				GeilBTServers_zhengchang.this.rssi=0;
			}
		}
	    
	    
		
	    // Finds the lock service and subscribes to NOTI_UUID; the descriptor write result in
	    // onDescriptorWrite continues the handshake, and without the service the handshake stops
	    // here.
	    @Override
	    // New services discovered
	    public void onServicesDiscovered(BluetoothGatt gatt, int status)
	    {
	    	errorstatus(status);
	    	if (status == BluetoothGatt.GATT_SUCCESS) 
	    	{
	            Log.i(TAG, "Discovered GATT services.");
	            mGattServer=getMyBluetoothGattService();
				if(mGattServer!=null)
                {
                   if(mGattServer.getCharacteristics()!=null)
				    	setCharacteristicNotification(mGattServer.getCharacteristic(UUID.fromString(GeilConstant.NOTI_UUID)), true);
                }
	        }
	    };
	    
	    
	    // Only write_step 1 advances: it reads the query characteristic and arms the 15 s
	    // UNLOCK_ACTION alarm, which closes the link through case 8 unless a 0x14 notification
	    // cancels it first.
	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	                                        BluetoothGattCharacteristic characteristic,
	                                        int status) {
	    	errorstatus(status);
	        if (status == BluetoothGatt.GATT_SUCCESS) 
	        {
				if(write_step==1)
				{
					if(mGattServer!=null)
					{
						mQ1BluetoothGattCharacteristic=mGattServer.getCharacteristic(UUID.fromString(GeilConstant.Query1_Control_UUID));
				        if(mQ1BluetoothGattCharacteristic!=null)
				        {
				        	readCharacteristic(mQ1BluetoothGattCharacteristic);
				        	init(UNLOCK_ACTION, 15*1000, VALUE_UNLOCK);//开始计数
				        	writeSDCARD("开始等待开锁通知:W"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",",false);
				        }
					}
				}
				else if(write_step==2)
				{
					System.out.println("开锁成功");
				}
				else if(write_step==3)
				{
					
				}
	        } 
	        else 
	        {
	        	System.out.println("onCharacteristicWrited write false.");
	        }
	     
	    };
	    
	    
	    
	    // With notifications enabled, builds the authentication frame with
	    // GeilAuthentionPassword.WriteFirst, encrypts it with AES-CCM using a fresh 13-byte nonce
	    // and the personal key, and writes it with write_step set to 1.
	    @Override
	    public void onDescriptorWrite(BluetoothGatt gatt,
	                                        BluetoothGattDescriptor descriptor,
	                                        int status) 
	    {
	    	errorstatus(status);
	        if (status == BluetoothGatt.GATT_SUCCESS) 
	        {
	        	if(mGattServer!=null)
                {   //最后一步发送writedescription。
                    mWriteBluetoothGattCharacteristic=mGattServer.getCharacteristic(UUID.fromString(GeilConstant.WRITE_UUID));
                    if(mGeilAuthentionPassword!=null&&mGeilDatabaseBean!=null)
                       earlywritebyte=mGeilAuthentionPassword.WriteFirst(mGeilDatabaseBean);//生成第一次发送数据
                    else
                    	Log.e(TAG, "mGeilAuthentionPassword:"+mGeilAuthentionPassword+" ,mGeilDatabaseBean:"+mGeilDatabaseBean);
                    if(earlywritebyte!=null)
                    {
                    	int keyid=mGeilDatabaseBean.getKeyid();
						String Personalkey=mGeilDatabaseBean.getPersonalkey();
						byte[]encryptnonce=GeilPublicMethod.randomNonce(13);
						// (byte)keyid keeps only the low 8 bits, e.g. key id 258 becomes 2.
						byte[]aad={(byte)keyid,0x27};
						byte[] earlywritebyte_post= aesccmdecrypt.encryptFinish(earlywritebyte,encryptnonce,aad,Personalkey.getBytes());
                    	mWriteBluetoothGattCharacteristic.setValue(earlywritebyte_post);
                    	write_step=1;
                    	Write(mWriteBluetoothGattCharacteristic);
                    }
                }
	        }
	    };
	    
	    // Handles only query-characteristic reads; the value is decrypted with the personal key
	    // and must give at least 14 bytes, otherwise the read is dropped with no retry.
	    @Override
	    // Result of a characteristic read operation
	    public void onCharacteristicRead(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) 
	    {
	    	if (status == BluetoothGatt.GATT_SUCCESS) 
	    	{
	    		errorstatus(status);
	    		if(UUID.fromString(GeilConstant.Query1_Control_UUID).equals(characteristic.getUuid()))
                {
	    			byte[] data=characteristic.getValue();
	    			if(data==null)
	    				return;
	    				byte[] readdata=	aesccmdecrypt.decryptFinish(data, mGeilDatabaseBean.getPersonalkey().getBytes());
	    			if(readdata==null||readdata.length<14)
	    				return;
	    			byte[] service_time=new byte[4];
	    			System.arraycopy(readdata, 10, service_time, 0, 4);
	    			if(mWriteBluetoothGattCharacteristic!=null)
                    {
                        // 14-byte unlock frame: 0x81, lock-state bytes from readdata[2..3], serial
                        // bytes from readdata[4..7], the first two bytes of the lock data, the key
                        // id, the constant 2, the first two bytes of the personal data, and a
                        // final step byte.
                        byte[] unlock_data=new byte[14];
                        unlock_data[0]=(byte)0x81;
                        System.arraycopy(readdata,2,unlock_data,1,2);//开锁，实时锁状态 2byte
                        System.arraycopy(readdata,4,unlock_data,3,4);//当前流水号 4byte
                        System.arraycopy(mGeilDatabaseBean.getLockdata().getBytes(),0,unlock_data,7,2);//来自第一次安全认证
                        unlock_data[9]=(byte)mGeilDatabaseBean.getKeyid();
                        unlock_data[10]=2;
                        System.arraycopy(mGeilDatabaseBean.getPersonaldata().getBytes(),0,unlock_data,11,2);
                        // The final byte is 3 after the authentication write, which also resets
                        // write_step so the write callback stops there, and 4 for the unlock from
                        // case 6; any other step leaves it 0.
                        if(write_step==1)
                        {
                        	unlock_data[13]=3;
                        	write_step=0;
                        }
                        else if(write_step==2)
                        	unlock_data[13]=4;
                        byte[]encryptnonce=GeilPublicMethod.randomNonce(13);
                        // Encrypted like the first write but with 0x25 as the second
                        // additional-data byte.
                        byte[]aad={(byte)mGeilDatabaseBean.getKeyid(),0x25};
                        byte[] unlock_data_post= aesccmdecrypt.encryptFinish(unlock_data,encryptnonce,aad,mGeilDatabaseBean.getPersonalkey().getBytes());
                        mWriteBluetoothGattCharacteristic.setValue(unlock_data_post);
   					 	Write(mWriteBluetoothGattCharacteristic);
                   }
	    		}
	    	}
	    };

	    // Dispatches on the first notification byte formatted as lowercase hex, e.g. byte 0x85
	    // gives "0x85". 0x11 reports success when write_step is 2; 0x81, 0x85 and 0x86 close the
	    // link and show their own message; 0x14 starts RSSI polling once per connection; 0x15
	    // disconnects and rescans.
	    @Override
	    // Characteristic notification
	    public void onCharacteristicChanged(BluetoothGatt gatt,
	                                        BluetoothGattCharacteristic characteristic) 
	    {
	    	if(UUID.fromString(GeilConstant.NOTI_UUID).equals(characteristic.getUuid()))
	    	{
	    		byte[] data=characteristic.getValue();
	    		if(data==null||data.length==0)
	    			return;
	            final String BTL_CODE=String.format("0x%02x", data[0]);
	            // Set for any notification; each branch that ends the exchange clears it again.
	            connectstate=true;
	            if(BTL_CODE.equals("0x11"))
	    		{
	    			connectstate=false;
	    			if(write_step==2)
	    				mHandler.sendEmptyMessage(0);
	    		}
	    		else if("0x81".equals(BTL_CODE))
	    		{
	    			shutdownConnection(0);
	    			connectstate=false;
	    			mHandler.sendEmptyMessage(1);
	    		}
	    		else if ("0x85".equals(BTL_CODE)) 
	    		{
	    			shutdownConnection(1);
	    			connectstate=false;
	    			mHandler.sendEmptyMessage(2);
	    		}
	    		else if("0x86".equals(BTL_CODE))
	    		{
	    			shutdownConnection(2);
	    			connectstate=false;
	    			mHandler.sendEmptyMessage(3);
	    		}
	    		else if("0x14".equals(BTL_CODE))
	    		{
	    			starttime=System.currentTimeMillis();
	    			if(capacity_opendoor_notification)
	    			{
	    				capacity_opendoor_notification=false;
	    				cancel_alarm_firstwrite(false);//取消第一次写的等待
	    				init(CONNECTION_READRSSI_ACTION, 20, VALUE_CONNECTION_READRSSI);
	    				writeSDCARD("获得通知，开始读取RSSI数据:D"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+",",false);
	    			}
	    		}
	    		else if("0x15".equals(BTL_CODE))
	    		{
	    			mHandler.sendEmptyMessage(7);
	    		}
	    	}
	    }
	};
	


	/**
	 * Opens a GATT link without auto-connect, closing the previous one first because only one is
	 * kept. scan_Result calls it on a worker thread; if connectGatt returns null or throws
	 * IllegalArgumentException, case 7 is posted so scanning resumes.
	 */
	public BluetoothGatt connect(final Context activity,BluetoothDevice device)
	{
		try
		{
			if(mBluetoothGatt!=null)
			{
				mBluetoothGatt.close();mBluetoothGatt=null;
			}
			Log.e(TAG, "准备链接时的rssi:"+rssi);
			writeSDCARD("开始连接:S"+new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()))+" rssi:"+rssi+",",false);
			mBluetoothGatt = device.connectGatt(activity, false, mGattCallback);
		}
		catch (IllegalArgumentException ex) 
		{
		}
		if (mBluetoothGatt == null)
		{
			mHandler.sendEmptyMessage(7);
		}
		return mBluetoothGatt;
	}
	
	
	
	/**
	 * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to the NOTI_UUID2
	 * descriptor so the lock sends them; the result arrives in onDescriptorWrite.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) 
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		
		final BluetoothGattDescriptor descriptor =characteristic.getDescriptor(UUID.fromString(GeilConstant.NOTI_UUID2));
		{
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Queues a characteristic write; the result comes back in onCharacteristicWrite.
	 */
	public void Write(BluetoothGattCharacteristic characteristic )
	{
	        mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Does nothing without an adapter or link; the value arrives in onCharacteristicRead.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Returns null when the lock offers no UUID_GET_MYSERVICE service.
	 */
	private BluetoothGattService getMyBluetoothGattService()
	{
		return mBluetoothGatt.getService(UUID.fromString(GeilConstant.UUID_GET_MYSERVICE));
	}

	/**
	 * Resets all per-connection state and closes the GATT link. It sets scanstate but does not
	 * wake the poll thread, so a scan follows only after a later startScan; num is not read.
	 */
	private void shutdownConnection(int num)
	{
		write_step=0;
		cancel_alarm_firstwrite(false);
		list=null;last=null;
		list=new ArrayList<Integer>();last=new ArrayList<Integer>();
		
		connectstate=false;
		capacity_opendoor_notification=true;connectscan=false;
		scanstate=true;//启动循环扫描
		if (mBluetoothGatt == null) 
		{
			Log.e(TAG, "gatt is null................................");
		}
		else
		{
			mBluetoothGatt.disconnect();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			mBluetoothGatt.close();
			mBluetoothGatt=null;
		}
	}

	/**
	 * Resolves the Bluetooth manager and adapter once and returns false only if either is missing.
	 * A disabled adapter still returns true but closes the motion window and releases the wake
	 * lock, so nothing scans until the STATE_ON broadcast.
	 */
	public boolean initialize(Context context)
	{
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through BluetoothManager.
		if (mBluetoothManager == null)
		{
			mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) 
			{
				return false;
			}
		}

		if (mBluetoothAdapter == null) 
		{
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) 
			{
				return false;
			}
			if (!mBluetoothAdapter.isEnabled())//蓝牙未打开时停止传感器监听
			{
				stopSensor();
				sensormanager.unregisterListener(this);
				if(wakelock!=null&&wakelock.isHeld())
					wakelock.release();
			}
		} 
		return true;
	}
	
	/**
	 * Copies mBluetoothGatt into a local first, so the null check and the call use the same object
	 * even if another thread clears the field in between.
	 */
	private void readRssi()
	{
		BluetoothGatt gatt=mBluetoothGatt;
		if(gatt!=null)
			gatt.readRemoteRssi();
	}
	
	/**
	 * Acts on a matching scan result. Example with no stored threshold: rssivalue becomes -65, so
	 * -60 dBm stops the scan and connects on a new thread, while -70 dBm restarts the scan. A null
	 * peripheralName or another device name also restarts it.
	 */
	private void scan_Result(final BluetoothDevice device,int scanrssi)
	{
		if(peripheralName!=null)
		{
			if(device!=null &&peripheralName.equals(device.getName()))
			{
			  if(rssivalue==0)
				  rssivalue=-65;
      		  if(scanrssi>=rssivalue&&rssivalue!=0)//扫描到的信号强度达到开锁距离时连接
      		  {
	      			if(scanrssi==0)
	      			{
	      				connectstate=false;
	      			}
	      			else
	      			{
	      				if(scanstate)
	      				{
	      					connectstate=false;
	      					stopScan(3);
	      				}
	      				new Thread(){
	      					public void run(){
	      						connect(GeilBTServers_zhengchang.this,device);
	      					}
	      				}.start();
	      			}
	      		}
      		  else	//如果rssi小于 手机配制时的rssi，则扫描
      		  {
      			  // Whatever scanstate was, this branch ends with startScan(2), which wakes the
      			  // poll thread for a new pass.
      			  Log.e(TAG, "rssi is zero:"+scanrssi+" ，连接时的rssi:"+rssi+"  设备地址:"+device.getAddress()+" ,设备名:"+device.getName());
      			  connectstate=false;
      			  if(scanstate)
      				  stopScan(-6);
      			  else
      				  startScan(-5);
      			  if(scanstate)
      				  stopScan(4);
      			  startScan(2);
      		  }
			}
			else
			{	//设备不匹配时重新扫描
				connectstate=false;
				endtime=System.currentTimeMillis();
				Log.e(TAG, endtime+"");
				if(scanstate)
					stopScan(5);
				startScan(3);
			}

		}
		else
		{
			connectstate=false;
			stopScan(-4);
			startScan(-4);
		}
	}
	
	/**
	 * Acts only on status 129 and 133: each shows its own toast and a beep, closes the link and,
	 * while destory is true, posts case 7 to rescan. Other values fall through, and callers check
	 * success themselves.
	 */
	private void errorstatus(int statu)
	{
		if(statu==129)
		{
			mHandler.sendEmptyMessage(17);
			mHandler.sendEmptyMessage(16);
			if(mBluetoothAdapter!=null)
			{
				shutdownConnection(129);
				if(mBluetoothGatt==null&&destory==true)
					mHandler.sendEmptyMessage(7);
			}
		}
		else if(statu==133)
		{
			mHandler.sendEmptyMessage(18);
			mHandler.sendEmptyMessage(16);
			if(mBluetoothAdapter!=null)
			{
				shutdownConnection(133);
				if(mBluetoothGatt==null&&destory==true)
					mHandler.sendEmptyMessage(7);
			}
		}
	}
	
	/**
	 * Alarm actions share the filter with system broadcasts; ACTION_BATTERY_CHANGED is sticky, so
	 * the current battery state arrives as soon as the receiver registers.
	 */
	private  IntentFilter makeGattUpdateIntentFilter()
	{
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙状态改变的广播事件  
        intentFilter.addAction(UNLOCK_ACTION);//开锁等待命令的广播事件
        intentFilter.addAction(DISCONNECTION_ACTION);
        intentFilter.addAction(CONNECTION_READRSSI_ACTION);
        intentFilter.addAction(BLESCAN_OUTTIME_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        return intentFilter;
    }
	
	/**
	 * Plays a raw resource once and releases the player when it completes, the same pattern the
	 * handler's sound cases repeat inline.
	 */
	private void startMusic(int id)
	{
		try
		{
			mMediaPlayer=MediaPlayer.create(GeilBTServers_zhengchang.this, id);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
		} 
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.reset();
				mp.release();
			}
		});
	}
	
    /**
     * Runs on the main thread and maps each registered broadcast to its reaction; the alarm
     * actions mostly forward to mHandler codes.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
    {
    	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		if(intent!=null)
            {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                	// Bluetooth on/off状态改变
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) 
                    {
                    	
                        // Reads the adapter state directly rather than the broadcast extra. Off
                        // closes the motion window; on re-registers the accelerometer, holds the
                        // wake lock and opens a 30 s window.
                        switch (mBluetoothAdapter.getState()) 
                        {
                            case BluetoothAdapter.STATE_OFF:
                            	if(!mBluetoothAdapter.isEnabled())
                            	{
                            		stopSensor();
                            		sensormanager.unregisterListener(GeilBTServers_zhengchang.this);
                            		if(wakelock!=null&&wakelock.isHeld())
                            			wakelock.release();
                            	}
                            	break;
                            case BluetoothAdapter.STATE_ON:// 开启蓝牙
                            	sensormanager.unregisterListener(GeilBTServers_zhengchang.this);
                            	sensormanager.registerListener(GeilBTServers_zhengchang.this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                            	wakelock.acquire();
                            	startSensor(30*1000);
                                break;
                        }

                    }
                }
                else if(UNLOCK_ACTION.equals(action))
                {
                	// The 15 s wait after the first write ran out before a 0x14 notification
                	// cancelled it.
                	mHandler.sendEmptyMessage(8);//开锁未成功
                }
                else if (BLESCAN_OUTTIME_ACTION.equals(action))
                {
                	mHandler.sendEmptyMessage(100);//扫描设备超时
				}
                else if(CONNECTION_READRSSI_ACTION.equals(action))
                {
                	// Each RSSI alarm tick reads the signal; once the link is gone the repeating
                	// alarm is cancelled and case 8 closes what is left.
                	if(mBluetoothGatt!=null)
                		readRssi();
                	else
                	{
                		cancel_alarm_readrssi(false);
                		mHandler.sendEmptyMessage(8);//连接已不存在，关闭连接
                	}
                }
                else if (DISCONNECTION_ACTION.equals(action))//断开连接
                {
                	// Scanning resumes only if no new connection came up in the 100 ms since case
                	// 7.
                	if(!connectstate)
                    	startScan(1);
				}
                else if(Intent.ACTION_SCREEN_OFF.equals(action))
                {
                	// With the screen off the partial wake lock keeps the CPU running for sensor
                	// events, and the listener is registered again.
                	wakelock.acquire();
                	sensormanager.unregisterListener(GeilBTServers_zhengchang.this);
                	sensormanager.registerListener(GeilBTServers_zhengchang.this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                else if(Intent.ACTION_SCREEN_ON.equals(action))
                {
                	if(wakelock!=null&&wakelock.isHeld())
                		wakelock.release();
                }
                else if(Intent.ACTION_BATTERY_CHANGED.equals(action))//广播接收器，当电量发生变化后调用
                {
              	    // level feeds case 21; scale defaults to 100 and is kept in total.
              	    level = intent.getIntExtra("level", 0);
              	    total = intent.getIntExtra("scale", 100);
              	    Log.e("devtag520", "电量变化:"+level);
              	    mHandler.sendEmptyMessage(21);
                }
            }
    	}
    };
    
	/**
	 * Cancels the pending alarm; flag true also drops the AlarmManager reference so the next init
	 * rebuilds its Intent and PendingIntent. The three methods below follow the same rule.
	 */
	private void cancel_alarm_sanouttime(boolean flag)
	{
		if(alarm_scan_outtime!=null)
            alarm_scan_outtime.cancel(alarm_scan_outtime_pi);
		if(flag==true)
			alarm_scan_outtime=null;
	}
	
	private void cancel_alarm_unlocksuccess(boolean flag)
	{
		if(alarm_unlock_succesorfail!=null)
			alarm_unlock_succesorfail.cancel(alarm_unlock_succesorfail_pi);
		if(flag==true)
			alarm_unlock_succesorfail=null;
	}
	
	private void cancel_alarm_readrssi(boolean flag)
	{
		if(alarm_readrssi!=null)
			alarm_readrssi.cancel(alarm_readrssi_pi);
		if(flag==true)
			alarm_readrssi=null;
	}
	
	private void cancel_alarm_firstwrite(boolean flag)
	{
		if(alarm_unlockfirstwrite!=null)
			alarm_unlockfirstwrite.cancel(alarm_unlockfirstwrite_pi);
		 if(flag==true)
			 alarm_unlockfirstwrite=null;
	}
	
	/**
	 * Starts LE scans off the main thread. It waits while pollstate is false and notify_Start
	 * wakes it; each pass with scanstate set calls stopScan, which clears both flags, so each
	 * wake-up starts one scan bounded by a 5 s timeout alarm.
	 */
	private class Thread_ extends Thread
	{
		@Override
		public void run()
		{
			while(thread_state)
			{
				if(!pollstate)
				{
					try
					{
						synchronized (this)
						{
							// Checked again under the lock notify_Start holds, so a wake-up
							// between the first check and wait is not lost.
							if(!pollstate)
								wait();
						}
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				if(scanstate)
				{
					stopScan(-5);//先停止扫描，保证每个scan周期内只进行一次操作
					init(BLESCAN_OUTTIME_ACTION,5*1000, VALUE_BLESCAN_OUTTIME);//5秒后扫描超时
					if(mBluetoothAdapter!=null)
						mBluetoothAdapter.startLeScan(mLeScanCallback);//扫描结果只在回调中返回
				}
			}
		}
		
		/**
		 * Sets pollstate and notifies under the same lock the poll loop waits on.
		 */
		public void notify_Start()
		{
			synchronized (this)
			{
				pollstate=true;
				notify();
			}
		}
	}
	
	/**
	 * Builds windows of accelerometer samples. Once list_x holds 20, each further sample is added
	 * and SensorState judges the window, posting a movement or still code; both handler cases
	 * replace the lists, so a new window begins. listtest keeps up to 100 x values and is then
	 * dropped.
	 */
	@Override
	public void onSensorChanged(SensorEvent e)
	{
		x=e.values[0];
        y=e.values[1];
        z=e.values[2];
        
        if(listtest==null)
        	listtest=new ArrayList<Float>();
        if(listtest.size()>=100)
        {
        	listtest.removeAll(listtest);
        	listtest=null;
        }
        else
        	listtest.add(x);
        if(list_x!=null&&list_x.size()>=20)
    	 {
            list_x.add(x);
            list_y.add(y);
            list_z.add(z);
            if(SensorState())
            	mHandler.sendEmptyMessage(SENSOR_IS_MOVEMENT);
            else
            	mHandler.sendEmptyMessage(SENSOR_NOT_MOVEMENT);
    	}
    	else
        {
    		if(list_x==null)
    		{
                list_x=new ArrayList<Float>();
                list_y=new ArrayList<Float>();
                list_z=new ArrayList<Float>();
                list_x.add(x);
                list_y.add(y);
                list_z.add(z);
            }
    		else//正常开启状态
    		{
    			list_x.add(x);
                list_y.add(y);
                list_z.add(z);
    		}
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	
	/**
	 * Counts adjacent listdouble entries differing by more than 1 either way, then compares that
	 * count divided by the list size with 0.6.
	 */
	private boolean sensorStateTest()
	{
		boolean sensors=false;
		int num=0;
		for (int i = 0; i < listdouble.size()-1; i++)
		{
			if(listdouble.get(i)-listdouble.get(i+1)>1||listdouble.get(i)-listdouble.get(i+1)<-1)
				num++;
			System.out.println("差值:"+(listdouble.get(i)-listdouble.get(i+1))+"   ,num:"+num);
		}
		if(num/listdouble.size()>0.6)
		{
			sensors=true;
		}
		return sensors;
	}
	
	/**
	 * Reports movement when more than three fifths of the sample steps change. Example: with 21
	 * samples, 21*3/5 is 12 in integer arithmetic, so at least 13 of the 20 steps must change. On
	 * movement the lists are replaced; numy and numz stay 0 and only feed the log.
	 */
	private boolean SensorState()
	{
    	int numy=0,numz=0;
    	boolean sensors=false;
    	if(list_x==null)
    		list_x=new ArrayList<Float>();
    	if(list_y==null)
    		list_y=new ArrayList<Float>();
    	if(list_z==null)
    		list_z=new ArrayList<Float>();
    	if(list_x.size()>=20)
    	{
    		int num=getNum(list_x, list_y, list_z);
    		if(num>list_x.size()*3/5)
    		{
    			list_x=null;list_y=null;list_z=null;//new 之前先赋空值
    			list_y=new ArrayList<Float>();
        		list_x=new ArrayList<Float>();
	      	 	list_z=new ArrayList<Float>();
	      	 	sensors=true;
    		}
    		Log.e("first","x:"+num+"  y:"+numy+" z:"+numz+"  list x:"+list_x.size() +"  list y:"+list_y.size()+" list z:"+list_z.size());
    	}
    	return sensors;
    }
	
	/**
	 * Each adjacent pair counts at most once, checking x, then y, then z against a 0.1 step, so
	 * the result is at most listx.size()-1; listy and listz need at least as many entries as
	 * listx.
	 */
	private int getNum(List<Float>listx,List<Float>listy,List<Float>listz)
	{
		int num=0;
    	for(int i=0;i<listx.size()-1;i++)
		{
			if((listx.get(i+1)-listx.get(i))>0.1||(listx.get(i+1)-listx.get(i))<-0.1)	
				num++;
			else if((listy.get(i+1)-listy.get(i))>0.1||(listy.get(i+1)-listy.get(i))<-0.1)
				num++;
			else if((listz.get(i+1)-listz.get(i))>0.1||(listz.get(i+1)-listz.get(i))<-0.1)
				num++;
		}
		return num;
	}
	
	/**
	 * Appends data to a file in the btlock folder on external storage, creating both as needed;
	 * flag true picks the battery log, false the timing log. Nothing is written when storage is
	 * not mounted or data is null, and I/O errors are only printed.
	 */
	private void writeSDCARD(String data,boolean flag)
	{
		if(data!=null)
		{
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))//判断SD卡在手机中的状态，是否是可进行使用的状态
			{
				//写数据
				File sdCardFile = new File(Environment.getExternalStorageDirectory(),"/btlock/");
				if(!sdCardFile.exists()){
					sdCardFile.mkdir();
				}
				File file;
				if(flag)
					file=new File(sdCardFile.getPath()+filename);
				else
					file=new File(sdCardFile.getPath()+testfilaname);
				try {
					if(!file.exists())
						file.createNewFile();
					FileOutputStream fos=new FileOutputStream(file, true);
					try {
						fos.write(data.getBytes());fos.flush();
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				System.out.println("SDCARD IS can't use");
		}
		else
		System.out.println("data is null");
	}
}
