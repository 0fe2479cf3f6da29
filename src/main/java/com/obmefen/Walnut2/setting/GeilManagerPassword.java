/*
 * Asks for the six-character manager password and checks it against the lock over Bluetooth before
 * opening the screen named by the "activity" intent extra. Submitting hands the typed bytes and
 * the current local key to a HandleManagerPsw and starts peripheral advertising. The outcome
 * arrives later as the managerpassword broadcast carrying an mError byte. A result of 0 goes
 * through the handler to intentActivity, which records the password on the key, optionally
 * persists it, forwards the original intent to the target screen and closes this one. The same
 * receiver also starts or stops SmartUnlockService on screen-off and unlock events.
 */
package com.obmefen.Walnut2.setting;

import android.bluetooth.BluetoothAdapter;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.ble.BleController;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleManagerPsw;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.view.CustomProgressDialog;

public class GeilManagerPassword extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {

	private ImageButton opendrawer, commit;
	/**
	 * The launching intent, kept so that its extras, including "activity", travel on to the target
	 * screen.
	 */
	private Intent intentdata = null;

	private Bundle bunle = null;
	private String password = null;
	private EditText edittextpassword = null;
	private AESCCMEncryptDecrypt aesccm = null;
	private GeilAuthentionPassword authentionpassword = null;
	private String TAG = "GeilManagerPassword";
	/**
	 * Name of the screen to open after a successful check; it stays null when the intent has no
	 * extras, and then this activity is not closed on success.
	 */
	private String activity_str = null;
	private CheckBox remembercheckbox = null;
	
	/**
	 * Set on each valid submit; the success branch of the receiver uses it to hide the prompt and
	 * then clears it.
	 */
	private BLEPeripheralManager blePeripheralManager = null;
	private Bundle mbunle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.managerpassword);

		init();
	}

	/**
	 * Runs once from onCreate, so the receiver stays registered until back or onDestroy removes
	 * it.
	 */
	private void init() {

		dialog = CustomProgressDialog.createDialog(this);

		intentdata = getIntent();

		bunle = intentdata.getExtras();
		if(bunle != null){
			activity_str = bunle.getString("activity");
		}
		aesccm = new AESCCMEncryptDecrypt();

		authentionpassword = new GeilAuthentionPassword(this);

		opendrawer = (ImageButton) findViewById(R.id.inputmanagerpassword_drawer);

		commit = (ImageButton) findViewById(R.id.inputmanagerpassword_commit);

		edittextpassword = (EditText) findViewById(R.id.manager_edittext);

		remembercheckbox = (CheckBox) findViewById(R.id.rememberpassword_checkbox);

		remembercheckbox.setOnCheckedChangeListener(this);

		// With no stored password the remember box starts unchecked, so a new password is only
		// saved if the user ticks it.
		if (GeilBlueToothLockKey.localKey.getPassWord() == null) {

			remembercheckbox.setChecked(false);
		}

		mBleController = BleController.getinstance(this, true);

		// From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
		// limits it to this app's broadcasts. Older versions instead only accept senders that hold
		// the app's broadcast permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		}

		opendrawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				back();
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler. It validates the entry and starts the
	 * check; the result comes back through mBroadcastReceiver, not here.
	 */
	public void onClickCommit(View view) {

		password = edittextpassword.getText().toString();
		if (password.isEmpty()) {

			// Empty field: handler case 1 shows the "enter a password" message.
			handler.sendEmptyMessage(1);

		} else if (password.length() < 6 || password.length() > 6) {

			// Any length other than exactly six, for example 5 or 7 characters, gets the length
			// message through handler case 2.
			handler.sendEmptyMessage(2);
		} else {
			// When no local key is loaded, a valid entry does nothing.
			if(GeilBlueToothLockKey.localKey != null){
				blePeripheralManager = BLEPeripheralManager.getInstance();
				// On Android the default charset is UTF-8, so six ASCII digits give six bytes, but
				// other characters give more.
				blePeripheralManager.sethInterface(new HandleManagerPsw(GeilBlueToothLockKey.localKey,this,password.getBytes()));
				blePeripheralManager.mStartAdvertising(GeilManagerPassword.this,GeilBlueToothLockKey.localKey,3);
			}
			
		}
	}

	/**
	 * Runs on the main thread through handler case 0 after the lock accepts the password. The
	 * password is always stored on the in-memory key, but it is written through LocalKeyDAO only
	 * when remember is checked.
	 */
	private void intentActivity() {

		GeilBlueToothLockKey.localKey.setIsConnected(1);
		GeilBlueToothLockKey.localKey.setPassWord(password);
		if (remembercheckbox.isChecked()) {
			GeilBlueToothLockKey.localKey.setPassWord(password);// 记住管理密码
			GeilBlueToothLockKey.localKey.setIsRemeberPsw(1);
			LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
		}
		// The original intent is reused with a new target class, so every extra it carried reaches
		// the next screen. An unknown name opens nothing but still finishes this activity; a null
		// name does neither.
		if(activity_str != null)
		{
			if (activity_str.equals("GeilKeyManager")) {
				Log.d(TAG, "GeilKeyManager");
	
				intentdata.setClass(this, GeilKeyManager.class);
				startActivity(intentdata);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			} else if ("Geilkeyfob_Main".equals(activity_str)) {
				Log.d(TAG, "Geilkeyfob_Main");
				intentdata.setClass(this, Geilkeyfob_Main.class);
				startActivity(intentdata);
	
			} else if ("GeilLocaKeyUnlockHistory".equals(activity_str)) {
				Log.d(TAG, "GeilLocaKeyUnlockHistory");
				intentdata.setClass(this, GeilLocaKeyUnlockHistory.class);
				startActivity(intentdata);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			} else if ("GeilSystemModel".equals(activity_str)) {
				Log.d(TAG, "GeilSystemModel");
	
				intentdata.setClass(this, GeilSystemModel.class);
				startActivity(intentdata);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			} else if ("GeilAllowPairKey".equals(activity_str)) {
				Log.d(TAG, "GeilAllowPairKey");
	
				intentdata.setClass(this, GeilAllowPairKey.class);
				startActivity(intentdata);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			else if ("GeilUpdateOTA1".equals(activity_str))
			{
				Log.d(TAG,"GeilUpdateOTA1");
				
				intentdata.setClass(this, GeilUpdateOTA1.class);
				startActivity(intentdata);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			else if ("UpdateKBpwdActivity".equals(activity_str))
			{
				Log.d(TAG,"UpdateKBpwdActivity");
				
				intentdata.setClass(this, UpdateKBpwdActivity.class);
				startActivity(intentdata);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			else if ("PreparationNFCKeyAtivity".equals(activity_str))
			{
				Log.d(TAG,"PreparationNFCKeyAtivity");
				
				intentdata.setClass(this, PreparationNFCKeyAtivity.class);
				startActivity(intentdata);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			else if ("KeyListActivity".equals(activity_str))
			{
				Log.d(TAG,"KeyListActivity");
				
				intentdata.setClass(this, KeyListActivity.class);
				startActivity(intentdata);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
		
		finish();
		}
	}
	
	/**
	 * Registered in init and removed in back or onDestroy, whichever comes first.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			switch (action) {
			case Intent.ACTION_SCREEN_ON:
				Log.d("ACTION_SCREEN_ON", "screen on");
				break;
			case Intent.ACTION_SCREEN_OFF:
				Log.d("ACTION_SCREEN_OFF", "screen off");

				// The background unlock service is started only if some stored key has auto unlock
				// set to 1.
				if (LocalKeyDAO.findByIsAutoUnlock(1) != null) {

					Intent intentservice = new Intent(context,
							SmartUnlockService.class);// 启动后台服务
					context.startService(intentservice);
				}
				break;
			case Intent.ACTION_USER_PRESENT:
				Log.d("ACTION_USER_PRESENT", "screen unlock");
				// The value comes from isAppOnForeground; the service is stopped only when that
				// returns true.
				boolean activityBackground = GeilPublicMethod
						.isAppOnForeground(GeilManagerPassword.this);

				if (activityBackground) {

					Intent intent2 = new Intent(context,
							SmartUnlockService.class);// 停止后台服务
					context.stopService(intent2);

				}
				break;
			case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
				Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
			
				break;
			case "com.geil.btslock.broadcast.managerpassword":
    			 
	        	// A missing extra defaults to 0 and is handled as success.
	        	byte mError = intent.getByteExtra("mError", (byte) 0);
	        	switch (mError) {
	        		case 0:
	        			Log.d(TAG,"0");
	        			// On success the prompt is hidden, and the work continues through the
	        			// handler so intentActivity runs on the main looper. The manager reference
	        			// is dropped so the next submit fetches it again.
	        			blePeripheralManager.hidePrompt();
	        			handler.sendEmptyMessage(0);
	        			blePeripheralManager = null;
	        			break;
	        			
	        		case 1:
	        			Toast.makeText(getApplicationContext() , 
	        					R.string.bluetooth_unavailable_error, Toast.LENGTH_LONG).show();
	        			break;
	        			
	        		case 2:
	        			Toast.makeText(getApplicationContext(),
	        					R.string.device_unsupport_error, Toast.LENGTH_SHORT).show();
	        			// Besides the message, code 2 asks the system to turn Bluetooth on.
	        			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        			startActivityForResult(enableBtIntent, 1);
	        			break;
	        			
	        		case 4:
	        			Toast.makeText(getApplicationContext() , 
	        					R.string.connecting_timeout_error, Toast.LENGTH_LONG).show();
	        			break;
	        			
	        		// Negative codes are possible because the extra is a signed byte in the range
	        		// -128 to 127.
	        		case -120:
		        		Toast.makeText(getApplicationContext() , 
		    					getResources().getString(R.string.GeilManagerPassword_2), Toast.LENGTH_LONG).show();
		        		break;
	        		
	        		case -127:
		    			Toast.makeText(getApplicationContext() , 
		    					getResources().getString(R.string.GeilLocalKeyUnlickHistory_5), Toast.LENGTH_LONG).show();
		    			break;
	        			
	        		default:
	        			break;
	        	}
			
			break;
		

			default:
				break;
			}
		}
	};

	/**
	 * Case 0 continues after a successful check; cases 1 and 2 report empty and wrong-length input
	 * from onClickCommit. Other values are ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:

				intentActivity();
				break;
			case 1:
				Toast.makeText(GeilManagerPassword.this,
						getResources().getString(R.string.GeilManagerPassword_3),
						Toast.LENGTH_LONG).show();
				break;

			case 2:
				Toast.makeText(GeilManagerPassword.this, 
						getResources().getString(R.string.GeilManagerPassword_4),
						Toast.LENGTH_LONG).show();
				break;

			}
		}

	};

	/**
	 * 注册自定义的广播接收器
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		/* 获取广播 */
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);// 屏幕锁屏广播
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);// 屏幕开启广播
		intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.write");
		intentFilter
				.addAction("com.geil.noti_success");
		intentFilter.addAction("com.geil.CharacteristicChanged");
		// Only this action carries the password result; screen-off and user-present drive the
		// unlock service.
		intentFilter.addAction("com.geil.btslock.broadcast.managerpassword");
		
		return intentFilter;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// back() may already have unregistered the receiver; a second unregister throws
		// IllegalArgumentException, which is swallowed here.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only keeps a reference to the box; its checked state is read later in intentActivity.
		remembercheckbox = (CheckBox) buttonView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes through back(), and then the default handling still runs.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shared by the drawer button and the back key.
	 */
	private void back() {
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {

		}
		finish();
		overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
	}
}
