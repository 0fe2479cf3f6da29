/*
 * Screen that configures an NFC key for the lock in GeilBlueToothLockKey.localKey over Bluetooth
 * LE. Tapping the configure button installs a HandlePreparationeKeyNfc handler on the
 * BLEPeripheralManager singleton and starts advertising. The outcome comes back as a broadcast,
 * which mBroadcastReceiver turns into prompts and toasts, and on success it also closes the
 * screen. The receiver is registered in initView and unregistered in onDestroy. In most result
 * branches the blePeripheralManager field is fetched again from the singleton and set back to null
 * after use.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandlePreparationeKeyNfc;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.LogUtil;
import com.obmefen.Walnut2.view.CustomProgressDialog;

/**
 * 配置NFC钥匙
 */
public class PreparationNFCKeyAtivity extends BaseActivity implements View.OnClickListener{
	private ImageButton updatepwd_back,commit;
	private CustomProgressDialog mDialog;
	private Intent mIntent=null;
	private BLEPeripheralManager blePeripheralManager=null;
	private Button at_add_nfc_key_6;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.at_add_nfc_key);
		initView();
	}
	private void initView(){
		updatepwd_back=(ImageButton) findViewById(R.id.at_add_nfc_key_btn1);
		commit=(ImageButton) findViewById(R.id.at_add_nfc_key_btn2);
		at_add_nfc_key_6=(Button) findViewById(R.id.at_add_nfc_key_6);
		updatepwd_back.setOnClickListener(this);
		commit.setOnClickListener(this);
		at_add_nfc_key_6.setOnClickListener(this);
		mIntent =new Intent();
		// Registered with GeilConstant.BROADCAST_PERMISSION, so only senders that hold that
		// permission reach the receiver, and it stays registered until onDestroy.
		registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null); 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.at_add_nfc_key_btn1:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;	
		case R.id.at_add_nfc_key_6:
			blePeripheralManager=BLEPeripheralManager.getInstance();
			// The handler is installed before mStartAdvertising so it is in place when advertising
			// begins; it receives localKey, this activity and the key's stored password.
			blePeripheralManager.sethInterface(new HandlePreparationeKeyNfc(GeilBlueToothLockKey.localKey,this,GeilBlueToothLockKey.localKey.getPassWord()));
			// Advertises for localKey with the fixed value 21, and the results are handled later
			// in mBroadcastReceiver.
			blePeripheralManager.mStartAdvertising(PreparationNFCKeyAtivity.this,GeilBlueToothLockKey.localKey,21);
			break;
		default:
			break;
		}
	}

	/**
	 * Of these actions, onReceive branches only on com.geil.btslock.broadcast.nfc_o; the others
	 * are logged and close the dialog, then fall to the default case.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.write");
		intentFilter.addAction("com.geil.noti_success");
		intentFilter.addAction("com.geil.CharacteristicChanged");//蓝牙通知
		intentFilter.addAction("com.geil.btslock.broadcast.nfc_o");
		return intentFilter;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The event is still passed to super.onKeyDown after finish, so the back key is not
			// consumed here.
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * A receiver registered with a null scheduler runs on the main thread, so it can show toasts,
	 * dialogs and activities directly.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			LogUtil.d("action:" + action);
			// Every received action, matched or not, dismisses dialog if it is showing, and this
			// happens before the switch.
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			switch (action) {
		
			case "com.geil.btslock.broadcast.nfc_o":
				LogUtil.d("action:" + action);
				// A missing mError extra reads as 0 and takes the case 0 branch.
				byte error = intent.getByteExtra("mError", (byte) 0);
				switch (error) {
				
				case 0:
					blePeripheralManager.hidePrompt();
					blePeripheralManager=null;
					break;
					

			     // Success is the only result that also finishes the screen.
			     case 33://添加NFC成功
						LogUtil.d("添加NFC成功");
						blePeripheralManager=BLEPeripheralManager.getInstance();
						blePeripheralManager.hidePrompt();
						Toast.makeText(getApplicationContext(), R.string.PreparationNFCKeyAtivity_1,Toast.LENGTH_LONG).show();
						blePeripheralManager=null;
						finish();
				     break;
				     
			      case -99://添加NFC超时
			    	  LogUtil.d("NFC钥匙配置状态超时");
			    	blePeripheralManager=BLEPeripheralManager.getInstance();
			    	blePeripheralManager.hidePrompt();
					Toast.makeText(getApplicationContext(), R.string.PreparationNFCKeyAtivity_2,Toast.LENGTH_LONG).show();
					blePeripheralManager=null;
				     break;  

				case -98://无效NFC标签
					LogUtil.d("无效NFC标签");
					blePeripheralManager=BLEPeripheralManager.getInstance();
					blePeripheralManager.hidePrompt();
					Toast.makeText(getApplicationContext(), R.string.PreparationNFCKeyAtivity_3,Toast.LENGTH_LONG).show();
					blePeripheralManager=null;
					break;

				// Instead of hiding the prompt, this branch shows a new dialog with the
				// PreparationNFCKeyAtivity_4 text, so the screen stays in its configuring state.
				case -102://切换配置模式成功
					LogUtil.d("切换配置模式成功");
					blePeripheralManager=BLEPeripheralManager.getInstance();
					blePeripheralManager.setDialogs(PreparationNFCKeyAtivity.this, getResources().getString(R.string.PreparationNFCKeyAtivity_4));
					blePeripheralManager=null;
					break;
				     
				case 2:
					Toast.makeText(getApplicationContext(), R.string.device_unsupport_error, Toast.LENGTH_SHORT).show();
					// Asks the user through the system dialog to turn Bluetooth on, and the prompt
					// is not hidden in this branch.
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);  
					startActivityForResult(enableBtIntent, 1);
					break;
					
				// Code 3 does nothing beyond the dialog dismissal above.
				case 3:
					break;
					
				case 1:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.bluetooth_unavailable_error), Toast.LENGTH_LONG).show();
					break;
					
				case -126://当前禁止添加新钥匙
					blePeripheralManager=BLEPeripheralManager.getInstance();
					blePeripheralManager.hidePrompt();
					LogUtil.d("当前禁止配制新钥匙");
					Toast.makeText(getApplicationContext(), R.string.at_update_kbpwd_8, Toast.LENGTH_LONG).show();
					blePeripheralManager=null;
					break;	
					
				case 8://钥匙已满
					LogUtil.d("钥匙已满");
					blePeripheralManager=BLEPeripheralManager.getInstance();
					blePeripheralManager.hidePrompt();
					Toast.makeText(getApplicationContext(), R.string.at_update_kbpwd_7, Toast.LENGTH_LONG).show();
					blePeripheralManager=null;
					break;
					
					
				case 4:
					blePeripheralManager=BLEPeripheralManager.getInstance();
					blePeripheralManager.hidePrompt();
					Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error,Toast.LENGTH_LONG).show();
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
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and any exception here is swallowed so teardown goes on.
		try {
			unregisterReceiver(mBroadcastReceiver);// 注销广播
		} catch (Exception e) {
		}
	}
}
