/*
 * Shows the lock's battery level on screen. Opening the screen or tapping refresh has the shared
 * BLE peripheral manager advertise with the current local key and a battery handler. The result
 * comes back as a permission-guarded broadcast caught by mBroadcastReceiver. On success the
 * receiver stores the level in battery and posts message 1 to mHandler, which shows the number,
 * saves it to preferences and picks a battery image and status text. The same receiver starts or
 * stops the smart-unlock service on screen-off and unlock events, and it is unregistered when the
 * screen is left.
 */
package com.obmefen.Walnut2.setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleCheckBattery;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;
import com.obmefen.Walnut2.view.CustomProgressDialog;

import java.util.Timer;

/**
 * 查看电池电量
 */
public class GeilCheckbattery extends BaseActivity implements View.OnClickListener {
	
	private TextView battery_num = null;
	private TextView battery_text_view = null;
	
	private BluetoothGattService mGattServer = null;
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic = null;
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic = null;
	
	private KSDatabaseBean mGeilDatabaseBean = null;
	private GeilAuthentionPassword mGeilAuthentionPassword = null;
	private AESCCMEncryptDecrypt aesccmdecrypt = null;
	private GeilDatabaseOperate database = null;
	
	private byte[] earlywritebyte = null;
	private byte[] readdata = null;
	
	private LinearLayout mLinearLayout = null;
	
	private ImageButton battery_back = null;
	private ImageButton refresh = null;
	private Timer mTimer = null;
	private CustomProgressDialog dialog = null;
	
	private Intent mIntent = null;
	
	private GeilPrintlnLogInfo printinfo = null;
	private SharePreferenceUtil util = null;
	
	/**
	 * Cleared after a successful reading; init_refresh fetches the singleton again, so refresh
	 * still works after that.
	 */
	private BLEPeripheralManager mBLEPeripheralManager = null;
	/**
	 * Last level reported by the lock. The receiver writes it before posting message 1 and the
	 * handler reads it, both on the main thread.
	 */
	private Byte battery = 0;
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.check_battery);
    	
    	this.battery_num = (TextView) this.findViewById(R.id.battery_textview_Id);
    	this.battery_text_view = (TextView) this.findViewById(R.id.battery_text_view);
    	this.mLinearLayout = (LinearLayout) findViewById(R.id.battery_imageview_layout);
    	this.battery_back = (ImageButton) this.findViewById(R.id.battery_backId);
    	this.refresh = (ImageButton) this.findViewById(R.id.refreshId);
    	this.battery_back.setOnClickListener(this);
    	this.refresh.setOnClickListener(this);
    	
    	// Only broadcasts sent with the app's broadcast permission are delivered. Registered once
    	// here, unregistered on the back paths and in onDestroy.
    	this.registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
    	
    	util = new SharePreferenceUtil(this, "btelock_saveUser");
    	
    	this.mGeilAuthentionPassword = new GeilAuthentionPassword(this);
    	this.aesccmdecrypt = new AESCCMEncryptDecrypt();
    	this.database = new GeilDatabaseOperate(this);
    	this.init_refresh();
    }
    
    /**
     * Starts one battery query: installs a HandleCheckBattery built from the static local key and
     * its password as the manager's handler, then advertises with that key and 10. Runs on create
     * and on every refresh tap.
     */
    private void init_refresh() {
    	this.printinfo = new GeilPrintlnLogInfo(this);
    	LogUtil.d("查电量...");
		mBLEPeripheralManager = BLEPeripheralManager.getInstance();
		mBLEPeripheralManager.sethInterface(new HandleCheckBattery(GeilBlueToothLockKey.localKey, this, GeilBlueToothLockKey.localKey.getPassWord()));
		mBLEPeripheralManager.mStartAdvertising(this, GeilBlueToothLockKey.localKey, 10);

    }
    @Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.battery_backId:
			// Unregistering a receiver twice throws IllegalArgumentException, and onDestroy
			// unregisters again, so a failed call is ignored.
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
				
			}
			this.back();
			break;
		case R.id.refreshId:
			init_refresh();
			break;
		}
	}
	
	
	
	
	/**
	 * Of these actions the receiver acts only on the battery result, screen off and user present;
	 * the other custom actions match no case.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
    	final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
    	intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");

		intentFilter.addAction("com.write");
		intentFilter.addAction("com.geil.noti_success");
		intentFilter.addAction("com.geil.CharacteristicChanged");
//		截取查电量action
		intentFilter.addAction("com.geil.btslock.broadcast.checkbattery");
		return intentFilter;
	}
    
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch(action) {
				case "com.geil.btslock.broadcast.checkbattery":
					String mError = "mError";
					// A missing extra reads as 0 and counts as success. Codes 1, 2 and 4 show an
					// error toast, 2 also asks the user to turn Bluetooth on, and any other code
					// does nothing.
					int error = intent.getByteExtra(mError, (byte)0);
					switch(error) {
					case 0:
						mBLEPeripheralManager.hidePrompt();
						Bundle bundle = intent.getExtras();
						if(bundle != null) {
							// Bundle.getByte gives 0 when the key is absent, which the handler
							// shows in the lowest band.
							battery = bundle.getByte("battery");	
							// The view update is posted to mHandler as message 1 instead of being
							// done here.
							mHandler.sendEmptyMessage(1);
						}
						// Disconnects after every success code, even with no bundle, then drops
						// the reference.
						mBLEPeripheralManager.disconnectDevice();
						mBLEPeripheralManager = null;
						break;
					case 1:
						Toast.makeText(getApplicationContext(),
								getResources()
								.getString(R.string.bluetooth_unavailable_error),
								Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(getApplicationContext(), R.string.device_unsupport_error,
								Toast.LENGTH_SHORT).show();
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// The system's answer comes back to onActivityResult with request code 1.
						startActivityForResult(enableBtIntent,
								1);
						break;
						
					case 4:
						Toast t = Toast.makeText(getApplicationContext(), 
								R.string.connecting_timeout_error, Toast.LENGTH_LONG);
						t.show();
						break;
					default:
						break;
					}
					break;
				case "android.intent.action.SCREEN_ON":
					Log.d("ACTION_SCREEN_ON", "screen on");
		    		break;
		    	case "android.intent.action.SCREEN_OFF":
		    		Log.d("ACTION_SCREEN_OFF", "screen off");
		    	    // With at least one key flagged for auto unlock, screen off starts
		    	    // SmartUnlockService; with none, nothing starts.
		    	    if(LocalKeyDAO.findByIsAutoUnlock(1) != null){
		    	    	Intent intent_service = new Intent(context, SmartUnlockService.class);
		    			context.startService(intent_service);
		    	    }
		    	    break;
		    	case "android.intent.action.USER_PRESENT":
		    		Log.d("ACTION_USER_PRESENT", "screen unlock");
        			 // 判断App是否在前台运行
		    	    if (GeilPublicMethod.isAppOnForeground(GeilCheckbattery.this)) {
		    	    	Intent intent_service = new Intent(context, SmartUnlockService.class);
		    			context.stopService(intent_service);
		    	    }
		    	    break;
		    	case "android.intent.action.CLOSE_SYSTEM_DIALOGS":
		            Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
		            break;
				}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same teardown as the back button: unregister, ignore a repeated call, then finish with
		// the back animation.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
				
			}
			this.back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
    
    /**
     * overridePendingTransition comes after finish so the back animation applies to this exit.
     */
    private void back() {
    	this.finish();
		this.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
    
    /**
     * Created on the main thread, so handleMessage runs there and may touch views. Message 1
     * renders a reading; 2 and 3 handle a timeout the same way.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    	super.handleMessage(msg);
		switch(msg.what) {
		case 1:
			// battery is a signed byte, so a value above 127 arrives negative. Bands step by ten:
			// 57 shows the fifty image with the good text, exactly 100 shows full, and 20 to 29
			// show the twenty image with the bad text. Anything else, including below 20, 101 to
			// 127 or negative, shows the ten image with the bad text.
			int batterynum = battery.byteValue();
    		battery_num.setText(String.valueOf(batterynum));
    		// The shown number is saved to preferences as a string.
    		util.setCheckbattery(String.valueOf(batterynum));
    		if(batterynum == 100) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_full);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_good));
    		}else if(batterynum >= 90 && batterynum < 100) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_ninety);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_good));
    		}else if(batterynum >= 80 && batterynum < 90) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_eighty);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_good));
    		}else if(batterynum >= 70 && batterynum < 80) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_seventy);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_good));
    		}else if(batterynum >= 60 && batterynum < 70) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_sixty);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_good));
    		}else if(batterynum >= 50 && batterynum < 60) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_fifty);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_good));
    		}else if(batterynum >= 40 && batterynum < 50) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_fourty);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_good));
    		}else if(batterynum >= 30 && batterynum < 40) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_thirty);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_good));
    		}else if(batterynum >= 20 && batterynum < 30) {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_twenty);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_bad));
    		}else {
    			mLinearLayout.setBackgroundResource(R.drawable.battery_ten);
        		battery_text_view.setText(getResources().getString(R.string.battery_currentstate_bad));
    		}
    		
			break;
		case 2:
			// Cancels the timer. Only if the progress dialog is still up does it close the dialog,
			// shut the connection, toast the timeout and show the failure text.
			if(mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if(dialog.isShowing()) {
				dialog.dismiss();
				mBleController.shutdownConnection();
				Toast.makeText(GeilCheckbattery.this, getResources().getString(R.string.Connection_timeout), Toast.LENGTH_SHORT).show();
				battery_text_view.setText(getResources().getString(R.string.battery_get_failure));
			}
			break;
		case 3:
			if(mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if(dialog.isShowing()) {
				dialog.dismiss();

				mBleController.shutdownConnection();
				Toast.makeText(GeilCheckbattery.this, getResources().getString(R.string.Connection_timeout), Toast.LENGTH_SHORT).show();
				battery_text_view.setText(getResources().getString(R.string.battery_get_failure));
			}
			break;
    		}
    	};
    };
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Timer and receiver are released here too, for exits that skip the back button and key. A
		// repeated unregister is swallowed.
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			
		}
	}
}
