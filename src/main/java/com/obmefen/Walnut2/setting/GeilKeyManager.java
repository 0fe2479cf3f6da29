package com.obmefen.Walnut2.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.adapter.KSKbKeyModelAdapter;
import com.obmefen.Walnut2.adapter.KSKeyManagerAdapter;
import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.bean.KSKeyInfoBean;
import com.obmefen.Walnut2.ble.BleController;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleDeleteKey;
import com.obmefen.Walnut2.bluetoothle.HandleKeyManagerKb;
import com.obmefen.Walnut2.bluetoothle.HandleKeyManagerNFC;
import com.obmefen.Walnut2.bluetoothle.HandleSetKeyName;
import com.obmefen.Walnut2.bluetoothle.HandleSetState;
import com.obmefen.Walnut2.database.GeilDatabaseAdapter;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.model.KbKeyModel;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.security.AESCCMEncryptDecrypt;
import com.obmefen.Walnut2.security.GeilAuthentionPassword;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;
import com.obmefen.Walnut2.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The selected row and the key kind live only in instance fields: the popup callbacks, dialogs,
 * Handler and receiver all read position and mType instead of being passed them.
 */
@SuppressLint("ResourceAsColor")
public class GeilKeyManager extends BaseActivity{

	private BluetoothGattService mGattServer;
	private BluetoothGattCharacteristic mQ1BluetoothGattCharacteristic;
	private BluetoothGattCharacteristic mWriteBluetoothGattCharacteristic;

	private BleController mBleController;
	private ListView listview=null;
	/**
	 * Key list for every kind except -91; a mError 7 broadcast replaces it wholesale, and it is
	 * indexed by position.
	 */
	private ArrayList<KSKeyInfoBean>keyinfolist=null;
	/**
	 * Key list used when mType is -91, filled from a mError 8 broadcast; it stays null until that
	 * broadcast arrives.
	 */
	private ArrayList<KbKeyModel>kbKeyModelArrayList;
	private KSKeyManagerAdapter adapter=null;
	private KSKbKeyModelAdapter kbKeyModelAdapter;
	private View keymanagelist=null;
	private ImageButton menuBtn=null;
	private ImageButton flushImageButton=null;
	private Intent intentdata=null;
	private Bundle bundle=null;
	/**
	 * Popup shown over a tapped row; it is reused while still showing, otherwise rebuilt for the
	 * new row.
	 */
	private GeilManagerPasswordWindow passwordwindow=null;
	private AlertDialog.Builder dialog1;
	private EditText keyname=null;
	private String keynamenew=null;
	private GeilAuthentionPassword authentionpassword=null;
	private AESCCMEncryptDecrypt aesccmdecrypt=null;
	private int write_step=0;
	private KSDatabaseBean deletekeyfob=null;
	private GeilDatabaseAdapter kDAO; // 数据库连接
	private GeilDatabaseOperate database=null;
	private int otplength=2;
	private int serverstamplength=4;
	private int lockdatalength=2;
	private int broadcast_state=0;
	private KSDatabaseBean datapassword;
	private byte earlywritebyte[];
	private int norememberpassword=0;
	/**
	 * Index of the last tapped row; only the row click listener changes it, and every per-key
	 * action reads it.
	 */
	private int position=0;
	private View view=null;
	private TextView keylist_text_title;
	private String TAG="GeilKeyManager";
	/**
	 * Static scratch values for the text watcher: count is the number of characters in
	 * U+4E00–U+9FA5 found by containChina, and length is the weighted name length computed from
	 * it.
	 */
	private static int length = 0;
	private static int count=0;
	private int number=0;
	private boolean bt=false;
	private byte mType; 
	private boolean keylistitemclick=false;
	private KbKeyModel kbKeyModel;
	/**
	 * Text that message 12 writes into the name field; the watcher sets it to null when the name
	 * is too long.
	 */
	private String newstr=null;
	/**
	 * Value of the "activity" extra; it stays null when the intent has no extras.
	 */
	private String activity_str=null;
	private SharePreferenceUtil util=null;
	private KSDatabaseBean mGeilDatabaseBean;
	private LinearLayout keylistview_layout=null;
	private View windowview=null;
	private GeilPrintlnLogInfo printinfo=null;
	/**
	 * Holds the BLEPeripheralManager singleton for the current round. Broadcasts with mError 4, 7
	 * and 8 set it to null, so each new operation fetches the instance again before using it.
	 */
	private BLEPeripheralManager blePeripheralManager=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keymanagerlist);
		menuBtn=(ImageButton)findViewById(R.id.keymanager_drawer_button);
		flushImageButton=(ImageButton)findViewById(R.id.keymanager_set_button);
		// Preferences store; case 15 of the Handler writes the remaining key count into it.
		util=new SharePreferenceUtil(this, "btelock_saveUser");
		
		kDAO = new GeilDatabaseAdapter(GeilKeyManager.this);
		keylist_text_title=(TextView)findViewById(R.id.keylist_text_title);
		view=View.inflate(GeilKeyManager.this, R.layout.keylist_item, null);
		windowview=((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.selectmanagerpassworditem, null);
		// Pressing back on this inflated view sends -1, which rebuilds the list the same way a
		// closed popup does.
		windowview.setOnKeyListener(new View.OnKeyListener() {
			
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_BACK){
				handler.sendEmptyMessage(-1);
			}
		return false;
		}
	});
		// init() looks up views, so it must run after setContentView.
		init();

	}
	private void init() {
		printinfo=new GeilPrintlnLogInfo(GeilKeyManager.this);
		// Progress dialog; the receiver dismisses it whenever any broadcast arrives.
		dialog=CustomProgressDialog.createDialog(this);
		intentdata=getIntent();
		bundle=intentdata.getExtras();
		keyinfolist=new ArrayList<KSKeyInfoBean>();
		if(bundle!=null){
			activity_str=bundle.getString("activity");
		}
		listview=(ListView)findViewById(R.id.keylist_listview);
		// Starts the first list request; the answer arrives later through mBroadcastReceiver as a
		// list extra.
		todo();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition,
					long id) {
				keymanagelist=itemView;
				// A popup is only created when none is showing, and it is seeded with the tapped
				// row's key state from the list that matches mType.
				if(passwordwindow==null||!passwordwindow.isShowing()){
					passwordwindow=new GeilManagerPasswordWindow(GeilKeyManager.this);
					if(mType==-91){
						passwordwindow.setHandler(handler, dialog,kbKeyModelArrayList.get(itemPosition).getKeystate());
					}else{
						passwordwindow.setHandler(handler, dialog,keyinfolist.get(itemPosition).getKeystate());
				    }
				}
				passwordwindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				// The message is queued and handled after this callback returns, by which point
				// position has been set below, so message 20 reads the tapped row.
				handler.sendEmptyMessage(20);
				
				passwordwindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
				passwordwindow.showAtLocation(itemView, Gravity.BOTTOM, 0,0);
				 
				position=itemPosition;
				itemView.setBackgroundColor(getResources().getColor(R.color.lvse));
				// Closing the popup sends -1, which rebuilds the adapter over the current list.
				passwordwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						handler.sendEmptyMessage(-1);
					}
				});
			}
		});
		// From API 33 the receiver is registered as not exported, so only this app's broadcasts
		// reach it. Older releases instead require senders to hold
		// GeilConstant.BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		}
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// This button only shows an information dialog with one dismiss button; it does not reload
		// the list.
		flushImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert=new AlertDialog.Builder(GeilKeyManager.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				alert.setTitle(getResources().getString(R.string.GeilManager_21));
				alert.setMessage(getResources().getString(R.string.GeilManager_22));
				alert.setPositiveButton(R.string.GeilManager_23, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
	}
	/**
	 * Maps the activity extra to mType and starts a list request with mode 4. -95 and -92 both use
	 * HandleKeyManagerNFC and differ only in the mType passed, while -91 uses HandleKeyManagerKb.
	 * An unmatched value leaves mType at 0 and starts nothing. The state broadcast calls this
	 * again to reload the list.
	 */
	private void todo() {
		if (activity_str.equals("at_keylist_phone_key")) {
			mType=-95;
			blePeripheralManager=BLEPeripheralManager.getInstance();
			blePeripheralManager.sethInterface(new HandleKeyManagerNFC(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(), mType));
			blePeripheralManager.mStartAdvertising(GeilKeyManager.this, GeilBlueToothLockKey.localKey,4);
		} else if (activity_str.equals("at_keylist_pwd_key")) {
			mType=-91;
			blePeripheralManager=BLEPeripheralManager.getInstance();
			blePeripheralManager.sethInterface(new HandleKeyManagerKb(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(), mType));
			blePeripheralManager.mStartAdvertising(GeilKeyManager.this,GeilBlueToothLockKey.localKey,4);
		} else if (activity_str.equals("at_keylist_smart_key")) {
			mType=-92;
			blePeripheralManager=BLEPeripheralManager.getInstance();
			blePeripheralManager.sethInterface(new HandleKeyManagerNFC(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(), mType));
			blePeripheralManager.mStartAdvertising(GeilKeyManager.this, GeilBlueToothLockKey.localKey,4);
		} 
	}
	
	/**
	 * Sets the title for the current kind and binds a fresh adapter over the list just received;
	 * with mType 0 no branch runs. Messages 14 and 33 both lead here.
	 */
	private void flush(boolean flag) {

		keylistitemclick=false;
		if (mType==-95) {
			keylist_text_title.setText(getResources().getString(R.string.GeilKeyManagerAdpter_9));
			adapter=new KSKeyManagerAdapter(keyinfolist, GeilKeyManager.this,GeilBlueToothLockKey.localKey.getKeyId());
			listview.setAdapter(adapter);
		}else if(mType==-92){
			keylist_text_title.setText(getResources().getString(R.string.GeilKeyManagerAdpter_11));
			adapter=new KSKeyManagerAdapter(keyinfolist, GeilKeyManager.this,GeilBlueToothLockKey.localKey.getKeyId());
			listview.setAdapter(adapter);
		}else if(mType==-91){
			keylist_text_title.setText(getResources().getString(R.string.GeilKeyManagerAdpter_10));
			kbKeyModelAdapter=new KSKbKeyModelAdapter(kbKeyModelArrayList, GeilKeyManager.this,GeilBlueToothLockKey.localKey.getKeyId());
			listview.setAdapter(kbKeyModelAdapter);
			
		}
	}
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.d("action:" + action);
			// Every incoming action first closes the progress dialog, including the screen events.
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			switch (action) {
			//屏幕变亮  
	           case Intent.ACTION_SCREEN_ON:  
	               Log.d("ACTION_SCREEN_ON", "screen on");  
	               break;  
	           //屏幕变黑  
	           case Intent.ACTION_SCREEN_OFF:  
	               Log.d("ACTION_SCREEN_OFF", "screen off");  
	            	// The service starts on screen-off only when some stored key has auto-unlock
	            	// set to 1.
	            	if(LocalKeyDAO.findByIsAutoUnlock(1)!=null){
	            		Intent sIntent = new Intent(context, SmartUnlockService.class);  
	                    context.startService(sIntent); 
	            	}
	               break;  
	           //解锁后手机变亮  
	           case Intent.ACTION_USER_PRESENT:  
	               Log.d("ACTION_USER_PRESENT", "screen unlock");
	               // The service is stopped after unlock only while the app is in the foreground.
	               if(GeilPublicMethod.isAppOnForeground(GeilKeyManager.this)){
		               Intent stopIntent = new Intent(context, SmartUnlockService.class);  
		               context.stopService(stopIntent);
	               }
	               break;  
	           case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:  
	               Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");  
	               break;  
			case "com.geil.btslock.broadcast.keymanager":
				LogUtil.d("action:" + action);
				// mError defaults to 0 when the extra is absent, and 0 does nothing.
				byte mError=intent.getByteExtra("mError",(byte) 0);
				switch (mError) {
				case 0:
					break;
				case 1:
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.bluetooth_unavailable_error),Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), R.string.device_unsupport_error,Toast.LENGTH_SHORT).show();
					// Asks the user to enable Bluetooth, using request code 1.
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 1);
					break;
				case 4:
					blePeripheralManager.hidePrompt();
					Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error,Toast.LENGTH_LONG).show();
					blePeripheralManager=null;
					break;
				case 3://未操作回写超时
					break;
				case 7:
					blePeripheralManager.hidePrompt();
					// This local bundle shadows the field. The received list replaces keyinfolist,
					// and message 33 rebinds the adapter to it.
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						keyinfolist = (ArrayList<KSKeyInfoBean>) bundle.getSerializable("list");
						Log.d(TAG,"list= "+String.valueOf(keyinfolist));
						handler.sendEmptyMessage(33);
					}
					blePeripheralManager=null;
					break;
				case 8:
					blePeripheralManager.hidePrompt();
					Bundle args = intent.getExtras();
					if (args != null) {
					    // Same as case 7, but for the -91 list.
					    kbKeyModelArrayList = (ArrayList<KbKeyModel>) args.getSerializable("list");
						handler.sendEmptyMessage(33);
					}
					blePeripheralManager=null;
					LogUtil.d("action:" + action);
					break;
				default:
					LogUtil.d("action:" + action);
					break;
				}
				break;
			case "com.geil.btslock.broadcast.keymanager.state":
				LogUtil.d("设置成功");
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilManager_6), Toast.LENGTH_LONG).show();
				// After a successful state or name change the whole list is requested again, so
				// the row shows the lock's new value.
				todo();
				break;
			case "com.geil.btslock.broadcast.keymanager.del":
				LogUtil.d("设置成功");
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilManager_6), Toast.LENGTH_LONG).show();
				// Deletes the stored key by its record id and resets the current id to 0, both in
				// the static field and in preferences. It then returns to the key screen with
				// CLEAR_TOP so the stack above it is dropped.
				LocalKeyDAO.DeleteById(GeilBlueToothLockKey.localKey.getId());
			    Intent intent1=new Intent(GeilKeyManager.this, GeilBlueToothLockKey.class);
			    SharePreferenceUtilforapp util=new SharePreferenceUtilforapp(GeilKeyManager.this, "btelock_saveaboutapp");
			    GeilBlueToothLockKey.Id=0;
				util.setNowId(0);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent1);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created with no looper argument, so it runs on the thread that built the activity. The popup
	 * also posts to it, because setHandler passes it along.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
			case -1:
				// Rebuilds the adapter for the current kind and shows the list. It passes key id 0
				// when no local key is set.
				if(mType==-91){
					if(GeilBlueToothLockKey.localKey!=null){
				    kbKeyModelAdapter = new KSKbKeyModelAdapter(kbKeyModelArrayList,GeilKeyManager.this,GeilBlueToothLockKey.localKey.getKeyId());}
					else{
						kbKeyModelAdapter = new KSKbKeyModelAdapter(kbKeyModelArrayList,GeilKeyManager.this,0);
					}
				    listview.setVisibility(View.VISIBLE);
				    keylistitemclick=false;
				    listview.setAdapter(kbKeyModelAdapter);
				}
				else{
					if(GeilBlueToothLockKey.localKey!=null){
				    adapter = new KSKeyManagerAdapter(keyinfolist, GeilKeyManager.this,GeilBlueToothLockKey.localKey.getKeyId());}
					else{
						adapter = new KSKeyManagerAdapter(keyinfolist, GeilKeyManager.this,0);
					}
				listview.setVisibility(View.VISIBLE);
				keylistitemclick=false;
				listview.setAdapter(adapter);
				}
				break;
			case 0:
				// Asks the lock for the opposite state. For example, a key at state 0 is sent 1
				// with mode 8, and any other state is sent 0 with mode 9; the result comes back as
				// the state broadcast.
				if(mType==-91){
					int keyID=kbKeyModelArrayList.get(position).getKeyid();
					if (kbKeyModelArrayList.get(position).getKeystate() == 0) {
						blePeripheralManager=BLEPeripheralManager.getInstance();
						blePeripheralManager.sethInterface(new HandleSetState(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(),keyID,1));
						blePeripheralManager.mStartAdvertising(GeilKeyManager.this, GeilBlueToothLockKey.localKey, 8);
					}else {
						blePeripheralManager=BLEPeripheralManager.getInstance();
						blePeripheralManager.sethInterface(new HandleSetState(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(),keyID,0));
						blePeripheralManager.mStartAdvertising(GeilKeyManager.this, GeilBlueToothLockKey.localKey, 9);
					}
				}else{
					int keyID=keyinfolist.get(position).getKeyid();
					if (keyinfolist.get(position).getKeystate() == 0) {
						blePeripheralManager=BLEPeripheralManager.getInstance();
						blePeripheralManager.sethInterface(new HandleSetState(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(),keyID,1));
						blePeripheralManager.mStartAdvertising(GeilKeyManager.this, GeilBlueToothLockKey.localKey, 8);
					}else {
						blePeripheralManager=BLEPeripheralManager.getInstance();
						blePeripheralManager.sethInterface(new HandleSetState(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(),keyID,0));
						blePeripheralManager.mStartAdvertising(GeilKeyManager.this, GeilBlueToothLockKey.localKey, 9);
					}
				}
				break;
			case 20:
				// The popup button shows close_btn for a key at state 0 and open_btn otherwise.
				if(mType==-91){
					if(kbKeyModelArrayList.get(position).getKeystate()==0){
						passwordwindow.setBackground(R.drawable.close_btn);
					}else{
						passwordwindow.setBackground(R.drawable.open_btn);
					}
				}else{
				if(keyinfolist.get(position).getKeystate()==0){
					passwordwindow.setBackground(R.drawable.close_btn);
				}else{
					passwordwindow.setBackground(R.drawable.open_btn);
				}
				}
				break;
			case 1:
				setKeyName();
				break;
			case 2:
				deleteKey();
				break;
		   case 3:
				Toast.makeText(GeilKeyManager.this, getResources().getString(R.string.GeilManager_7), Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(GeilKeyManager.this, getResources().getString(R.string.GeilManager_8), Toast.LENGTH_LONG).show();
				break;
			case 8://返回
			    back();
				break;
			case 11:
				if (dialog.isShowing()) {
					dialog.dismiss();
				} else {
					// Returning here has the same effect as the break below; nothing follows the
					// switch.
					return;
				}
				break;
			case 12:
				keyname.setText(newstr);
				printinfo.setPrintSystemInfo("str1::::"+newstr);
				break;
			case 13:
				keyname.setText(getResources().getString(R.string.GeilManager_9));
				keyname.setTextColor(Color.RED);
			break;
			case 14:
				flush(true);
				break;
			case 15:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Runs after a deletion: the matching keyfob table is cleared only when
				// deletekeyfob has the removed row's id. This case always works on keyinfolist.
				if (deletekeyfob != null&& deletekeyfob.getKeyid() == keyinfolist.get(position).getKeyid()) {
					database.delete_TABLE_KEYFOB();
				}
				keyinfolist.remove(position);
				// The count is saved only while keys remain, so removing the last one leaves the
				// stored count unchanged.
				if(keyinfolist!=null&&keyinfolist.size()>0){
				util.setKeyListKeyNum(String.valueOf(keyinfolist.size()));}
				if(GeilBlueToothLockKey.localKey!=null){
				adapter = new KSKeyManagerAdapter(keyinfolist, GeilKeyManager.this,GeilBlueToothLockKey.localKey.getKeyId());}
				else{
					adapter = new KSKeyManagerAdapter(keyinfolist, GeilKeyManager.this,0);
				}
				keylistitemclick=false;
				listview.setVisibility(View.VISIBLE);
				listview.setAdapter(adapter);
				break;
			case 33:
				flush(true);
				break;
			case 55:
				// Only -91 keys show details; for other kinds this does nothing.
				showKeyDetails();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 按下返回键时回到上一个Activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back() finishes the activity and removes the receiver, and the event is still passed on
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	
	/**
	 * Asks for confirmation before deleting the selected key. The message differs when the
	 * selected key id equals this phone's own key id.
	 */
	private void deleteKey() {
		int keyID;
		if(mType==-91){
			keyID=kbKeyModelArrayList.get(position).getKeyid();
		}
		else{
			keyID=keyinfolist.get(position).getKeyid();
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(GeilKeyManager.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		if(GeilBlueToothLockKey.localKey.getKeyId()==keyID){
			alert.setMessage(getResources().getString(R.string.GeilManager_10));
		}else{
			alert.setMessage(getResources().getString(R.string.GeilManager_11));
		}
		// The id is read again from position when Yes is pressed. Deletion uses HandleDeleteKey
		// with mode 6, and the outcome arrives as the del broadcast.
		alert.setPositiveButton(R.string.dialog_yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dia, int which) {
				int keyID;
				if(mType==-91){
					keyID=kbKeyModelArrayList.get(position).getKeyid();
				}
				else{
					keyID=keyinfolist.get(position).getKeyid();
				}
				blePeripheralManager=BLEPeripheralManager.getInstance();
				blePeripheralManager.sethInterface(new HandleDeleteKey(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(),keyID));
				blePeripheralManager.mStartAdvertising(GeilKeyManager.this, GeilBlueToothLockKey.localKey, 6);
			}
		});
		alert.setNegativeButton(R.string.dialog_no,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// Declining restores the list through -1.
				number=1;
				handler.sendEmptyMessage(-1);
				dialog.dismiss();
			}
		});
		alert.show();
	}
	/**
	 * Opens a rename dialog prefilled with the key's current nickname, decoded from its bytes with
	 * the default charset.
	 */
	private void setKeyName() {
		
		dialog1=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		View view=View.inflate(GeilKeyManager.this, R.layout.line_set_keyname_, null);
		dialog1.setView(view);
		dialog1.setTitle(getResources().getString(R.string.GeilManager_12));
		dialog1.setMessage(getResources().getString(R.string.GeilManager_13));
		keyname=(EditText)view.findViewById(R.id.keyname_update);
		keyname.setTransformationMethod (HideReturnsTransformationMethod.getInstance());
		if(mType==-91){
			if(kbKeyModelArrayList!=null||kbKeyModelArrayList.get(position)!=null){
				if(kbKeyModelArrayList.get(position).getNickname()!=null){
					keyname.setText(new String(kbKeyModelArrayList.get(position).getNickname()));
		    }
		}}else{
		if(keyinfolist!=null||keyinfolist.get(position)!=null){
			if(keyinfolist.get(position).getNickname()!=null){
				keyname.setText(new String(keyinfolist.get(position).getNickname()));}
		}}
		dialog1.setNegativeButton(getResources().getString(R.string.GeilManager_14), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(-1);
			}
		});
		dialog1.setPositiveButton(getResources().getString(R.string.GeilManager_15), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				keynamenew = keyname.getText().toString();
				LogUtil.d("ss"+keynamenew.getBytes());
				// The name's encoded size must be 1 to 9 bytes. Under Android's default UTF-8,
				// "Door1" is 5 bytes and passes, three CJK characters are 9 bytes and pass, four
				// are 12 and are rejected, and an empty name is 0 and is rejected.
				if(keynamenew.getBytes().length<=9&&keynamenew.getBytes().length>0){
					keyName(keynamenew);
				}else{
					Toast.makeText(GeilKeyManager.this,  getResources().getString(R.string.GeilManager_16), Toast.LENGTH_SHORT).show();	
				}
			}
		});
		dialog1.show();
	}
	
	/**
	 * Sends the new name for the selected key through HandleSetKeyName with mode 7; success comes
	 * back as the state broadcast, which reloads the list.
	 */
	private void keyName(String keyname) {
		LogUtil.d("keyName");
		int keyID;
		if(mType==-91){
			keyID=kbKeyModelArrayList.get(position).getKeyid();
		}
		else{
			keyID=keyinfolist.get(position).getKeyid();
		}
		LogUtil.d("keyId="+keyID);
		blePeripheralManager=BLEPeripheralManager.getInstance();
		blePeripheralManager.sethInterface(new HandleSetKeyName(GeilBlueToothLockKey.localKey, GeilKeyManager.this, GeilBlueToothLockKey.localKey.getPassWord(),keyID,keyname));
		blePeripheralManager.mStartAdvertising(GeilKeyManager.this, GeilBlueToothLockKey.localKey, 7);
	}
	

	/**
	 * Counts characters in U+4E00–U+9FA5. The pattern has no capturing groups, so groupCount() is
	 * 0 and the inner loop adds one per match; "ab你好" gives 2. The static count is written only
	 * when at least one match is found.
	 */
	private static void  containChina(String str){
		int count=0;
		String regEx ="[\\u4e00-\\u9fa5]";
		if (str!=null){
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
		   while (m.find()) {
		    for (int i = 0; i <= m.groupCount(); i++) {
		     count = count + 1;
		    }
		    GeilKeyManager.count=count;
		   }
		}
	}
	/**
	 * Lists the actions the receiver is registered for; actions with no case in its switch fall to
	 * default and only close the progress dialog.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction("com.geil.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.geil.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.write");
		intentFilter.addAction("com.geil.noti_success");
		intentFilter.addAction("com.geil.CharacteristicChanged");
		intentFilter.addAction("com.geil.btslock.broadcast.keymanager");
		intentFilter.addAction("com.geil.btslock.broadcast.keymanager.state");
		intentFilter.addAction("com.geil.btslock.broadcast.keymanager.del");
		return intentFilter;
	}
	private void showKeyDetails(){
		if (mType==-91) {
			kbKeyModelArrayList.get(position).getKeyid();
			AlertDialog.Builder dialogs=new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
			View view=View.inflate(this, R.layout.distance_current, null);
			TextView title=(TextView) view.findViewById(R.id.distancecurrent_title);
			TextView title1=(TextView) view.findViewById(R.id.distance_current_1);
			TextView title2=(TextView) view.findViewById(R.id.distance_current_2);
			TextView title3=(TextView) view.findViewById(R.id.distance_current_3);
			LogUtil.d("ID:"+getResources().getString(R.string.GeilManager_23));
			// Shows the key id, the remaining uses, the expiry and the password key. A remaining
			// count of 0 shows the GeilManager_28 text instead of the number.
			title.setText(getResources().getString(R.string.GeilManager_23)+kbKeyModelArrayList.get(position).getKeyid());
			if(kbKeyModelArrayList.get(position).getRemain_times()==0){
				title1.setText(getResources().getString(R.string.GeilManager_24)+getResources().getString(R.string.GeilManager_28));
			}
			else{
				title1.setText(getResources().getString(R.string.GeilManager_24)+kbKeyModelArrayList.get(position).getRemain_times());
			}
			// Expiry and password are byte arrays turned into text with the default charset.
			title2.setText(getResources().getString(R.string.GeilManager_25)+new String(kbKeyModelArrayList.get(position).getExp_date()));
			title3.setText(getResources().getString(R.string.GeilManager_26)+new String(kbKeyModelArrayList.get(position).getPwd_key()));
			dialogs.setView(view);
			dialogs.setPositiveButton(R.string.GeilManager_27, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialogs.show();
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// back() may already have unregistered the receiver; a second unregister throws
		// IllegalArgumentException, which the empty catch absorbs.
		try{
			unregisterReceiver(mBroadcastReceiver);
		}catch(Exception e){
			
		}
	}
	private void errorInfo(int error){
		// Maps error codes 1–4 to their messages; 5 and any other code show nothing.
		switch (error) {
		case 1:
			Toast.makeText(GeilKeyManager.this, getResources().getString(R.string.GeilManager_17),	Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(GeilKeyManager.this, getResources().getString(R.string.GeilManager_18),	Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(GeilKeyManager.this, getResources().getString(R.string.GeilManager_19),	Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(GeilKeyManager.this, getResources().getString(R.string.GeilManager_20),	Toast.LENGTH_SHORT).show();
			break;
		case 5:
			break;
		default:
			break;
		}
	}
	private TextWatcher textwatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Weights each character in the counted range as three, matching its UTF-8 size. For
			// example, "ab你好" gives 4 - 2 + 2*3 = 8, which is allowed, while "abcd你好" gives 6 - 2
			// + 6 = 10, so message 13 replaces the text with a red warning.
			containChina(keyname.getText().toString());
			// each Chinese character is counted as three bytes
			if (count == 0) {
				length = keyname.getText().toString().length();
			} else {
				length = keyname.getText().toString().length() - count+ (count) * 3;
			}
			if (length > 9) {
				newstr = null;
				handler.sendEmptyMessage(13);
			}
		}
	};
	/**
	 * ‘返回’事件
	 */
	private void back() {
		// Unregisters here as well as in onDestroy, so whichever call runs second finds nothing to
		// remove; the catch keeps that from stopping finish().
		try{
		    unregisterReceiver(mBroadcastReceiver);
		}catch(Exception e){
			
		}
		finish();
		// The exit animation is applied right after finish() so it replaces the default
		// transition.
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
