/*
 * Screen with one button that, once the user confirms, spins a lock image and has
 * BLEPeripheralManager advertise GeilBlueToothLockKey.localKey with a HandleUnlockForShareKey
 * handler. mBroadcastReceiver listens for unlock result broadcasts; each handled result stops the
 * spin, tells the user, and clears isunlockworking so another attempt can start. A long press
 * offers to delete that same local key and leave the screen. Screen-off and user-present
 * broadcasts start or stop SmartUnlockService. The receiver is registered in initView and
 * unregistered in onDestroy, and onResume asks for Bluetooth to be turned on whenever it is off.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleUnlockForShareKey;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;

public class GeilBlueToothopen_sharekey extends BaseActivity implements View.OnClickListener, View.OnLongClickListener{
	private byte[] earlywritebyte;
	private ImageButton unlock = null;
	private ImageView unlook_image = null;
	private Animation animation_unlook = null;
	/**
	 * Set true only in the unlock confirmation handler and reset to false by the result branches
	 * and the handler timeouts; while true, onClick shows a toast instead of starting a second
	 * attempt.
	 */
	private boolean isunlockworking = false;
	/**
	 * Request code shared by both enable-Bluetooth prompts, the one in onResume and the one for
	 * error code 2, so onActivityResult treats a cancel from either the same way.
	 */
	private final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter mBluetoothAdapter = null;
	private AESCCMEncryptDecrypt aesccmdecrypt = null;
	private GeilDatabaseOperate database = null;
	private BluetoothGattService mGattServer = null;
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic = null;
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic = null;
	private KSDatabaseBean mGeilDatabaseBean = null;
	private int write_step = 0;
	private MediaPlayer mMediaPlayer = null;
	private GeilAuthentionPassword mGeilAuthentionPassword;
	private byte []Personalkey = null;
	private Intent mIntent = null;
	/**
	 * Read from the "flag" extra in initView; stays false when the intent has no extras. After a
	 * key is deleted, true just finishes this screen, while false first opens
	 * GeilBlueToothLockKey.
	 */
	private boolean flag = false;
	private Bundle bundle = null;
	private GeilPrintlnLogInfo printinfo = null;
	/**
	 * Assigned only when the user confirms an unlock; the ok and ok1 branches call
	 * disconnectDevice on it.
	 */
	private BLEPeripheralManager blePeripheralManager = null;
	// Handles screen state changes and the results of the unlock attempt.
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch(action)
			{
				case Intent.ACTION_SCREEN_ON:
					Log.d("ACTION_SCREEN_ON", "screen on");
					break;
				case Intent.ACTION_SCREEN_OFF:
					Log.d("ACTION_SCREEN_OFF", "screen off");
					// A non-null result from findByIsAutoUnlock(1) means some local key has auto
					// unlock set to 1; only then does turning the screen off start
					// SmartUnlockService.
					if (LocalKeyDAO.findByIsAutoUnlock(1) != null){
						Intent startIntent = new Intent(context, SmartUnlockService.class);
						context.startService(startIntent);
					}
					break;
				case Intent.ACTION_USER_PRESENT:
					Log.d("ACTION_USER_PRESENT", "screen unlock");
					//判断该app是否在前台
					if (GeilPublicMethod.isAppOnForeground(GeilBlueToothopen_sharekey.this)){
						// The service is stopped only when the app is in the foreground after the
						// screen is unlocked; otherwise it keeps running.
						Intent stopIntent = new Intent(context, SmartUnlockService.class);
						context.stopService(stopIntent);
					}
					break;
				case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
					Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
					break;
				// Any dialog still showing is closed first, whatever the error code turns out to
				// be.
				case "com.geil.btslock.broadcast.unlock.error":
					LogUtil.d("BROADCASR_ACTION_Unlock_ERROR start...");
					if (dialog.isShowing())
						dialog.dismiss();
					// A missing extra gives 0, which matches no case. Codes other than 1, 2 and 4
					// leave the animation and isunlockworking as they are.
					byte uError = intent.getByteExtra("uError", (byte)0);
					switch (uError)
					{
						case 1:
							Toast.makeText(getApplicationContext(), GeilBlueToothopen_sharekey.this.getResources().getString(R.string.bluetooth_unavailable_error),Toast.LENGTH_LONG).show();
							unlook_image.clearAnimation();
							animation_unlook = null;
							isunlockworking = false;
							return;
						case 2:
							Toast.makeText(getApplicationContext(), R.string.device_unsupport_error, Toast.LENGTH_SHORT).show();
							// Code 2 also fires the enable-Bluetooth request; cancelling that
							// request ends this activity through onActivityResult.
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
							unlook_image.clearAnimation();
							animation_unlook = null;
							isunlockworking = false;
							return;
						case 4:
							Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error, Toast.LENGTH_LONG).show();
							unlook_image.clearAnimation();
							animation_unlook = null;
							isunlockworking = false;
							return;
					}
					break;
				// Success: the peripheral link is dropped before the toast, and the animation is
				// cleared only if one was started, but the flag is always reset.
				case "com.geil.btslock.broadcast.unlock.ok":
					LogUtil.d("开锁 成功");
					blePeripheralManager.disconnectDevice();
					Toast.makeText(getApplicationContext(), GeilBlueToothopen_sharekey.this.getResources().getString(R.string.GeilBlueToothopen_sharekey_1),Toast.LENGTH_LONG).show();
					 if(animation_unlook!= null)
					 {
						 unlook_image.clearAnimation();
					 }
					 animation_unlook = null;
					 isunlockworking = false;
					 break;
				// Key disabled: besides disconnecting, the user gets both a dialog and a long
				// toast carrying the same key_be_disable text.
				case "com.geil.btslock.broadcast.unlock.ok1":
					LogUtil.d("钥匙被禁用");
					blePeripheralManager.disconnectDevice();
					 new AlertDialog.Builder(GeilBlueToothopen_sharekey.this)
					 .setTitle(GeilBlueToothopen_sharekey.this.getResources().getString(R.string.GeilBlueToothopen_sharekey_2))
					 .setMessage(R.string.key_be_disable)
					 .setNegativeButton(GeilBlueToothopen_sharekey.this.getResources().getString(R.string.GeilBlueToothopen_sharekey_3), null)
					 .show();
					 Toast.makeText(getApplicationContext(), R.string.key_be_disable,Toast.LENGTH_LONG).show();
					 unlook_image.clearAnimation();
					 animation_unlook = null;
					 isunlockworking = false;
					break;
				}
			}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, as Android rejects window features
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opendoorbysharekey);
		initView();
	}
	
	private void initView()
	{
		mIntent = getIntent();
		unlock = (ImageButton) findViewById (R.id.unlock_sharekey);	
		unlook_image = (ImageView) findViewById (R.id.unlock_image_sharekey);
		printinfo = new GeilPrintlnLogInfo(GeilBlueToothopen_sharekey.this);
		unlock.setOnClickListener(this);
		unlock.setOnLongClickListener(this);
		// Broadcasts are delivered only from senders holding GeilConstant.BROADCAST_PERMISSION.
		// Registering here in initView pairs with the unregister in onDestroy.
		registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		// A null launch intent is replaced by an empty one, so the long-press delete path can
		// always call setClass on mIntent.
		if (mIntent == null) {
			mIntent = new Intent();
		} else {
			bundle = mIntent.getExtras();
			if (bundle != null) {
				flag = bundle.getBoolean("flag");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unlock_sharekey:
			// Taps are ignored while an attempt runs; a new one begins only after a result branch
			// or a handler timeout resets isunlockworking.
			if (!isunlockworking)
				unlock_OpenMydoor();
			else{
				Toast.makeText(this, getResources().getString(R.string.isunlockworking),Toast.LENGTH_SHORT).show();
			}
			break;
		default:break;
		}
	}


	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.unlock_sharekey:
			AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
			mAlertDialog.setTitle(getResources().getString(R.string.GeilBlueToothopen_sharekey_4));
			mAlertDialog.setMessage(getResources().getString(R.string.GeilBlueToothopen_sharekey_5));
			mAlertDialog.setPositiveButton(getResources().getString(R.string.GeilBlueToothopen_sharekey_3), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
						// The key is deleted by the id of GeilBlueToothLockKey.localKey, which is
						// the key the unlock path advertises, before deciding where to go next.
						LocalKeyDAO.DeleteById(GeilBlueToothLockKey.localKey.getId());
						if (flag) {
							finish();
						} else {
							// Reusing mIntent carries its original extras, "flag" included, along
							// to GeilBlueToothLockKey.
							mIntent.setClass(GeilBlueToothopen_sharekey.this,GeilBlueToothLockKey.class);
							startActivity(mIntent);
							finish();
						}
					}
			});
			// The negative button only closes the dialog, leaving the key in place.
			mAlertDialog.setNegativeButton(getResources().getString(R.string.GeilBlueToothopen_sharekey_6), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			mAlertDialog.show();
			break;
		default:break;
		}
		// Returning true consumes the long press, so onClick does not also run when the
		// finger lifts.
		return true;
	}
	
	private void unlock_OpenMydoor()
	{
		// Nothing is sent until the user presses the positive button; the negative button just
		// dismisses.
		AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		mAlertDialog.setMessage(getResources().getString(R.string.GeilBlueToothopen_sharekey_7));
		mAlertDialog.setPositiveButton(getResources().getString(R.string.GeilBlueToothopen_sharekey_3), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set before advertising starts, so taps during the attempt get the
				// busy toast.
				isunlockworking = true;
				LinearInterpolator lip = new LinearInterpolator();
				animation_unlook = AnimationUtils.loadAnimation(GeilBlueToothopen_sharekey.this,R.anim.rotate_lock);
				animation_unlook.setInterpolator(lip);
				unlook_image.startAnimation(animation_unlook);
				blePeripheralManager = BLEPeripheralManager.getInstance();
				// The share-key handler is installed on the shared manager before advertising
				// starts, with the same localKey passed to both calls.
				blePeripheralManager.sethInterface(new HandleUnlockForShareKey(GeilBlueToothLockKey.localKey,GeilBlueToothopen_sharekey.this));
				blePeripheralManager.mStartAdvertising(GeilBlueToothopen_sharekey.this, GeilBlueToothLockKey.localKey,2);
			}
			});
		mAlertDialog.setNegativeButton(getResources().getString(R.string.GeilBlueToothopen_sharekey_8), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		mAlertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}
	
	private IntentFilter makeGattUpdateIntentFilter() {
		// Actions added here with no matching case in onReceive are delivered but have no effect
		// there.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.write");
		intentFilter.addAction("com.geil.noti_success");
		intentFilter.addAction("com.geil.CharacteristicChanged");
		intentFilter.addAction("com.geil.gatt.error");
		intentFilter.addAction("com.geil.gatt.errorother");
		intentFilter.addAction("com.geil.btslock.broadcast.unlock.error");
		intentFilter.addAction("com.geil.btslock.broadcast.unlock.ok");
		intentFilter.addAction("com.geil.btslock.broadcast.unlock.ok1");
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs every time the activity comes to the front, so the enable prompt shows again after
		// each return while Bluetooth stays off.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Ensures Bluetooth is enabled on the device. If Bluetooth is not
		// currently enabled,fire an intent to display a dialog asking the user
		// to grant permission to enable it.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		
	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; this catch swallows that and any other exception.
			unregisterReceiver(mBroadcastReceiver);
		}catch(Exception e){
			
		}
	 }
	
	/**
	 * Messages 1 and 2 take identical steps: cancel and clear mTimer, then, only if an attempt is
	 * still animating, stop it, shut down mBleController's connection, reset isunlockworking and
	 * show the timeout toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				// A null animation means a result branch already ended the attempt, so no second
				// toast appears.
				if (animation_unlook!= null) {
					unlook_image.clearAnimation();
					animation_unlook = null;
					mBleController.shutdownConnection();
					isunlockworking = false;
					Toast.makeText(GeilBlueToothopen_sharekey.this, GeilBlueToothopen_sharekey.this.getResources().getString(R.string.Connection_timeout),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				if (animation_unlook != null) {
					unlook_image.clearAnimation();
					animation_unlook = null;
					mBleController.shutdownConnection();
					isunlockworking = false;
					Toast.makeText(GeilBlueToothopen_sharekey.this, GeilBlueToothopen_sharekey.this.getResources().getString(R.string.Connection_timeout),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

}
