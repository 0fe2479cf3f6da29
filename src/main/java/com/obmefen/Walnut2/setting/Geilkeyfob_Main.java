/*
 * Reacts to broadcasts during keyfob pairing: initView registers a receiver for three actions,
 * guarded by the app's broadcast permission, and starts BleCentralKeyfobService only when
 * Bluetooth is on. The receiver maps each action and its byte extra to a status text, starts
 * peripheral advertising with a HandlePreparationeKeyFob when the fob lacks this lock's key, and
 * stops the service on a final outcome. GeilBlueToothLockKey.localKey supplies the keys and
 * password and must be non-null when msg 0 arrives.
 */
package com.obmefen.Walnut2.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandlePreparationeKeyFob;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.service.BleCentralKeyfobService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.LogUtil;

/**
 * 添加Keyfob
 * BleCentralKeyfobService finds the fob and asks it whether it already holds a key of this lock.
 * If not, HandlePreparationeKeyFob registers a new key with the lock under the admin password, and
 * the service writes that key to the fob when parikey.ok is sent.
 */
public class Geilkeyfob_Main extends BaseActivity implements View.OnClickListener{
	private ImageButton back;
	private TextView state;
	private Intent serviceIntent;
	private BLEPeripheralManager blePeripheralManager=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.keyfob_main);
		initView();
	}
	private void initView(){
		back=(ImageButton) findViewById(R.id.keyfob_main_backId);
		state=(TextView) findViewById(R.id.keyfob_main_state);
		back.setOnClickListener(this);
		// Registered before the Bluetooth check, so onDestroy has a registration to remove on both
		// paths; only senders holding GeilConstant.BROADCAST_PERMISSION reach it.
		registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		// Built before the check too, because onDestroy passes it to stopService even when the
		// service was never started.
		serviceIntent=new Intent(this, BleCentralKeyfobService.class);
		if(mBluetoothAdapter==null||!mBluetoothAdapter.isEnabled()){
			state.setText(R.string.Geilkeyfob_Main_11);
			return;
		}
		state.setText(R.string.Geilkeyfob_Main_2);
		startService(serviceIntent);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.keyfob_main_backId){
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}

	/**
	 * The new key starts as a copy of the phone's key, because the handler authenticates with it
	 * and then overwrites its id, personal data and personal key with those of the new key.
	 */
	private LocalKeyModel newFobKey(){
		// Only these seven fields are copied; any others keep the values of a fresh LocalKeyModel.
		LocalKeyModel key=new LocalKeyModel();
		key.setKeyId(GeilBlueToothLockKey.localKey.getKeyId());
		key.setKeytype(GeilBlueToothLockKey.localKey.getKeytype());
		key.setLockData(GeilBlueToothLockKey.localKey.getLockData());
		key.setPeripheralName(GeilBlueToothLockKey.localKey.getPeripheralName());
		key.setPersonalData(GeilBlueToothLockKey.localKey.getPersonalData());
		key.setPersonalKey(GeilBlueToothLockKey.localKey.getPersonalKey());
		key.setDeviceAddress(GeilBlueToothLockKey.localKey.getDeviceAddress());
		return key;
	}

	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// The receiver's switch compares against these same literals, so a change here must be
		// made there too.
		intentFilter.addAction("com.geil.btslock.broadcast.ble.central.crt");
		intentFilter.addAction("com.geil.btslock.broadcast.parikey.ok");
		intentFilter.addAction("com.geil.btslock.broadcast.parikey.error");
		return intentFilter;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
		return super.onKeyDown(keyCode, event);
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			LogUtil.d("action:" + action);
			switch (action) {
			case "com.geil.btslock.broadcast.ble.central.crt":
				// A missing msg extra reads as -1 and falls to default, leaving the screen
				// unchanged.
				switch (intent.getByteExtra("msg", (byte) -1)) {
				case 0://Keyfob中没有本锁的钥匙
					state.setText(R.string.Geilkeyfob_Main_3);
					blePeripheralManager=BLEPeripheralManager.getInstance();
					// The handler is installed before mStartAdvertising is called; it gets a fresh
					// copy of the phone's key plus the admin password read from localKey.
					blePeripheralManager.sethInterface(new HandlePreparationeKeyFob(newFobKey(),Geilkeyfob_Main.this,GeilBlueToothLockKey.localKey.getPassWord()));
					blePeripheralManager.mStartAdvertising(Geilkeyfob_Main.this,GeilBlueToothLockKey.localKey,1);
					break;
				case 1://已存在
					state.setText(R.string.Geilkeyfob_Main_4);
					// The fob already holds the key, so the scan service is stopped and
					// advertising never starts.
					stopService(serviceIntent);
					break;
				case 2://配对中
					state.setText(R.string.Geilkeyfob_Main_6);
					break;
				case 3://配对成功
					state.setText(R.string.Geilkeyfob_Main_7);
					// Also shown as a toast on the application context, which does not depend on
					// this screen staying open.
					Toast.makeText(getApplicationContext(), R.string.Geilkeyfob_Main_7, Toast.LENGTH_LONG).show();
					stopService(serviceIntent);
					break;
				default:
					break;
				}
				break;
			case "com.geil.btslock.broadcast.parikey.ok"://锁已接受新钥匙，服务写入Keyfob
				// The service is not stopped here, since it still has to write the key to the fob;
				// only the prompt is hidden and the manager reference dropped.
				BLEPeripheralManager.getInstance().hidePrompt();
				blePeripheralManager=null;
				state.setText(R.string.Geilkeyfob_Main_5);
				break;
			case "com.geil.btslock.broadcast.parikey.error":
				// A missing pError reads as 0, which no case matches, so it ends in the generic
				// message.
				byte error = intent.getByteExtra("pError", (byte) 0);
				BLEPeripheralManager.getInstance().hidePrompt();
				blePeripheralManager=null;
				switch (error) {
				case 1:
					state.setText(R.string.bluetooth_unavailable_error);
					break;
				case 2:
					state.setText(R.string.device_unsupport_error);
					// Code 2 also opens the system prompt to enable Bluetooth, with request code
					// 1.
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 1);
					break;
				case 4:
					state.setText(R.string.connecting_timeout_error);
					break;
				case 0x11://钥匙已满
					state.setText(R.string.Geilkeyfob_Main_8);
					break;
				// 0x88 is 136 and does not fit a signed byte, so the label is cast; it matches the
				// error value -120.
				case (byte) 0x88://管理密码错误
					state.setText(R.string.Geilkeyfob_Main_9);
					break;
				default:
					// The byte is the format argument of Geilkeyfob_Main_10, e.g. 0x21 is passed
					// as 33.
					state.setText(getResources().getString(R.string.Geilkeyfob_Main_10, error));
					break;
				}
				// Every error code ends the attempt, so the service is stopped after any of these
				// branches.
				stopService(serviceIntent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
		// stopService on a service that is not running just returns false, so it is called whether
		// or not the service started.
		stopService(serviceIntent);
	}
}
