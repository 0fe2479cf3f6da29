/*
 * Lets the user set a new 8-byte keypad password and sends it to the lock over Bluetooth LE. On
 * commit, both entries must be 8 bytes long and equal. Then BLEPeripheralManager is given a
 * HandlePreparationeKeyKb built from the local key, the new password bytes and the key's current
 * password, and it starts advertising. The outcome comes back as a "kb_e" broadcast whose error
 * byte picks the message to show, and success closes the screen. The receiver is registered in
 * initView and unregistered in onDestroy, so it listens for the activity's whole life.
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
import com.obmefen.Walnut2.bluetoothle.HandlePreparationeKeyKb;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.LogUtil;

/**
 * 描述：修改密码键盘
 */
public class UpdateKBpwdActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton updatepwd_back = null;
	private ImageButton commit = null;
	private EditText password_newone = null;
	private EditText password_newtwo = null;
	private String password_newone_value = null;
	private String password_newtwo_value = null;
	private GeilAuthentionPassword mGeilAuthentionPassword = null;
	private GeilDatabaseOperate database = null;
	private byte[] earlywritebyte = null;
	private KSDatabaseBean mGeilDatabaseBean = null;
	private BleController mBleController = null;
	private AESCCMEncryptDecrypt aesccmdecrypt = null;
	private BluetoothGattService mGattServer = null;
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic = null;
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic = null;
	private int write_step = 0;
	private Intent mIntent = null;
	private GeilPrintlnLogInfo printinfo = null;
    /**
     * Set on a valid commit. The receiver sets it back to null after handling codes 0, 4, 8, 33 or
     * 130.
     */
    private BLEPeripheralManager blePeripheralManager=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.at_update_kbpwd);
		initView();
	}

	private void initView() {
		printinfo = new GeilPrintlnLogInfo(this);
		updatepwd_back = (ImageButton) findViewById(R.id.updatepwd_back);
		commit = (ImageButton) findViewById(R.id.commit_newpassword);
		password_newone = (EditText) findViewById(R.id.newmanagerpassword);
		password_newtwo = (EditText) findViewById(R.id.newmanagerpassword_two);
		updatepwd_back.setOnClickListener(this);
		commit.setOnClickListener(this);
		mIntent = new Intent();
		// From Android 13 (TIRAMISU) on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
		// out. On older versions, senders must instead hold GeilConstant.BROADCAST_PERMISSION.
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
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;
		case R.id.commit_newpassword:
			password_newone_value = password_newone.getText().toString();
			password_newtwo_value = password_newtwo.getText().toString();
			// Lengths count bytes in the platform default charset, not characters. "12345678"
			// gives 8 and passes, while a multi-byte character counts as two or more.
			int len_oldpsd = password_newone_value.getBytes().length;
			int len_newpsd = password_newtwo_value.getBytes().length;
            // A first field that is not 8 bytes gives message at_update_kbpwd_5. A second field
            // that is not 8 bytes, or text that differs from the first, gives at_update_kbpwd_6.
            if (len_oldpsd==8 && len_oldpsd==8) {
                if (len_newpsd==8 && len_newpsd==8 && password_newone_value.equals(password_newtwo_value)) {
                    blePeripheralManager=BLEPeripheralManager.getInstance();
                    // The handler is installed before mStartAdvertising is called, so advertising
                    // runs with it already set. It gets the local key, this activity, the new
                    // password as bytes and the key's existing password.
                    blePeripheralManager.sethInterface(new HandlePreparationeKeyKb(GeilBlueToothLockKey.localKey,UpdateKBpwdActivity.this, password_newtwo_value.getBytes(), GeilBlueToothLockKey.localKey.getPassWord()));
                    blePeripheralManager.mStartAdvertising(UpdateKBpwdActivity.this,GeilBlueToothLockKey.localKey,20);
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.at_update_kbpwd_6), Toast.LENGTH_SHORT).show();
                } 
            }
            else {
                Toast.makeText(this, getResources().getString(R.string.at_update_kbpwd_5), Toast.LENGTH_SHORT).show();
            }
		    break;
		default:
			break;
		}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			LogUtil.d("action:" + action);
			 // Every received action first dismisses the inherited dialog if it is showing,
			 // including screen-off and user-present broadcasts.
			 if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
			 // Only the kb_e action is acted on. The other actions in the filter just log and
			 // dismiss the dialog.
			 switch (action) {
	            case "com.geil.btslock.broadcast.kb_e":

	                LogUtil.d("action:" + action);
	                // 错误码按无符号字节处理，使 0x82 (130) 可以匹配
	                int mError = intent.getByteExtra("mError", (byte) 0x00) & 0xFF;
	                LogUtil.d("action:" + action);

	                switch (mError) {
	                    // Code 0 hides the prompt and drops the manager reference, but the screen
	                    // stays open.
	                    case 0:
	                        blePeripheralManager.hidePrompt();
	                        blePeripheralManager=null;

	                        break;
	                    case 1://蓝牙不可用
	                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.bluetooth_unavailable_error), Toast.LENGTH_LONG).show();
	                        break;
	                    case 2://设备不支持
	                        Toast.makeText(getApplicationContext(), R.string.device_unsupport_error, Toast.LENGTH_SHORT).show();
	                        // For code 2, after the toast the system dialog that asks to turn
	                        // Bluetooth on is launched with request code 1.
	                        Intent enableBtIntent = new Intent(
	                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
	                        startActivityForResult(enableBtIntent,
	                                1);
	                        break;
	                    // Code 3 changes nothing: the prompt and the manager reference are both
	                    // kept.
	                    case 3:
	                    	break;
	                    case 4://连接超时
	                        blePeripheralManager.hidePrompt();
	                        Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error, Toast.LENGTH_LONG).show();
	                        blePeripheralManager=null;
	                        break;
	                    case 8://钥匙已满
	                        LogUtil.d("钥匙已满");
	                        blePeripheralManager.hidePrompt();
	                        Toast.makeText(getApplicationContext(), R.string.at_update_kbpwd_7, Toast.LENGTH_LONG).show();
	                        blePeripheralManager=null;
	                        break;
	                    case 33://添加键盘成功
	                        LogUtil.d("添加密码键盘成功");
	                        blePeripheralManager.hidePrompt();
	                        Toast.makeText(getApplicationContext(), R.string.at_update_kbpwd_9, Toast.LENGTH_LONG).show();
	                        blePeripheralManager=null;
	                        // Code 33 is the only result that closes this screen.
	                        finish();
	                        break;
	                    case 130://当前禁止配制新钥匙
	                        blePeripheralManager.hidePrompt();
	                        LogUtil.d("当前禁止配制新钥匙");
	                        Toast.makeText(getApplicationContext(), R.string.at_update_kbpwd_8, Toast.LENGTH_LONG).show();
	                        blePeripheralManager=null;
	                        break;
	                    default:
	                        LogUtil.d("action:" + action);
	                        break;
	                }

	                break;
	            default:
	                break;
	        }
		}
	};

	/**
	 * The filter lists more actions than the receiver handles. The extra ones only dismiss the
	 * dialog and write a log line.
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
		intentFilter.addAction("com.geil.btslock.broadcast.kb_e");
		return intentFilter;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes with the same animation as the on-screen back button, and the key still
		// goes on to super.onKeyDown.
		case KeyEvent.KEYCODE_BACK:
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered. The exception is swallowed
		// so onDestroy completes.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}
}
