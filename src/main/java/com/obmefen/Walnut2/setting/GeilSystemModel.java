/*
 * An Android screen that reads and changes the lock's system working mode, normal (0) or
 * energy-saving (1), over Bluetooth LE. init shows a progress dialog, sets broadcast_state to 3
 * (query) and builds the first handshake bytes. The broadcast receiver then moves step by step: it
 * enables notifications once services are found, sends the encrypted handshake, reads the query
 * characteristic, and answers each data packet. The write_step and broadcast_state fields are
 * shared by the receiver, onClick and the Handler, and together they decide what each incoming
 * broadcast triggers. Status codes from the lock can cancel the timer, drop the connection or send
 * the user to password entry.
 */
package com.obmefen.Walnut2.setting;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.ble.BleController;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;

import java.util.UUID;

/**
 * 系统工作模式
 */
public class GeilSystemModel extends BaseActivity implements View.OnClickListener{
	
	private ImageButton setsystemmodel_back;										//返回按钮
	private BleController mBleController;											//低功耗蓝牙
	private GeilDatabaseOperate operate = null;										//数据库操作
	private KSDatabaseBean databasebean = null;
	private KSDatabaseBean mGeilDatabaseBean = null;
	private byte[] earlywritebyte;
	private GeilAuthentionPassword authentionpassword = null;						//密码验证
	private String TAG = "GeilSYstemModel";
	private BluetoothGattService mGattServer;										//蓝牙服务
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;			//查询特征
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;
	private AESCCMEncryptDecrypt aesccmdecrypt = null;								//数据加密
	/**
	 * Records which write the next "com.write" broadcast confirms: 1 after the handshake, 2 after
	 * a mode packet, 3 after the password packet.
	 */
	private int write_step = 0;														//数据写入操作
	/**
	 * Selects what a data packet is used for: 2 builds a set-mode packet, 3 reads the current
	 * mode, 4 marks the password step.
	 */
	private int broadcast_state = 0;												//广播类型
	/**
	 * Byte counts used to slice the decrypted packet. The OTP starts at offset 2 and the timestamp
	 * follows it at offset 2 + otplength.
	 */
	private int otplength = 2;
	private int serverstamplength = 4;
	private int lockdatalength = 2;	
	/**
	 * Holds the broadcast_state that was active before the password step forced it to 4, so it can
	 * be restored afterwards.
	 */
	private int norememberpassword = 0;
	/**
	 * The mode chosen by a click or read from the lock: 0 shows the normal icon, and 1 (or any
	 * other value set here) shows the energy icon.
	 */
	private int sysoutmodel = 0;
	private boolean bt = false;
	private String activity_str = null;
	private GeilPrintlnLogInfo printinfo = null;
	private Intent intent = null;
	private Bundle bundle = null;
	private SharePreferenceUtil util = null;
	private ImageView normal_image = null,energy_image = null;
	private RelativeLayout normal_layout = null,energy_layout = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemmodel);
		init();
	}
	
	private void init(){
		printinfo = new GeilPrintlnLogInfo(this);
		normal_image = (ImageView)findViewById(R.id.normal_imageview_value);
		energy_image = (ImageView)findViewById(R.id.energy_imageview_value);
		normal_layout = (RelativeLayout)findViewById(R.id.systemmodel_normal);
		energy_layout = (RelativeLayout)findViewById(R.id.systemmodel_energy);
		setsystemmodel_back = (ImageButton)findViewById(R.id.setsystemmodel_back);
		normal_layout.setOnClickListener(this);
		energy_layout.setOnClickListener(this);
		setsystemmodel_back.setOnClickListener(this);
		this.operate = new GeilDatabaseOperate(this);
		// Two records are loaded. databasebean supplies the stored password (getSpw), and
		// mGeilDatabaseBean supplies the key id, personal key and lock data used for every packet.
		this.databasebean = this.operate.querypassword();
		mBleController = BleController.getinstance(this,true);							//单例化，低功耗蓝牙
		aesccmdecrypt = new AESCCMEncryptDecrypt();										//加密
		mGeilDatabaseBean = operate.queryAll();
		authentionpassword = new GeilAuthentionPassword(this);
		util = new SharePreferenceUtil(this, "btelock_saveUser");
		intent = getIntent();
		if(intent == null){
			intent = new Intent();
		}
		bundle = intent.getExtras();
		if(bundle != null){
			activity_str = bundle.getString("activity");
		}
		//注册广播
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		}
		this.dialog.setMessage(getResources().getString(R.string.getsystemmodel));		//进度条
		if(!this.dialog.isShowing()){
			this.dialog.show();
		}
		// Opening the screen always starts with a query, so the first data packet is read as the
		// current mode and not as a set request.
		this.broadcast_state = 3;
		this.buletootlConnection();
	}
	
	private IntentFilter makeGattUpdateIntentFilter() 
	{
		final IntentFilter intentFilter = new IntentFilter();
		// 启动广播接收器（屏幕灭屏）
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// 开屏广播
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.write");
		intentFilter.addAction("com.geil.noti_success");
		intentFilter.addAction("com.geil.CharacteristicChanged");
		return intentFilter;
	}
	
	/**
	 * Restarts the exchange. The first payload is rebuilt from the stored key record and kept in
	 * earlywritebyte, and it is sent only when the next "com.geil.noti_success" broadcast arrives.
	 */
	private void buletootlConnection(){
		this.setConnectionOutTime();											//开启定时器
		this.earlywritebyte = authentionpassword.WriteFirst(mGeilDatabaseBean);				//写入
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// back() and the 0x83 branch may already have unregistered the receiver, and a second
		// unregister throws IllegalArgumentException, so it is swallowed here.
		try{
			unregisterReceiver(mBroadcastReceiver);								//取消蓝牙广播
		}catch(Exception e){
			
		}
	}
	
	//监听操作
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.geil.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {				//发现蓝牙服务特征
				// Notifications on the NOTI_UUID characteristic must be enabled before anything is
				// written. Their success broadcast is what sends the handshake.
				mGattServer = mBleController.getMyBluetoothGattService();		//蓝牙服务
				//数据通知
				if(mGattServer != null){
					mBleController.setCharacteristicNotification(mGattServer
							.getCharacteristic(UUID
									.fromString(GeilConstant.NOTI_UUID)), true);
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {				//开屏
				Log.d("ACTION_SCREEN_ON", "screen on");
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {				//灭屏
				Log.d("ACTION_SCREEN_OFF", "screen off");
			}
			
			// Only screen-off starts the auto-unlock service; other actions go on down the chain.
			if(Intent.ACTION_SCREEN_OFF.equals(action) && LocalKeyDAO.findByIsAutoUnlock(1) != null){						//是否自动解锁，是 1;否 0。
				Intent intent_ = new Intent(context, SmartUnlockService.class);
				context.startService(intent_);									//开启服务
			}else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				Log.d("ACTION_USER_PRESENT", "screen unlock");
				// The service is stopped on unlock only while this app is in the foreground;
				// otherwise it keeps running.
				if(GeilPublicMethod.isAppOnForeground(GeilSystemModel.this)){
					Intent intent_ = new Intent(context,SmartUnlockService.class);
					context.stopService(intent_);								//停止服务
				}
			}else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				Log.i("DIALOGS"," receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
			} else if ("com.geil.noti_success".equals(action)) {
				if(mGattServer != null){
					
					mWriteBluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(GeilConstant.WRITE_UUID));
					
					if(earlywritebyte != null){
						int keyid = mGeilDatabaseBean.getKeyid();
						String Personalkey = mGeilDatabaseBean.getPersonalkey();
						// Every packet gets a fresh random 13-byte nonce. The two-byte AAD is the
						// key id followed by a per-message type byte, here 0x27 for the handshake,
						// so the packet can only be read with the same personal key and header.
						byte[] encryptnonce = GeilPublicMethod.randomNonce(13);
						byte[] aad = {(byte)keyid, (byte)0x27};
						byte[] earlywritebyte_post = aesccmdecrypt.encryptFinish(earlywritebyte, 
								encryptnonce, aad, Personalkey.getBytes());
						mWriteBluetoothGattCharacteristic.setValue(earlywritebyte_post);
						// Set before the write so that the "com.write" confirmation knows to read
						// the query characteristic next.
						write_step = 1;																//写数据，，，下一步
						mBleController.Write(mWriteBluetoothGattCharacteristic);
					}
				}
				
			} else if ("com.geil.ACTION_DATA_AVAILABLE".equals(action)) {			
				
				byte[] writedata = intent.getByteArrayExtra("com.geil.EXTRA_DATA");
				// Every incoming packet is decrypted with the personal key. Offsets below refer to
				// the decrypted bytes.
				byte[] readdata = aesccmdecrypt.decryptFinish(writedata, mGeilDatabaseBean.getPersonalkey().getBytes());
				byte[] setsystemmodel = new byte[10];
				byte[] otpserver = new byte[otplength];										//2 字节
				byte[] timestamp = new byte[serverstamplength];								//4 字节
				byte[] encryptnonce = GeilPublicMethod.randomNonce(13);
				byte[] aad = new byte[2];
				
				// The password branch moves the flow to state 4 and write_step 3. It copies the
				// OTP from readdata[2..3] and the timestamp from readdata[4..7], then sends them
				// with the lock data and stored password under AAD type 0x28.
				if(bt){
					if(mWriteBluetoothGattCharacteristic != null){
						// Saving the state only when it is not already 4 keeps a repeated password
						// packet from overwriting the state that must be restored.
						if(broadcast_state != 4){
							norememberpassword = broadcast_state;
						}
						write_step = 3;
						broadcast_state = 4;
						aad[0] =  (byte)mGeilDatabaseBean.getKeyid();
						aad[1] =  (byte)0x28;
						System.arraycopy(readdata, 2, otpserver, 0, otplength);
						System.arraycopy(readdata, otplength+2, timestamp, 0, serverstamplength);
						byte[] lockdata = mGeilDatabaseBean.getLockdata().getBytes();
						byte[] authention_password = authentionpassword.authentionManagerPassword(lockdata, otpserver, timestamp,databasebean.getSpw().getBytes());
						byte[] changePwd_data_post =  aesccmdecrypt.encryptFinish(authention_password,
								encryptnonce, aad, mGeilDatabaseBean.getPersonalkey().getBytes());
						mWriteBluetoothGattCharacteristic.setValue(changePwd_data_post);
						mBleController.Write(mWriteBluetoothGattCharacteristic);
					}
				}else{
					write_step = 2;
					if(broadcast_state == 2){
						// Packets shorter than 8 bytes are dropped, because the copies below read
						// up to readdata[7].
						if(readdata == null || readdata.length < 8){
							return;
						}
						// Builds the 10-byte set-mode packet. For example, readdata = [x, y, A, B,
						// C, D, E, F, ...] and lock data "L0L1..." give [100, A, B, C, D, E, F,
						// L0, L1, mode], where mode is written at index 9 in case 2. The lock data
						// must have at least 2 bytes.
						setsystemmodel[0] = 100;
						System.arraycopy(readdata, 2, setsystemmodel, 1, 2);
						System.arraycopy(readdata, 4, setsystemmodel, 3, 4);
						System.arraycopy(mGeilDatabaseBean.getLockdata().getBytes(), 0, setsystemmodel, 7, 2);
					}
					printinfo.setPrintLogInfo(TAG,"e","broadcast_state"+broadcast_state);
					switch(broadcast_state){
					case 2://设置系统工作模式
						aad[0] =  (byte)mGeilDatabaseBean.getKeyid();
						aad[1] =  (byte)0x21;
						setsystemmodel[9] = (byte)sysoutmodel;
						break;
					case 3://获取系统工作模式
						// The mode is read from byte 15, so at least 16 bytes are needed. A value
						// other than 0 or 1 leaves sysoutmodel unchanged but still posts message
						// 5.
						if(readdata != null && readdata.length >= 16){
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							if(readdata[15] == 0){
								sysoutmodel = 0;
							}else if(readdata[15] == 1){
								sysoutmodel = 1;
							}
							handler.sendEmptyMessage(5);
						}else{
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							Toast.makeText(GeilSystemModel.this, getResources().getString(R.string.GeilSystemModel_1), Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
				
				// Only set requests are written back. A query response ends here after updating
				// the UI.
				if(broadcast_state == 2){
					byte[] changePwd_data_post =  aesccmdecrypt.encryptFinish(setsystemmodel,
							encryptnonce, aad, mGeilDatabaseBean.getPersonalkey().getBytes());
					mWriteBluetoothGattCharacteristic.setValue(changePwd_data_post);
					mBleController.Write(mWriteBluetoothGattCharacteristic);
				}
			}else if ("com.write".equals(action)) {
				// This broadcast confirms a completed write, and write_step tells which one. After
				// the handshake, the lock's reply is fetched by reading the Query1 characteristic,
				// and that read arrives as ACTION_DATA_AVAILABLE.
				if(write_step == 1){
					if(mGattServer != null){
						mQ1BluetoothGattCharacteristic = mGattServer.getCharacteristic(UUID.fromString(GeilConstant.Query1_Control_UUID));
						if(mQ1BluetoothGattCharacteristic != null){
							mBleController.readCharacteristic(mQ1BluetoothGattCharacteristic);//读特点
						}
					}
				}else if(write_step == 2){//设置系统工作模式
					// A confirmed set-mode write stops the timeout and applies the chosen mode to
					// the UI and preferences through message 4.
					if(broadcast_state == 2){
						if(mTimer != null){
							mTimer.cancel();
							mTimer = null;
						}
						handler.sendEmptyMessage(4);
					}else if(broadcast_state == 3){
						
					}
				}else if(write_step == 3){//验证密码
					// After the password write, the flag is cleared and the saved state is
					// restored. The handshake is then rebuilt so the interrupted set or query runs
					// again.
					bt = false;
					broadcast_state = norememberpassword;
					buletootlConnection();
				}
			}else if("com.geil.CharacteristicChanged".equals(action)){
				final String BTL_CODE = intent.getStringExtra("com.geil.EXTRA_DATA2");
				// Status codes arrive as strings. 0x11 cancels the timeout, and it shows the
				// success toast only while a set-mode exchange (write_step 2) is in progress.
				if(BTL_CODE.equals("0x11")){//写的状态正确
					if(mTimer != null){
						mTimer.cancel();
						mTimer = null;
					}
					if(write_step == 2){
						handler.sendEmptyMessage(0);
					}
				}else{
					// The codes 0x81, 0x85 and 0x86 each stop the timer, close the link and show
					// their own message through Handler cases 1 to 3.
					if("0x81".equals(BTL_CODE)){
						if(mTimer != null){
							mTimer.cancel();
							mTimer = null;
						}
						mBleController.shutdownConnection();
						handler.sendEmptyMessage(1);
					}else if("0x85".equals(BTL_CODE)){
						if(mTimer != null){
							mTimer.cancel();
							mTimer = null;
						}
						mBleController.shutdownConnection();
						handler.sendEmptyMessage(2);
					}else if("0x86".equals(BTL_CODE)){
						if(mTimer != null){
							mTimer.cancel();
							mTimer = null;
						}
						mBleController.shutdownConnection();
						handler.sendEmptyMessage(3);
					}else if("0xff".equals(BTL_CODE)){//蓝牙连接异常
						if(mTimer != null){
							mTimer.cancel();
							mTimer = null;
						}
						if(dialog.isShowing()){
							dialog.dismiss();
						}
						mBleController.shutdownConnection();
					}else if("0x83".equals(BTL_CODE)){//验证密码错误
						if(dialog.isShowing()){
							dialog.dismiss();
						}
						// The saved password is wiped and persisted, so the password screen cannot
						// reuse it.
						databasebean.setSpwSaveDate(null);
						databasebean.setSpw(null);
						databasebean.setRememberpassword(0);
						operate.password_Insert_Update(databasebean);
						Toast toast =Toast.makeText(GeilSystemModel.this, getResources().getString(R.string.GeilSystemModel_2), Toast.LENGTH_SHORT);
						toast.show();
						try{
							unregisterReceiver(mBroadcastReceiver);
						}catch(Exception e){
							
						}
						// The received broadcast intent is reused as the launch intent. The
						// "activity" extra tells GeilManagerPassword which screen sent the user
						// there.
						intent.putExtra("activity", "GeilSystemModel");
						intent.setClass(GeilSystemModel.this, GeilManagerPassword.class);
						startActivity(intent);
						finish();
					}
				}
			} 
		}
	};
	//处理消息
	private Handler handler = new Handler(){
		// Runs on the main thread so the toasts, icon changes and dialog dismissal triggered from
		// the receiver happen there.
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 0:
				Toast.makeText(GeilSystemModel.this, getResources().getString(R.string.GeilSystemModel_3), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(GeilSystemModel.this, getResources().getString(R.string.GeilSystemModel_4), Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(GeilSystemModel.this, getResources().getString(R.string.GeilSystemModel_5), Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(GeilSystemModel.this, getResources().getString(R.string.GeilSystemModel_6), Toast.LENGTH_LONG).show();
				break;
			// Case 4 follows a confirmed set write. It stores the mode name in the
			// "btelock_saveUser" preferences; the duration 0 passed to the toast equals
			// LENGTH_SHORT.
			case 4:
				try{
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					printinfo.setPrintSystemInfo("设置成功!");
					if(sysoutmodel == 0){
						normal_image.setVisibility(View.VISIBLE);
						energy_image.setVisibility(View.GONE);
						util.setSystemModel("正常模式");
					}else{
						energy_image.setVisibility(View.VISIBLE);
						normal_image.setVisibility(View.GONE);
						util.setSystemModel("节能模式");
					}
					Toast.makeText(GeilSystemModel.this, getResources().getString(R.string.GeilSystemModel_7), 0).show();
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			// Case 5 follows a query. Unlike case 4, it changes the icons and preference only for
			// the values 0 and 1.
			case 5:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if(sysoutmodel == 0){
					normal_image.setVisibility(View.VISIBLE);
					energy_image.setVisibility(View.GONE);
					util.setSystemModel("正常模式");
				}else if(sysoutmodel == 1){
					normal_image.setVisibility(View.GONE);
					energy_image.setVisibility(View.VISIBLE);
					util.setSystemModel("节能模式");
				}
				Toast.makeText(GeilSystemModel.this, getResources().getString(R.string.GeilSystemModel_8), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * The back key runs the same unregister-and-finish path as the back button, and the event is
	 * still passed on to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.setsystemmodel_back:
			back();
			break;
		case R.id.systemmodel_normal:
			// Both mode rows follow one path: store the wanted mode, switch to set state 2 and
			// restart the handshake. The packet is built when the lock's reply is read.
			sysoutmodel = 0;
			if(!dialog.isShowing()){
				dialog.show();
			}
			broadcast_state = 2;
			buletootlConnection();
			break;
		case R.id.systemmodel_energy:
			sysoutmodel = 1;
			if(!dialog.isShowing()){
				dialog.show();
			}
			broadcast_state = 2;
			buletootlConnection();
			break;
		}
	}
	private void back(){
		try{
			unregisterReceiver(mBroadcastReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		finish();
		// Applies the custom exit animation in place of the default transition once finish() has
		// been called.
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
