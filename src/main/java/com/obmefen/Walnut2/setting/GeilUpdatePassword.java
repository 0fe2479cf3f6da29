/*
 * Runs the screen where the user changes the lock's six-byte manager password. A commit is checked
 * locally, then the old and new values go to a HandleChangePsw installed on the shared
 * BLEPeripheralManager, and advertising starts for the shared GeilBlueToothLockKey.localKey. The
 * outcome comes back as the "updtaepsw" broadcast, whose byte code the receiver turns into a
 * toast; on success the stored password is cleared and the key is saved. The same receiver starts
 * or stops SmartUnlockService on screen-off and user-present events. The receiver is registered in
 * initView and removed, with the peripheral manager's session, in onDestroy.
 */
package com.obmefen.Walnut2.setting;

import android.bluetooth.BluetoothAdapter;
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
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.ble.BleController;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleChangePsw;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;

/**
 * Handles its own button clicks, so both image buttons route through onClick.
 */
public class GeilUpdatePassword extends BaseActivity implements View.OnClickListener{
	
	private ImageButton updatepwd_back=null;
	private ImageButton commit=null;
	private EditText oldpassword=null;
	private EditText password_newone=null;
	private EditText password_newtwo=null;
	private String oldpassword_value=null;
	private String password_newone_value=null;
	private String password_newtwo_value=null;
	
	private GeilAuthentionPassword mGeilAuthentionPassword=null;
	private GeilDatabaseOperate database=null;
	private byte[] earlywritebyte=null;
	private KSDatabaseBean mGeilDatabaseBean=null;
	private BleController mBleController=null;
	private AESCCMEncryptDecrypt aesccmdecrypt=null;
	private BluetoothGattService mGattServer = null;
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic = null;
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic = null;
	private int write_step = 0;
	private Intent mIntent=null;
	private GeilPrintlnLogInfo printinfo=null;
	private BLEPeripheralManager blePeripheralManager = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updatepassword);
		
		initView();
	}
	/**
	 * Runs once from onCreate, after setContentView, so the findViewById lookups resolve. The
	 * receiver is registered here, so result broadcasts can only arrive after this point.
	 */
	private void initView() {
		printinfo=new GeilPrintlnLogInfo(this);
		updatepwd_back=(ImageButton)findViewById(R.id.updatepwd_back);
		commit=(ImageButton)findViewById(R.id.commit_newpassword);
		oldpassword=(EditText)findViewById(R.id.oldmanagerpassword);
		password_newone=(EditText)findViewById(R.id.newmanagerpassword);
		password_newtwo=(EditText)findViewById(R.id.newmanagerpassword_two);
		updatepwd_back.setOnClickListener(this);
		commit.setOnClickListener(this);
		
		mIntent=new Intent();
		mBleController = BleController.getinstance(this,true);
		mGeilAuthentionPassword=new GeilAuthentionPassword(this);//把解密的对象都定下来
		 aesccmdecrypt=new AESCCMEncryptDecrypt();
		database=new GeilDatabaseOperate(this);
		mGeilDatabaseBean=database.queryAll();
		// From API 33 the receiver is registered as not exported; older releases instead require
		// senders to hold GeilConstant.BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updatepwd_back:
			mIntent.setClass(GeilUpdatePassword.this, GeilMore.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			finish();
			break;
		case R.id.commit_newpassword:
			
			 // Values are re-read on every commit press, so edits made after a rejected attempt
			 // take effect.
			 oldpassword_value=oldpassword.getText().toString();
			 password_newone_value=password_newone.getText().toString();
			 password_newtwo_value=password_newtwo.getText().toString();
			int len_oldpsd = oldpassword_value.getBytes().length;//返回值的单位是字节
			int len_newpsd = password_newone_value.getBytes().length;//返回值的单位是字节
			// The two bounds together require exactly 6 bytes, not 6 characters: "123456" passes,
			// while a single CJK character counts as 3 bytes in Android's default UTF-8.
			if(oldpassword_value==null||len_oldpsd<6||len_oldpsd>6)
			{
				Toast.makeText(this, getResources().getString(R.string.password_need_1), Toast.LENGTH_SHORT).show();
   		      break;
   		      }
			// The new password must also be exactly 6 bytes, and both new fields must match
			// exactly: "123456" with "123457" is rejected with the same message as a wrong length.
			if(len_newpsd<6||len_newpsd>6||!password_newone_value.equals(password_newtwo_value))
			{
				Toast.makeText(this, getResources().getString(R.string.password_need_), Toast.LENGTH_SHORT).show();
   		   break;
   		      }
			// The handler is set before advertising starts, carrying the shared key and both
			// passwords. The field keeps the manager so onDestroy and the result branch can tear
			// it down.
			blePeripheralManager = BLEPeripheralManager.getInstance();
			blePeripheralManager.sethInterface(new HandleChangePsw(
		      		GeilBlueToothLockKey.localKey, this, oldpassword_value
		      				, password_newone_value));
		    
   		blePeripheralManager.mStartAdvertising(this,
       			GeilBlueToothLockKey.localKey, 12);
			break;
		default:
			break;
		}
	}
	/**
	 * Builds the actions the receiver is registered for; the receiver only reacts to the
	 * screen-off, user-present and password-result actions among them.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		 intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
         intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");
         intentFilter.addAction("com.write");
         intentFilter.addAction("com.geil.noti_success");
         intentFilter.addAction("com.geil.CharacteristicChanged");
 		intentFilter.addAction("com.geil.btslock.broadcast.updtaepsw");
		return intentFilter;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			   mIntent.setClass(this,GeilMore.class);
			  startActivity(mIntent);
			 overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			    finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			this.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			
		}
		if (blePeripheralManager != null) {
			blePeripheralManager.hidePrompt();
			blePeripheralManager.disconnectDevice();
			blePeripheralManager.mStopAdvertising();
			blePeripheralManager.sethInterface(null);
			blePeripheralManager = null;
		}
		
		
	}
	private final BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			
				case Intent.ACTION_SCREEN_ON:
					Log.d("ACTION_SCREEN_ON", "screen on");
					
					break;
					
				// 锁屏
				case Intent.ACTION_SCREEN_OFF:
					Log.d("ACTION_SCREEN_OFF", "screen off");

					// The unlock service is started only when some stored key has its auto-unlock
					// flag equal to 1.
					if (LocalKeyDAO.findByIsAutoUnlock(1) != null) {
						Intent startServiceIntent = new Intent(context, SmartUnlockService.class);
						context.startService(startServiceIntent);
					}
					break;
				case Intent.ACTION_USER_PRESENT:
					Log.d("ACTION_USER_PRESENT", "screen unlock");
					// The service is stopped on unlock only while this app is in the foreground.
					if (GeilPublicMethod.isAppOnForeground(GeilUpdatePassword.this))
			     {
						Intent stopService = new Intent(context, SmartUnlockService.class);
						context.stopService(stopService);
					}
					break;
				case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
					Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
					break;
				// result of the password change
				case "com.geil.btslock.broadcast.updtaepsw":
			        	LogUtil.d("action:"+action);
			        	
			        	// A broadcast without "mError" yields the default 0, so it takes the
			        	// success branch.
			        	int error_code = intent.getByteExtra("mError",
								(byte) 0);
			        	
			        	
			        
			        	// 0 is success, -120 shows GeilUpdatePassword_2, and 1, 2 and 4 report
			        	// Bluetooth errors. Any other code gets no toast.
			        	switch (error_code) {
						case 0:
							blePeripheralManager.hidePrompt();
				        	blePeripheralManager.disconnectDevice();
				        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilUpdatePassword_1), Toast.LENGTH_LONG).show();
				        	// After a successful change, the key is marked disconnected and its
				        	// saved password is dropped before it is persisted. The next
				        	// connection therefore cannot reuse the old password.
				        	GeilBlueToothLockKey.localKey.setIsConnected(0);
				        	GeilBlueToothLockKey.localKey.setPassWord(null);
				        	LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
				        	// Nulling the field makes onDestroy skip its own disconnect,
				        	// stop-advertising and handler-reset block after finish.
				        	blePeripheralManager=null;
				        	finish();
							break;
						case -120:
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilUpdatePassword_2), Toast.LENGTH_LONG).show();
							break;
						case 1:
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.bluetooth_unavailable_error),
									Toast.LENGTH_LONG).show();
							break;
						case 2:
							Toast.makeText(getApplicationContext(), R.string.device_unsupport_error,
									Toast.LENGTH_SHORT).show();
							// Asks the system to turn Bluetooth on, using request code 1.
							Intent in = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            		startActivityForResult(in, 1);
							break;
						case 4:
							Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error,
									Toast.LENGTH_LONG).show();
							break;
						}
			        	
			        	
			        	
						break;
	
			}
		}
	};
	/**
	 * what 1 and 2 do the same thing: they cancel any pending timer and, if the dialog is still
	 * showing, dismiss it, shut the BLE connection and report a timeout. what 3 empties all three
	 * password fields.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 1:
				
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				
				if(dialog.isShowing()){
					dialog.dismiss();
					mBleController.shutdownConnection();
					Toast.makeText(GeilUpdatePassword.this, getResources().getString(R.string.Connection_timeout), Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				
				if(dialog.isShowing()){
					dialog.dismiss();
					mBleController.shutdownConnection();
					Toast.makeText(GeilUpdatePassword.this, getResources().getString(R.string.Connection_timeout), Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				
				oldpassword.setText("");
				password_newone.setText("");
				password_newtwo.setText("");
				break;
			default:
				break;
			}
		}
	};
}
