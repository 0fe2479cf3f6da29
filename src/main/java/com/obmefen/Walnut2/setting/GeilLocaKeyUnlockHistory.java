/*
 * Displays the unlock history of the currently selected local key. On creation it registers a
 * broadcast receiver for screen events and lock-history results. If the key has a password, it
 * also starts BLE advertising through BLEPeripheralManager with a HandleLocaKeyUnlockHistory
 * handler. The result comes back as a broadcast carrying an error byte and, on success, a
 * serialized record list. The receiver stores that list and posts a message to the handler, which
 * builds the list adapter or shows a toast on the UI thread. Both back() and onDestroy unregister
 * the receiver, and the repeat call is caught.
 */
package com.obmefen.Walnut2.setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.adapter.KSHistoryAdapter;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.bean.KSHistoryBean;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleLocaKeyUnlockHistory;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GeilLocaKeyUnlockHistory extends BaseActivity {

	private Intent intent = null;

	private ListView listview = null;

	private KSHistoryAdapter historyadapter = null;

	/**
	 * Holds the records from the most recent success broadcast; handler case 4 reads this field to
	 * build the adapter, so it must be assigned before that message is sent.
	 */
	private ArrayList<KSHistoryBean> list = null;

	private byte[] earlywritebyte;
	private byte[] serverdata = null;
	private Bundle bundle = null;

	private GeilDatabaseOperate operate = null;

	private KSDatabaseBean databasebean = null;
	private KSDatabaseBean mGeilDatabaseBean = null;
	private GeilAuthentionPassword authentionpassword = null;

	private BluetoothGatt mBluetoothGatt = null;

	private BluetoothGattService mGattServer;

	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;

	private String TAG = "GeilLocaKeyUnlockHistory";

	private AESCCMEncryptDecrypt aesccmdecrypt = null;

	private int write_step = 0;
	private int broadcast_state = 0;

	private int otplength = 2;
	private int serverstamplength = 4;
	private int lockdatalength = 2;

	private int norememberpassword = 0;

	private boolean bt = false;

	private String message = "正在获取开锁记录";

	private String activity_str = null;
	private String time_opendoor_record = null;

	private SharePreferenceUtil util = null;

	private LinearLayout historyrecordlayout = null;
	private GeilPrintlnLogInfo printinfo = null;
	private BLEPeripheralManager blePeripheralManager=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.locakeyunlockhistory);
		// Preferences are opened under the "btelock_saveUser" file name.
		util = new SharePreferenceUtil(this, "btelock_saveUser");
		init();
	}

	private void init() {
		printinfo = new GeilPrintlnLogInfo(this);
		intent = getIntent();
		bundle = intent.getExtras();
		listview = (ListView) findViewById(R.id.historylistview);
		authentionpassword = new GeilAuthentionPassword(this);
		operate = new GeilDatabaseOperate(this);
		databasebean = operate.querypassword();
		aesccmdecrypt = new AESCCMEncryptDecrypt();
		listview.setVisibility(View.VISIBLE);
		// From Android 13 on, a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps out other apps' broadcasts while system screen broadcasts
		// still arrive. Older versions instead require senders to hold
		// GeilConstant.BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		}
		// Advertising starts only when a local key with a non-null password exists; otherwise
		// nothing is requested, and only screen broadcasts will reach the receiver.
		if(GeilBlueToothLockKey.localKey!=null&&GeilBlueToothLockKey.localKey.getPassWord()!=null) {
			blePeripheralManager=BLEPeripheralManager.getInstance();
			// The response handler is set before advertising starts, and it is built with the same
			// key and password that are advertised.
			blePeripheralManager.sethInterface(new HandleLocaKeyUnlockHistory(GeilBlueToothLockKey.localKey,this,GeilBlueToothLockKey.localKey.getPassWord()));
			blePeripheralManager.mStartAdvertising(this,GeilBlueToothLockKey.localKey, 5);
		}
	}

	public void onHistoryBack(View v) {
		back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			back();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void buletootlConnection() {
	

	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every received broadcast dismisses the progress dialog first, including screen
			// on/off events unrelated to the history request.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			switch(action){
			case "com.geil.btslock.broadcast.locakeyunlockhistory":
			    // A missing extra defaults to 0, so a history broadcast without "mError" takes the
			    // success path.
			    byte error = intent.getByteExtra("mError",(byte)0);
			    switch(error) {
			    case 0:
	                LogUtil.d("succeed...");
	                Bundle extra = intent.getExtras();
	                if (extra != null) {
	                    // The previous list is dropped, so a new broadcast replaces the displayed
	                    // records rather than appending to them.
	                    list = null;
	                    list = (ArrayList<KSHistoryBean>) extra.getSerializable("list");
	                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
	                    SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd HH:mm");
	                    if (list != null && list.size() != 0) {
	                        try {
	                            // The last record's time is parsed with the full "yyyy-MM-dd
	                            // HH:mm:ss" pattern and re-emitted as "MM/dd HH:mm" (month/day
	                            // hour:minute) as the key's last unlock date. On a parse failure
	                            // the save is skipped, but the list is still shown.
	                            GeilBlueToothLockKey.localKey.setUnlockDate(sdf1.format(sdf.parse(list.get(list.size()-1).getUnlocktime())));
	                            LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
	                        } catch (ParseException e) {
	                            e.printStackTrace();
	                        }
	                        // Display goes through the handler: message 4 builds the adapter from
	                        // the field set above, and message 5 reports an empty history.
	                        handler.sendEmptyMessage(4);
	                        blePeripheralManager.hidePrompt();
	                        // The manager reference is cleared once its prompt is hidden, after
	                        // either a non-empty or an empty result.
	                        blePeripheralManager=null;
	                    } else {
	                        handler.sendEmptyMessage(5);
	                        blePeripheralManager.hidePrompt();
	                        blePeripheralManager=null;
	                    }
	                }
	                break;
			    // Error codes are handled individually; any value not listed here produces no
			    // feedback.
			    case 1:
	                Toast.makeText(getApplicationContext(),
	                        getResources().getString(R.string.bluetooth_unavailable_error), Toast.LENGTH_LONG).show();
	                break;
			    case 2:
                    Toast.makeText(getApplicationContext(), R.string.device_unsupport_error, Toast.LENGTH_SHORT).show();
                    // Code 2 shows a toast and then asks the system to enable Bluetooth, using
                    // request code 1.
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                    break;
			    case 4:
			        Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error, Toast.LENGTH_LONG).show();
			        break;
			    case 49:
			        Toast.makeText(getApplicationContext(), R.string.Record_of_opendoor, Toast.LENGTH_LONG).show();
			        break;
			    }
			    break;
				case Intent.ACTION_SCREEN_ON: {
					Log.d("ACTION_SCREEN_ON", "screen on");
				}
					break;
				case Intent.ACTION_SCREEN_OFF: {
					Log.d("ACTION_SCREEN_OFF", "screen off");
					// On screen off, the smart-unlock service is started only if some stored key
					// has its auto-unlock flag set to 1.
					if (LocalKeyDAO.findByIsAutoUnlock(1) != null) {
						Intent i = new Intent(context, SmartUnlockService.class);
						context.startService(i);
					}
				}
					break;
				case Intent.ACTION_USER_PRESENT: {
					Log.d("ACTION_USER_PRESENT", "screen unlock");
					// On unlock of the device, the service is stopped only while this app is in
					// the foreground; otherwise it keeps running.
					if (GeilPublicMethod.isAppOnForeground(GeilLocaKeyUnlockHistory.this)) {
						Intent i = new Intent(context, SmartUnlockService.class);
						context.stopService(i);
					}
				}
					break;
				case "android.intent.action.CLOSE_SYSTEM_DIALOGS": { // 清除广播action（当home键按下时）
					Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
				}
					break;
			}
		}
	};

	private IntentFilter makeGattUpdateIntentFilter() {
		// Actions registered here that have no case in the receiver (the GATT, write and notify
		// actions) only cause the dialog dismissal at the top of onReceive.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.write");
		intentFilter.addAction("com.geil.noti_success");
		intentFilter.addAction("com.geil.CharacteristicChanged");
		intentFilter.addAction("com.geil.btslock.broadcast.locakeyunlockhistory");
		return intentFilter;
	}

	/**
	 * The Handler is created without an explicit Looper, so it binds to the thread that constructs
	 * the activity; that is the main thread, which makes the adapter and toast calls legal.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 开锁成功
				Toast.makeText(GeilLocaKeyUnlockHistory.this, "开锁成功", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(GeilLocaKeyUnlockHistory.this, "钥匙已经被删除,请重新配制", Toast.LENGTH_LONG)
						.show();
				break;
			case 2:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(GeilLocaKeyUnlockHistory.this, "钥匙状态被禁止开锁,请到钥匙管理设置", Toast.LENGTH_LONG).show();
				break;
			case 3:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(GeilLocaKeyUnlockHistory.this, "钥匙已经被删除,请重新配制", Toast.LENGTH_LONG).show();
				break;
			case 4: // 显示开锁记录
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// A fresh adapter is built on each success, wrapping the current list field
				// directly.
				historyadapter = new KSHistoryAdapter(GeilLocaKeyUnlockHistory.this, list);
				listview.setAdapter(historyadapter);
				break;
			case 5: // 没有开锁记录
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(GeilLocaKeyUnlockHistory.this, "没有开锁记录", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	private void back() {
		// The receiver is unregistered here and again in onDestroy; the second call throws
		// IllegalArgumentException for an unregistered receiver, so both calls are wrapped.
		try {
			unregisterReceiver(mBroadcastReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
		finish();
		// The custom transition is applied after finish() so that it replaces the default exit
		// animation.
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The exception is ignored silently because the usual path through back() has already
		// unregistered the receiver.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}
}
