/*
 * Main screen for bluetooth lock keys. It loads the stored keys and picks one of two layouts: a
 * ViewPager with one fragment per key when keys exist, or a single unlock screen with menu rows
 * when none do. Clicks and the MainInterface callbacks from fragments either open other screens or
 * start a BLE advertising command through the BLEPeripheralManager singleton, which is given a
 * handler object for that command. Results come back as broadcasts to mBroadcastReceiver, which
 * updates the stored key, plays a sound and posts numbered messages to the fragment's fmHandler or
 * to mHandler. The static keyModelList, localKey and Id are shared with the fragments, and
 * isunlockworking blocks a second operation while one is running. The receiver is registered in
 * init() from onResume and removed in onPause, in onDestroy and before several screens are
 * launched.
 */
package com.obmefen.Walnut2.setting;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.HideReturnsTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.HandleCalibration;
import com.obmefen.Walnut2.bluetoothle.HandleSetVoice;
import com.obmefen.Walnut2.bluetoothle.HandleUnlock;
import com.obmefen.Walnut2.bluetoothle.HandleUnlockForShareKey;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.service.SmartUnlockService;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;
import com.obmefen.Walnut2.utils.LogUtil;
import com.obmefen.Walnut2.view.CustomProgressDialog;
import com.obmefen.Walnut2.view.Fragment.LocalKeyFragment;
import com.obmefen.Walnut2.view.Fragment.MainInterface;
import com.obmefen.Walnut2.view.Fragment.ShareKeyFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as click and long-click listener for its own views and implements MainInterface, so
 * fragment buttons and the no-key layout's menu rows reach the same actions.
 */
public class GeilBlueToothLockKey extends BaseActivity implements View.OnClickListener,
		View.OnLongClickListener, MainInterface{

	private String TAG = "GeilBlueToothLockKey";
	private String password = null;
	/**
	 * Bundle key for the screen name passed to launched activities; depending on the branch it
	 * names either the screen to go to after a password check or this screen to return to.
	 */
	private String key_intent = "activity";
	private String databasetime = null;
	private ImageButton unlock =  null,main_pairkeyimagebtn=null;
	private ImageView unlook_image,pointView;
	private RelativeLayout unlock_rLayout,Intelligent_lock,Sharekey_icloud,ShareAPP_friends,
	Distance_calibration,Mode_switch,Ban_with_key,keys_list,Supplement_keyfob,Record_of_opendoor,
	OTA_update,Check_battery,More;
	private TextView main_connectstate_tv = null,Sharekey_icloud_msg,Distance_calibration_msg,Mode_switch_msg,
	Ban_with_key_msg,keys_list_msg,Record_of_opendoor_msg,Check_battery_msg,agent_doorstate;
	private ScrollView bounceScrollView;
	private Animation animation_unlook = null;
	private Intent mIntent = null,serviceintent = null;
	private byte[] earlywritebyte = null,time_to_service = null;
	/**
	 * rssi holds the latest sample delivered through mHandler message -200; sourceid0 and
	 * sourceid1 are the SoundPool ids loaded in onCreate.
	 */
	private int write_step = 0,automaticopendoor = 0,rssi = 0,sourceid0,sourceid1;
	private MediaPlayer mMediaPlayer = null;
	private Timer distancetimer = null, readrssitimer = null;
	/**
	 * RSSI buffers used by rssi(): ls keeps every nonzero sample, list keeps the first five, and
	 * last holds the running result of arithmeticBTRSSI; all three are set back to null by
	 * mHandler message 5.
	 */
	private List<Integer> list = null,last = null,ls = null;
	/**
	 * True while calibration sampling runs. The distancetimer task sets it false after 6 s, which
	 * moves the next rssi() call from collecting samples to computing the distance.
	 */
	private boolean readrssi_state = true;
	/**
	 * Unlock distance computed by getUnlockDistance at the end of a calibration run.
	 */
	private int rssivalue = 0;
	/**
	 * Busy flag for a running lock operation. It is set when an unlock starts and cleared by the
	 * result broadcasts or by mHandler messages 1, 2 and 8; most menu actions refuse with a toast
	 * while it is true.
	 */
	private boolean isunlockworking = false;
	/**
	 * touchTime is the time of the last back press, and waitTime is the window in ms within which
	 * a second press exits.
	 */
	private long waitTime = 2000,touchTime = 0;
	private Bundle mBundle = null;
	private SharePreferenceUtil util = null;
	private Toast mToast = null;
	private int dialogyes = 0,dialogno = 0;
	/**
	 * Lock status bytes read by mHandler message 9 and openDoorRecord: index 0 battery, 1 mode, 2
	 * key count, 3 to 6 last door-open time, 9 pairing allowed.
	 */
	private byte[] updatestate = new byte[10];
	private TextView opendoor = null;
	private CustomProgressDialog dialog = null;
	/**
	 * Request code for the enable-bluetooth prompt; onActivityResult closes the activity if the
	 * user cancels it.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private GeilPrintlnLogInfo printinfo = null;
	private BLEPeripheralManager blePeripheralManager = null;
	private EditText keyname;
	/**
	 * Copy of the current key's voice flag. It is read when localKey changes and flipped only when
	 * the setvoice broadcast confirms the change.
	 */
	private int isVoiceSwitch = 0;
    private SharePreferenceUtilforapp utilforapp = null;
    /**
     * Static so the fragments can read the key list, the selected key and its index. Id indexes
     * keyModelList and is persisted through utilforapp.setNowId, so it must stay below the list
     * size; deletions reset it to 0.
     */
    public static ArrayList<LocalKeyModel> keyModelList =null;
    public  static LocalKeyModel localKey=null;
    public static int Id;
    private ViewPager viewPager;
		/**
		 * Plays the door-open success and failure sounds; created in onCreate and released in
		 * onDestroy.
		 */
		private SoundPool pool = null;
	/**
	 * Handler of the visible key fragment, installed through setFmHandler. In ViewPager mode it
	 * must be set before any result broadcast or page settle arrives, because the receiver and
	 * page listener post to it without a null check.
	 */
	public Handler fmHandler;
	public void setFmHandler(Handler fmHandler) {
		this.fmHandler = fmHandler;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, which initView calls, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Up to 10 simultaneous streams; both sounds are loaded now so they are ready by the time
		// a result broadcast plays them.
		pool=new SoundPool(10,1,5);
		sourceid0 = pool.load(this,R.raw.open_door_fail,0);
		sourceid1 = pool.load(this,R.raw.open_door_success,1);
		initView();

	}
	/**
	 * Builds the shared helpers first, then chooses the layout from the stored key count. The
	 * ViewPager branch wires only the header views; the other branch wires the full menu of the
	 * no-key layout. Either way main_pairkeyimagebtn, main_connectstate_tv and pointView are
	 * bound, because later code uses them in both modes.
	 */
	private void initView(){
		dialog = CustomProgressDialog.createDialog(this);
		utilforapp = new SharePreferenceUtilforapp(this, "btelock_saveaboutapp");
		util = new SharePreferenceUtil(this, "btelock_saveUser");
		printinfo = new GeilPrintlnLogInfo(this);
		serviceintent = new Intent(this, SmartUnlockService.class);
		mIntent = new Intent();
		mBundle = new Bundle();
        // The key list comes from the database and the index from preferences. get(Id) below
        // expects the saved index to be inside the list, which is why every deletion resets it to
        // 0.
        keyModelList = (ArrayList<LocalKeyModel>) LocalKeyDAO.getAll();
        Id=utilforapp.getNowId();
        LogUtil.d(""+keyModelList.size());
       if(keyModelList.size()!=0){
            localKey = keyModelList.get(Id);
        setContentView(R.layout.main);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        // The page counts as settled only when both offsets are 0. At that point the list is
        // reloaded, localKey and isVoiceSwitch follow the page, and the title shows name plus
        // position, e.g. the second of three keys gives "Front(2/3)". The index is saved so that
        // init() and the next launch reopen this page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
               if(positionOffset==0&&positionOffsetPixels==0){
                            keyModelList = (ArrayList<LocalKeyModel>) LocalKeyDAO.getAll();
                            localKey = keyModelList.get(position);
                            isVoiceSwitch = localKey.getIsVoiceSwitch();
                    LogUtil.print("当前钥匙id："+localKey.getId()+"=>"+localKey.getKeyName());
                    if(localKey.getIsShareKey()==1){
                            main_connectstate_tv.setText(localKey.getKeyName()+"("+(position+1)+"/"+keyModelList.size()+")");
                            }else{
                            main_connectstate_tv.setText(localKey.getKeyName()+"("+(position+1)+"/"+keyModelList.size()+")");
                    // A one-shot Timer posts message 3 to the fragment 400 ms after a local key's
                    // page settles, then cancels itself so its thread ends; share-key pages skip
                    // this.
                    final Timer timer = new Timer();
                        TimerTask task = new TimerTask(){
                        @Override
                        public void run() {
                            fmHandler.sendEmptyMessage(3);
                            timer.cancel();
                          }
                        };
                    timer.schedule(task, 400);
                     }
                    utilforapp.setNowId(position);
                    Id=position;
               }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Reopens the page of the key selected last time.
        viewPager.setCurrentItem(Id);
        main_pairkeyimagebtn=(ImageButton)findViewById(R.id.main_pairkeyimagebtn);
        main_pairkeyimagebtn.setOnClickListener(this);
        main_connectstate_tv = (TextView)findViewById(R.id.main_connectstate_tv);
        main_connectstate_tv.setOnClickListener(this);
        pointView = (ImageView) findViewById(R.id.pointView);
        }else{
        setContentView(R.layout.main_opendoor);
        unlock = (ImageButton) findViewById(R.id.unlock);
		unlook_image = (ImageView) findViewById(R.id.unlock_image);
		unlock_rLayout = (RelativeLayout) findViewById(R.id.unlock_rl);
		Intelligent_lock = (RelativeLayout) findViewById(R.id.Intelligent_lock);
		Sharekey_icloud = (RelativeLayout) findViewById(R.id.Sharekey_icloud);
		ShareAPP_friends = (RelativeLayout) findViewById(R.id.ShareAPP_friends);
		Distance_calibration = (RelativeLayout) findViewById(R.id.Distance_calibration);
		Mode_switch = (RelativeLayout) findViewById(R.id.Mode_switch);
		Ban_with_key = (RelativeLayout) findViewById(R.id.Ban_with_key);
		keys_list = (RelativeLayout) findViewById(R.id.keys_list);
		Supplement_keyfob = (RelativeLayout) findViewById(R.id.Supplement_keyfob);
		Record_of_opendoor =(RelativeLayout) findViewById(R.id.Record_of_opendoor);
		OTA_update = (RelativeLayout) findViewById(R.id.Ota_update);
		Check_battery = (RelativeLayout) findViewById(R.id.Check_battery);
		More = (RelativeLayout) findViewById(R.id.More);
		bounceScrollView = (ScrollView) findViewById(R.id.bouncescrollviewId);
		Sharekey_icloud_msg = (TextView) findViewById(R.id.Sharekey_icloud_msg);
		Distance_calibration_msg = (TextView) findViewById(R.id.Distance_calibration_msg);
		Mode_switch_msg = (TextView) findViewById(R.id.Mode_switch_msg);
		Ban_with_key_msg = (TextView) findViewById(R.id.Ban_with_key_msg);
		keys_list_msg = (TextView) findViewById(R.id.keys_list_msg);
		Record_of_opendoor_msg = (TextView) findViewById(R.id.Record_of_opendoor_msg);
		Check_battery_msg = (TextView) findViewById(R.id.Check_battery_msg);
		agent_doorstate = (TextView) findViewById(R.id.Intelligent_lock_msg);
		bounceScrollView.setVerticalScrollBarEnabled(false);

		unlock.setOnClickListener(this);
		unlock.setOnLongClickListener(this);
		Sharekey_icloud.setOnClickListener(this);
		Intelligent_lock.setOnClickListener(this);
		ShareAPP_friends.setOnClickListener(this);
		Distance_calibration.setOnClickListener(this);
		Mode_switch.setOnClickListener(this);
		Ban_with_key.setOnClickListener(this);
		keys_list.setOnClickListener(this);
		Supplement_keyfob.setOnClickListener(this);
		Record_of_opendoor.setOnClickListener(this);
		OTA_update.setOnClickListener(this);
		Check_battery.setOnClickListener(this);
		More.setOnClickListener(this);
		// Gives the unlock area 65% of the screen height; a 1920 px high screen gives
		// (int)(1920*0.65) = 1248 px.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int i = dm.heightPixels;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) unlock_rLayout.getLayoutParams();
		lp.height = (int) (i*0.65);
		// The header views exist in both layouts and are bound in each branch.
		main_pairkeyimagebtn=(ImageButton)findViewById(R.id.main_pairkeyimagebtn);
        main_pairkeyimagebtn.setOnClickListener(this);
        main_connectstate_tv = (TextView)findViewById(R.id.main_connectstate_tv);
        main_connectstate_tv.setOnClickListener(this);
        pointView = (ImageView) findViewById(R.id.pointView);
    }
	}
	//收集RSSI采样，采样结束后计算开门距离
	private boolean rssi(){
			if(ls==null) {
				ls = new ArrayList<Integer>();
			}
			if(list==null) {
				list = new ArrayList<Integer>();
			}
			if(last==null) {
				last = new ArrayList<Integer>();
			}
	        if(rssi != 0){
				ls.add(rssi);
			}
			if(list != null && list.size()<5){
				if (rssi !=0){
					list.add(rssi);
				}

			}else{
				// Samples after the fifth only update last while sampling is still on.
				if(last != null && readrssi_state){
					if(rssi != 0){
					last = GeilPublicMethod.arithmeticBTRSSI(list, rssi, 0, last);
				}
				}else{
					// Sampling has ended; last may still be empty if no nonzero sample arrived
					// after the first five.
					if(last != null){
						int lastdata[] = new int[last.size()];
						for(int i=0;i<last.size();i++){
							lastdata[i] = last.get(i);
						}
						rssivalue = GeilPublicMethod.getUnlockDistance(lastdata,null,false, 0,0);
					}
					// Message 5 nulls the three buffers, so the next calibration starts with empty
					// lists.
					mHandler.sendEmptyMessage(5);
				}

			}
		return false;
	}
	/**
	 * Reads bytes 3 to 6 of updatestate as an int count of seconds after 2000-01-01 00:00:00 in
	 * the device's default time zone, and shows the result as MM-dd HH:mm. A value of 86400 shows
	 * as 01-02 00:00.
	 */
	private void openDoorRecord(){
		byte[] opendoorrecord = new byte[4];
		System.arraycopy(updatestate, 3, opendoorrecord, 0, opendoorrecord.length);
		String times = "2000-01-01 00:00:00";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf_type = new SimpleDateFormat("MM-dd HH:mm");
		try {
			Date olddate = sdf.parse(times);
			// Multiplying by 1000L keeps the product in long; in int, any count above about 2.1
			// million seconds would overflow.
			Date date = new Date(GeilPublicMethod.byte2Int(opendoorrecord)*1000L + olddate.getTime());
			String timetype = sdf_type.format(date);
			// Zero means the lock reported no record, so the last saved text is shown. A real time
			// replaces the saved text.
			if(GeilPublicMethod.byte2Int(opendoorrecord)==0){
				Record_of_opendoor_msg.setText(util.getOpenDoorRecord());
			}else{
				Record_of_opendoor_msg.setText(timetype);
				util.setOpenDoorRecord(timetype);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * i is the voice state to request (0 or 1). HandleSetVoice receives the outcome and the
	 * command is advertised with code 13; the setvoice broadcast later confirms the change and
	 * flips isVoiceSwitch.
	 */
	private void VoiceSwitch(int i){
			blePeripheralManager = BLEPeripheralManager.getInstance();
			blePeripheralManager.sethInterface(new HandleSetVoice(localKey,this,i));
			blePeripheralManager.mStartAdvertising(this,localKey,13);
	}
	@Override
	public void onClick(View v) {
		if(localKey!=null){
        switch(v.getId()){
		case R.id.main_pairkeyimagebtn:
			if(isunlockworking){
				showToast(getResources().getString(R.string.isunlockworking));
			}else{
				// Request code 3 makes onActivityResult call refresh, so a newly paired key
				// appears.
				startActivityForResult(new Intent(this,
                        GeilPairKey.class), 3);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			break;
		case R.id.main_connectstate_tv:
			// Rename dialog. Confirming saves the new name on localKey and recreates the activity
			// through refresh so the title and pages reload.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			View view = View.inflate(this, R.layout.line_set_keyname, null);
			dialog.setView(view);
			dialog.setTitle(getResources().getString(R.string.GeilBlueToothLockKey_11));
			keyname = (EditText) view.findViewById(R.id.keyname_update);
			keyname.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			dialog.setNegativeButton(getResources().getString(R.string.GeilBlueToothLockKey_12),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.setPositiveButton(getResources().getString(R.string.GeilBlueToothLockKey_13),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
								localKey.setKeyName(keyname.getText()
										.toString());
								LocalKeyDAO.save(localKey);
								refresh();
						}
					});
			dialog.show();
			break;
		case R.id.unlock:
			LogUtil.d("ss");
			// The flag is set before the animation and the BLE command start, so a second tap
			// during the operation only shows the busy toast.
			if (!isunlockworking) {
				isunlockworking = true;
				LinearInterpolator lip = new LinearInterpolator();
				animation_unlook = AnimationUtils.loadAnimation(this,
						R.anim.rotate_lock);
				animation_unlook.setInterpolator(lip);
				unlook_image.startAnimation(animation_unlook);
				unlock_OpenMydoor();
			} else {
				showToast(getResources().getString(R.string.isunlockworking));
			}
			break;

		case R.id.Sharekey_icloud:
				if(isunlockworking){
					showToast(getResources().getString(R.string.isunlockworking));
				}else{
					// The password-state preference decides whether a password screen comes before
					// the share screen.
					if(util.getPWState()){
						mIntent.setClass(this, ShowInputPassword.class);
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
						
					}else{
						mIntent.setClass(this, GeilShareorUpdatekey.class);
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}

				}
			break;
		case R.id.Supplement_keyfob:
			Toast.makeText(getApplicationContext(), "该功能将在下个版本中加入", 1).show();
			break;
		case R.id.Distance_calibration:
			if(isunlockworking){
				showToast(getResources().getString(R.string.isunlockworking));
			}else{
				distanceCorrect();
			}
			break;
		case R.id.keys_list:
				if(isunlockworking){
					showToast(getResources().getString(R.string.isunlockworking));
				}else{
					// A remembered password opens the key manager directly. Otherwise a
					// disconnected key goes through the password screen, with the target screen
					// named in the bundle, and a connected key goes directly.
					if(localKey.getPassWord()!=null&&localKey!=null&&localKey.getIsRemeberPsw()==1){
						mIntent.setClass(this, GeilKeyManager.class);
						mBundle.putString(key_intent, "GeilBlueToothLockKey");
						mIntent.putExtras(mBundle);
						try {
							// unregisterReceiver throws if the receiver is not registered; the
							// catch lets every launch path call it without tracking state.
							unregisterReceiver(mBroadcastReceiver);
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}else{
						if(localKey.getIsConnected()==0){
							mIntent.setClass(this, GeilManagerPassword.class);
							mBundle.putString(key_intent, "GeilKeyManager");
						}else{
							mIntent.setClass(this, GeilKeyManager.class);
							mBundle.putString(key_intent, "GeilBlueToothLockKey");
						}
						mIntent.putExtras(mBundle);
						try {
							unregisterReceiver(mBroadcastReceiver);
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
				}
			break;
		case R.id.Mode_switch:
			if(isunlockworking){
				showToast(getResources().getString(R.string.isunlockworking));
			}else{
				// Requests the opposite of the current voice state; isVoiceSwitch itself changes
				// only when the setvoice broadcast arrives.
				if(isVoiceSwitch==1){
					VoiceSwitch(0);
				}else{
					VoiceSwitch(1);
				}
			}
			break;
		case R.id.ShareAPP_friends:
				if(isunlockworking){
					showToast(getResources().getString(R.string.isunlockworking));
				}else{
					 mIntent.setClass(this,GeilShareApp.class);
					 startActivity(mIntent);
					 overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
			break;
		case R.id.Record_of_opendoor:
				if(isunlockworking){
				showToast(getResources().getString(R.string.isunlockworking));
				}else{
					if(localKey.getPassWord()!=null&&localKey!=null&&localKey.getIsRemeberPsw()==1){
						mIntent.setClass(this, GeilLocaKeyUnlockHistory.class);
						mBundle.putString(key_intent, "GeilBlueToothLockKey");
						mIntent.putExtras(mBundle);
						try {
							unregisterReceiver(mBroadcastReceiver);
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}else{
						if(localKey.getIsConnected()==0){
							mIntent.setClass(this, GeilManagerPassword.class);
							mBundle.putString(key_intent, "GeilLocaKeyUnlockHistory");
						}else{
							mIntent.setClass(this, GeilLocaKeyUnlockHistory.class);
							mBundle.putString(key_intent, "GeilBlueToothLockKey");
						}
						mIntent.putExtras(mBundle);
						try {
							unregisterReceiver(mBroadcastReceiver);
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
				}
			
			break;
		case R.id.Ota_update:
				if(isunlockworking){
					showToast(getResources().getString(R.string.isunlockworking));
				}else{
					Toast.makeText(getApplicationContext(), "该功能将在下个版本中加入", 1).show();
				}
			break;
		case R.id.Ban_with_key:
				if(isunlockworking){
					showToast(getResources().getString(R.string.isunlockworking));
				}else{
					// Here the direct path is taken when the password is not remembered and the
					// key is connected; a disconnected key goes through the password screen, and a
					// remembered password opens the screen directly.
					if(localKey.getPassWord()!=null&&localKey!=null&&localKey.getIsRemeberPsw()!=1){
						if(localKey.getIsConnected()==1){
							mIntent.setClass(this, GeilAllowPairKey.class);
							mBundle.putString(key_intent, "GeilBlueToothLockKey");
						}else{
							mIntent.setClass(this, GeilManagerPassword.class);
							mBundle.putString(key_intent, "GeilAllowPairKey");
						}
						mIntent.putExtras(mBundle);
						try {
							unregisterReceiver(mBroadcastReceiver);
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}else{
						mIntent.setClass(this, GeilAllowPairKey.class);
						mBundle.putString(key_intent, "GeilBlueToothLockKey");
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
						mIntent.putExtras(mBundle);
						try {
							unregisterReceiver(mBroadcastReceiver);
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
				}
	
			break;
		case R.id.Check_battery:
				if(isunlockworking){
					showToast(getResources().getString(R.string.isunlockworking));
				}else{
					// Errors from unregistering are ignored here without logging.
					try {
						unregisterReceiver(mBroadcastReceiver);
					} catch (Exception e) {
						
					}
					mIntent.setClass(this, GeilCheckbattery.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
			break;
		case R.id.More:
				if(isunlockworking){
					showToast(getResources().getString(R.string.isunlockworking));
				}else{
					mIntent.setClass(this, GeilMore.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
			break;
		default:
			break;
		}
		}else{
            // No key is selected: the pair button opens pairing without a result code, and unlock
            // runs only the demo below.
            if(R.id.main_pairkeyimagebtn == v.getId()){
                mIntent.setClass(this, GeilPairKey.class);
                startActivity(mIntent);
                overridePendingTransition(R.anim.scale_translate,
                        R.anim.my_alpha_action);
            }else{//unlock
                if(R.id.unlock == v.getId()){
                    LinearInterpolator lip = new LinearInterpolator();
                    animation_unlook = AnimationUtils.loadAnimation(this,
                            R.anim.rotate_lock);
                    animation_unlook.setInterpolator(lip);
                    unlook_image.startAnimation(animation_unlook);
                    // Ends the demo after 2000 ms with a toast and clears the rotation; no BLE
                    // command is sent.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showToast(getResources().getString(
                                    R.string.Tryonsuccess_info));
                            if (animation_unlook != null) {
                                unlook_image.clearAnimation();
                                animation_unlook = null;
                            }
                        }
                    }, 2000);
                }else{
                    showToast(getResources().getString(R.string.usebeforepairkey));
                }
            }
		}
	}

	/**
	 * Asks for confirmation first. On yes, HandleCalibration is installed and command 11 is
	 * advertised; the outcome arrives as the rssi broadcast.
	 */
	private void distanceCorrect(){
		AlertDialog.Builder dialogs = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		View view = View.inflate(this, R.layout.distance_current, null);
		dialogs.setView(view);
		dialogs.setPositiveButton(R.string.dialog_distance_currect_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogUtil.d("距离校准");
						blePeripheralManager = BLEPeripheralManager.getInstance();
						blePeripheralManager.sethInterface(new HandleCalibration(localKey,GeilBlueToothLockKey.this));
						blePeripheralManager.mStartAdvertising(GeilBlueToothLockKey.this,localKey,11);
					}
				});
		dialogs.setNegativeButton(R.string.dialog_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialogs.show();
	}
	@Override
	public void Check_battery() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
				
			}
			mIntent.setClass(this, GeilCheckbattery.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	
		
	}
	@Override
	public void Mode_switch() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
			if(isVoiceSwitch==1){
				VoiceSwitch(0);
			}else{
				VoiceSwitch(1);
			}
		}

	}
	@Override
	public void More() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
		
			mIntent.setClass(this, GeilMore.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}

		
	}
	@Override
	public void Record_of_opendoor() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
			if(localKey.getPassWord()!=null&&localKey.getIsRemeberPsw()==1){
				mIntent.setClass(this, GeilLocaKeyUnlockHistory.class);
				mBundle.putString(key_intent, "GeilBlueToothLockKey");
				mIntent.putExtras(mBundle);
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}else{
				if(localKey.getIsConnected()==0){
					mIntent.setClass(this, GeilManagerPassword.class);
					mBundle.putString(key_intent, "GeilLocaKeyUnlockHistory");
				}else{
					mIntent.setClass(this, GeilLocaKeyUnlockHistory.class);
					mBundle.putString(key_intent, "GeilBlueToothLockKey");
				}
				mIntent.putExtras(mBundle);
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
		}

		
	}

	@Override
	public void keys_list() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
			if(localKey.getPassWord()!=null&&localKey.getIsRemeberPsw()==1){
				mIntent.setClass(this, KeyListActivity.class);
				mBundle.putString(key_intent, "GeilBlueToothLockKey");
				mIntent.putExtras(mBundle);
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}else{
				if(localKey.getIsConnected()==0){
					mIntent.setClass(this, GeilManagerPassword.class);
					mBundle.putString(key_intent, "KeyListActivity");
				}else{
					mIntent.setClass(this, KeyListActivity.class);
					mBundle.putString(key_intent, "GeilBlueToothLockKey");
				}
				
				mIntent.putExtras(mBundle);
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
		}

	}
	@Override
	public void Ban_with_key() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
			if(localKey.getPassWord()!=null&&localKey.getIsRemeberPsw()==1){
				mIntent.setClass(this, GeilAllowPairKey.class);
				mBundle.putString(key_intent, "GeilBlueToothLockKey");
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				mIntent.putExtras(mBundle);
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}else{
				if(localKey.getIsConnected()==1){
					mIntent.setClass(this, GeilAllowPairKey.class);
					mBundle.putString(key_intent, "GeilBlueToothLockKey");
				}else{
					mIntent.setClass(this, GeilManagerPassword.class);
					mBundle.putString(key_intent, "GeilAllowPairKey");
				}
				mIntent.putExtras(mBundle);
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
		}

	}
	@Override
	public void Distance_calibration() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
			distanceCorrect();
		}

	}
	@Override
	public void ShareAPP_friends() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
			 mIntent.setClass(this,GeilShareApp.class);
			 startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
		
		
	}
	@Override
	public void Sharekey_icloud() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
			if(localKey.getIsRemeberShareKeyPsw()==1){
				mIntent.setClass(this, ShowInputPassword.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				
			}else{
				mIntent.setClass(this, GeilShareorUpdatekey.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
		}

	}

	@Override
	public void Delete_KeyId() {

		if (localKey != null && localKey.getKeyId() != 0) {
			AlertDialog mAlertDialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(
							R.string.GeilBlueToothLockKey_1))
					.setMessage(
							getResources().getString(
									R.string.Deletekey_query_info))
					.setPositiveButton(
							getResources().getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										mBleController.shutdownConnection();
									} catch (Exception e) {
										
									}

									LocalKeyDAO.DeleteById(localKey.getId());
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
                                    keyModelList = (ArrayList<LocalKeyModel>) LocalKeyDAO.getAll();
                                    LogUtil.d("keyModelList.size() = "+keyModelList.size());
									utilforapp.setNowId(0);
									refresh();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).create();
			mAlertDialog.show();
		}

	}
	/**
	 * 开门
	 */

	private void unlock_OpenMydoor() {
		// Installs HandleUnlock, sets operation type 2 and advertises command 0 for the selected
		// key; the outcome arrives as one of the unlock broadcasts.
		if (localKey != null) {
			blePeripheralManager = BLEPeripheralManager.getInstance();
			blePeripheralManager.sethInterface(new HandleUnlock(localKey,this));
			blePeripheralManager.setoType(2);
			blePeripheralManager.mStartAdvertising(this,localKey,0);
		}
	}

	/**
	 * 广播
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		// Screen-off and user-present actions let the receiver start or stop the auto-unlock
		// service; the rest are result actions from the lock.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);// 锁屏
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);// 解锁
		intentFilter.addAction("com.geil.btslock.broadcast.unlock.error");//开门出错
		intentFilter.addAction("com.geil.btslock.broadcast.unlock.ok");//开门成功
		intentFilter.addAction("com.geil.btslock.broadcast.unlock.ok1");//超级钥匙
		intentFilter.addAction("com.geil.btslock.broadcast.shareunlock.ok");//分享钥匙开门成功
		intentFilter.addAction("com.geil.btslock.broadcast.rssi");//校准
        intentFilter.addAction("com.geil.btslock.broadcast.setvoice");//声音开关
		return intentFilter;
	}
	/**
	 * 广播接收器
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.d("sss");
			switch (action) {
			case Intent.ACTION_SCREEN_ON:
				Log.d("ACTION_SCREEN_ON", "screen on");
				break;
			case Intent.ACTION_SCREEN_OFF:
				Log.d("ACTION_SCREEN_OFF", "screen off");

				// Any non-null result, even an empty list, starts SmartUnlockService when the
				// screen turns off.
				ArrayList<LocalKeyModel> localKeyModel = LocalKeyDAO.findByIsAutoUnlock(1);
				if (localKeyModel != null) {
					Intent intent1 = new Intent(context, SmartUnlockService.class);
					context.startService(intent1);
				}
				break;
			case Intent.ACTION_USER_PRESENT:
				Log.d("ACTION_USER_PRESENT", "screen unlock");
				// The service is stopped on unlock only when the app is in the foreground.
				if (GeilPublicMethod.isAppOnForeground(GeilBlueToothLockKey.this)) {
					/**
					 * 前台关闭服务
					 */
					Intent intent2 = new Intent(context, SmartUnlockService.class);

					context.stopService(intent2);
				}
				break;
			case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
				Log.i("DIALOGS", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
				break;
			case "com.geil.btslock.broadcast.unlock.error"://开门出错
				LogUtil.d("BROADCASR_ACTION_Unlock_ERROR start...");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// A missing extra reads as 0, which matches no case and changes nothing.
				byte error = intent.getByteExtra("uError", (byte) 0);

           	switch (error) {
           	// Timeout: plays the failure sound, shows a long toast and ends the busy state.
           	case 4://连接超时
				   pool.play(sourceid0, 1, 1, 0, 0, 1);
					Toast.makeText(getApplicationContext(), R.string.connecting_timeout_error,
							Toast.LENGTH_LONG).show();
					if(keyModelList.size()!=0){
						fmHandler.sendEmptyMessage(1);
					}else{
					unlook_image.clearAnimation();
					animation_unlook = null;
					}
					isunlockworking = false;
				break;
			case 2://设备不支持
				Toast.makeText(getApplicationContext(),R.string.device_unsupport_error, Toast.LENGTH_SHORT).show();
				// Also asks the user to enable bluetooth; cancelling that prompt closes the
				// activity in onActivityResult.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				if(keyModelList.size()!=0){
					fmHandler.sendEmptyMessage(1);
				}else{
				unlook_image.clearAnimation();
				animation_unlook = null;
				}
				isunlockworking = false;
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				break;
			case 1://蓝牙不可用
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.bluetooth_unavailable_error), Toast.LENGTH_LONG)
						.show();
				Intent enableBtIntent2 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent2, REQUEST_ENABLE_BT);
				// falls through: like case 3, stops the animation and frees the unlock button
			case 3:
				if(keyModelList.size()!=0){
					fmHandler.sendEmptyMessage(1);
				}else{
				unlook_image.clearAnimation();
				animation_unlook = null;
				}
				isunlockworking = false;
				break;
			default:
				break;
			}
				break;
		case "com.geil.btslock.broadcast.unlock.ok"://开门成功
			// With keys, the stored row is reloaded, marked disconnected, saved and written back
			// into the list at Id. The BLE link is then dropped, the busy flag cleared, and seven
			// messages are posted to the fragment in a fixed order.
			pool.play(sourceid1, 1, 1, 0, 0, 1);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilBlueToothLockKey_2), Toast.LENGTH_LONG).show();
            if(keyModelList.size()!=0){
				localKey = LocalKeyDAO.findById(localKey.getId());
				localKey.setIsConnected(0);
                keyModelList.set(Id, localKey);
                LocalKeyDAO.save(localKey);
                blePeripheralManager = BLEPeripheralManager.getInstance();
                blePeripheralManager.disconnectDevice();
                // The field is nulled after the disconnect, so later branches that call
                // blePeripheralManager directly depend on a new command setting it again.
                blePeripheralManager = null;
                isunlockworking=false;
                fmHandler.sendEmptyMessage(1);
                fmHandler.sendEmptyMessage(2);
                fmHandler.sendEmptyMessage(3);
                fmHandler.sendEmptyMessage(6);
                fmHandler.sendEmptyMessage(8);
                fmHandler.sendEmptyMessage(12);
                fmHandler.sendEmptyMessage(14);
            }else{
			unlook_image.clearAnimation();
			animation_unlook = null;
			isunlockworking = false;
			localKey.setIsConnected(0);
            }
			break;
		case "com.geil.btslock.broadcast.unlock.ok1"://超级钥匙开门
			// The failure sound plays for every code on this action. Only -123, -127 and -128
			// clear the busy flag; any other code leaves isunlockworking unchanged.
			pool.play(sourceid0, 1, 1, 0, 0, 1);
			byte Uerror = intent.getByteExtra("uError", (byte) 0);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(Uerror==-123){
				LogUtil.d("钥匙被禁用");
				// Uses the manager left by the command that produced this broadcast.
				blePeripheralManager.disconnectDevice();
                new AlertDialog.Builder(GeilBlueToothLockKey.this)
                        .setTitle(
                                getResources().getString(
                                        R.string.GeilBlueToothLockKey_3))
                        .setMessage(R.string.key_be_disable)
                        .setNegativeButton(
                                getResources().getString(
                                        R.string.GeilBlueToothLockKey_4),
                                null).show();
                if(keyModelList.size()!=0){
                    fmHandler.sendEmptyMessage(1);
                }else{
                    unlook_image.clearAnimation();
                    animation_unlook = null;
                }
                isunlockworking = false;

			}else if(Uerror==-127){
				LogUtil.d("钥匙已被删除");
				blePeripheralManager.disconnectDevice();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.GeilBlueToothLockKey_5), Toast.LENGTH_LONG).show();
                    if(keyModelList.size()!=0){
                        fmHandler.sendEmptyMessage(1);
                    }else{
                        unlook_image.clearAnimation();
                        animation_unlook = null;
                    }
                    isunlockworking = false;

			}else if(Uerror == -128){

				blePeripheralManager.disconnectDevice();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.GeilBlueToothLockKey_6), Toast.LENGTH_LONG).show();
                if(keyModelList.size()!=0){
                    fmHandler.sendEmptyMessage(1);
                }else{
                    unlook_image.clearAnimation();
                    animation_unlook = null;
                }
                isunlockworking = false;
			}
			break;
		case "com.geil.btslock.broadcast.shareunlock.ok"://分享钥匙开门成功
			LogUtil.d("BROADCASR_ACTION_ShareUnlock_OK");
            if(keyModelList.size()!=0){
				// One use is spent: uTimes drops by one before saving, e.g. 3 becomes 2. The key
				// is then reloaded so localKey matches the database. When the count reaches 0,
				// UnlockForShareKey deletes the key on the next attempt.
				localKey.setIsConnected(0);
				localKey.setuTimes(localKey.getuTimes()-1);
				LocalKeyDAO.save(localKey);
                blePeripheralManager.disconnectDevice();
                isunlockworking = false;
                localKey = LocalKeyDAO.findById(localKey.getId());
                fmHandler.sendEmptyMessage(1);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilBlueToothLockKey_2), Toast.LENGTH_LONG).show();
                 }else{
				unlook_image.clearAnimation();
				animation_unlook = null;
				isunlockworking = false;
				localKey.setIsConnected(0);
               }
			break;
		case "com.geil.btslock.broadcast.rssi"://校准
			LogUtil.d("校准...");
			blePeripheralManager.disconnectDevice();
			// Calibration result code. -113 also posts message 4 to the fragment; -103 and -112
			// only show their toasts, and other values do nothing after the disconnect.
			byte rssi = intent.getByteExtra("rssi", (byte) 0);
			switch (rssi) {
			case -113:
				fmHandler.sendEmptyMessage(4);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilBlueToothLockKey_7), 1).show();
				break;
			case -103:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilBlueToothLockKey_8), 1).show();
				break;
			case -112:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilBlueToothLockKey_9), 1).show();
				break;
			default:
				break;
			}
			break;
		case "com.geil.btslock.broadcast.setvoice"://设置语音提醒
			blePeripheralManager.disconnectDevice();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.GeilBlueToothLockKey_10), Toast.LENGTH_LONG).show();
			// The broadcast confirms the request, so the cached flag flips, e.g. 1 becomes 0, is
			// saved on the key, and message 2 tells the fragment to redraw.
			if(isVoiceSwitch==1){
				isVoiceSwitch=0;
				localKey.setIsVoiceSwitch(isVoiceSwitch);
				LocalKeyDAO.save(localKey);
				fmHandler.sendEmptyMessage(2);
			}else{
				isVoiceSwitch=1;
				localKey.setIsVoiceSwitch(isVoiceSwitch);
				LocalKeyDAO.save(localKey);
				fmHandler.sendEmptyMessage(2);
			}
			break;
		default:
			break;
		}
		}
	};
	/**
	 * Created on the activity's thread, so timer tasks and other threads can hand work to the UI
	 * through it. Negative codes feed calibration, 1, 2 and 8 end an operation, 3 and 4 start and
	 * stop SmartUnlockService, 5 releases calibration resources, and 9 redraws lock status.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -201:
				rssi();
				break;
			case -200:
				Bundle bun = msg.getData();
				if(bun != null){
					// The bundle must carry an Integer under rssi; without one, the unboxing
					// fails.
					rssi = (Integer) bun.get("rssi");
				}
				if(!rssi()){
					printinfo.setPrintLogInfo("rssi", "e", "open door:"+rssi);
				}
				break;
			case 1:
				// Message 1 always shuts the connection and shows the timeout toast. Message 2
				// below does both only when an unlock animation is running.
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				if(dialog.isShowing()){
					dialog.cancel();
				}
				if(animation_unlook != null){
					unlook_image.clearAnimation();
					animation_unlook = null;
					isunlockworking = false;
				}
				mBleController.shutdownConnection();
				showToast(getResources().getString(R.string.Connection_timeout));
				break;
			case 2:
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				if(dialog.isShowing()){
					dialog.cancel();
				}
				if(animation_unlook != null){
					unlook_image.clearAnimation();
					animation_unlook = null;
					mBleController.shutdownConnection();
					isunlockworking = false;
					showToast(getResources().getString(R.string.Connection_timeout));
				}
				break;
			case 3:
				try {
					printinfo.setPrintLogInfo("TAG", "i", "开启服务.............");
					// Exceptions from starting or stopping the service are swallowed.
					startService(serviceintent);
				} catch (Exception e) {

				}
				break;
			case 4:
				try {
					stopService(serviceintent);
				} catch (Exception e) {

				}
				break;
			case 5://校准结束，释放资源
				if(readrssitimer != null){
					readrssitimer.cancel();
					readrssitimer = null;
				}
				// Runs only after rssi() has computed the distance. Nulling the buffers and
				// setting readrssi_state back to true lets the next correctDistance run start
				// clean.
				mHandler.sendEmptyMessage(18);
				list = null;
				last = null;
				ls = null;
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				if(distancetimer != null){
					distancetimer.cancel();
					distancetimer = null;
				}
				mBleController.shutdownConnection();
				write_step = 0;
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				readrssi_state = true;
				break;
			case 6:
				showToast(getResources().getString(R.string.Unlock_success_silence));
				break;
			case 7:
				// Connected state: status text plus a visible indicator dot. Message 8 reverses
				// this and also ends any running operation.
				main_connectstate_tv.setText(getResources().getString(R.string.walnvt_connect));
				pointView.setVisibility(View.VISIBLE);
				break;
			case 8:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				main_connectstate_tv.setText(getResources().getString(R.string.walnvt_disconnect));
				pointView.setVisibility(View.INVISIBLE);
				if(animation_unlook != null){
					unlook_image.clearAnimation();
					animation_unlook = null;
					isunlockworking = false;
				}
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				mBleController.shutdownConnection();
				break;
			case 9://刷新门锁状态：电量、模式、钥匙数量、配对状态
				if(updatestate != null && updatestate.length >= 10){
					if(updatestate[0] != 0){
						// A battery byte of 20 or less, e.g. 15, shows "15%" in the warning colour
						// with a low-battery toast. A byte of 0 shows "100%" without saving.
						if(updatestate[0] <= 20){
							Check_battery_msg.setTextColor(getResources().getColor(R.color.Warm_reminder));
							showToast(getResources().getString(R.string.battery_currentstate_bad));
						}else{
							Check_battery_msg.setTextColor(getResources().getColor(R.color.grey));
						}
						Check_battery_msg.setText((int) updatestate[0]+"%");
						util.setCheckbattery(String.valueOf(updatestate[0]));
					}else{
						Check_battery_msg.setText("100%");
					}
					// Mode byte 0 is normal and 1 is energy saving; any other value leaves the
					// mode text as it was.
					if(updatestate[1] == 0){
						Mode_switch_msg.setText(getResources().getString(R.string.model_normal));
						util.setSystemModel(getResources().getString(R.string.model_normal));
						Mode_switch_msg.setTextColor(getResources().getColor(R.color.Warm_reminder));
					}else if(updatestate[1] == 1){
						Mode_switch_msg.setText(getResources().getString(R.string.model_energy));
						util.setSystemModel(getResources().getString(R.string.model_energy));
						Mode_switch_msg.setTextColor(getResources().getColor(R.color.grey));
					}
					if(updatestate[2] != 0){
						// A key count of exactly 10 is highlighted; 0 shows the no-keys text.
						if(updatestate[2] == 10){
							keys_list_msg.setTextColor(getResources().getColor(R.color.Warm_reminder));
						}else{
							keys_list_msg.setTextColor(getResources().getColor(R.color.grey));
						}
						keys_list_msg.setText("共"+(int) updatestate[2]+"把");
						util.setKeyListKeyNum(String.valueOf(updatestate[2]));
					}else{
						keys_list_msg.setText("暂无钥匙");
						keys_list_msg.setTextColor(getResources().getColor(R.color.grey));
					}
					if(updatestate[9] == 0){
						Ban_with_key_msg.setText(getResources().getString(R.string.managegut_dotallow_pair_key));
						Ban_with_key_msg.setTextColor(getResources().getColor(R.color.grey));
						util.setAllowPairKeyState(getResources().getString(R.string.managegut_dotallow_pair_key));
					}else{
						Ban_with_key_msg.setText(getResources().getString(R.string.managegut_allow_pair_key));
						util.setAllowPairKeyState(getResources().getString(R.string.managegut_allow_pair_key));
						Ban_with_key_msg.setTextColor(getResources().getColor(R.color.Warm_reminder));
					}
					// The door-open time in bytes 3 to 6 is redrawn last, from the same status
					// array.
					openDoorRecord();
				}
				break;
			case 10:
				// Shows the progress dialog with a calibration message, and only opens it if it is
				// not already showing.
				dialog.setMessage("智能门铃距离校准中");
				if(!dialog.isShowing()){
					dialog.show();
				}
				break;
			case 19:
				// Posted by the 6 s calibration task to cancel mTimer on this thread.
				try {
					if(mTimer != null){
						mTimer.cancel();
						mTimer = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		LogUtil.d("requestCode=" + requestCode + "resultCode=" + resultCode
				+ "data" + data);
		super.onActivityResult(requestCode, resultCode, data);
		// 用户拒绝开启蓝牙，退出程序。
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {

			finish();
		} else {

			switch (requestCode) {

			case 3:
				LogUtil.d("BARCODE_CAPTURE");
				refresh();

				break;
			default:
				break;

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Writes localKey back into the list and removes the receiver. This pairs with init()
			// in onResume, so broadcasts are only handled while the screen is in front, and any
			// exception is ignored.
			keyModelList.set(Id, localKey);
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the selected key and registers the receiver each time the screen returns.
		init();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onLongClick(View v) {
		if (localKey != null && localKey.getKeyId() != 0) {

			switch (v.getId()) {
			case R.id.unlock:
				AlertDialog mAlertDialog = new AlertDialog.Builder(this)
						.setTitle(
								getResources().getString(
										R.string.GeilBlueToothLockKey_1))
						.setMessage(
								getResources()
										.getString(R.string.Deletekey_query_info))
						.setPositiveButton(
								getResources().getString(R.string.button_ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											mBleController.shutdownConnection();
										} catch (Exception e) {
										
										}
										LocalKeyDAO.DeleteById(localKey.getId());
										mIntent.setClass(
												GeilBlueToothLockKey.this,
												GeilPairKey.class);
										startActivity(mIntent);
                                        overridePendingTransition(
                                                R.anim.scale_translate,
                                                R.anim.my_alpha_action);
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.button_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				mAlertDialog.show();
				break;
			default:
				break;
			}
		} else {
			showToast(getResources().getString(R.string.Deletekey_error_nokey));
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pool is released once and nulled, so no sound can play after this point.
		pool.release();
		pool=null;
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back needs two presses within waitTime. A press at 10000 ms shows the exit toast; a
		// second at 11500 ms (1500 < 2000) finishes the activity; at 12500 ms it would only show
		// the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - touchTime) >= waitTime) {
				showToast(getResources().getString(R.string.Query_exit));
				touchTime = currentTime;
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	/**
	 * 校准
	 */
	private void correctDistance() {
		if(distancetimer != null){
			distancetimer.cancel();
			distancetimer = null;
		}
		if(readrssitimer != null){
			readrssitimer.cancel();
			readrssitimer = null;
		}
		readrssitimer = new Timer();
		distancetimer = new Timer();
		readrssitimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				mBleController.readRSSI();
			}
		}, 0, 50);
		distancetimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				printinfo.setPrintLogInfo(TAG, "e", "定时器时间到了....................");
				mBleController.shutdownConnection();
				mHandler.sendEmptyMessage(19);
				readrssi_state = false;
				if(readrssitimer != null){
					readrssitimer.cancel();
					readrssitimer = null;
				}
			}
		}, 6000);

	}
	private void showToast(String mString) {
		// Reuses one Toast so a new message replaces the old text instead of queueing; duration 1
		// is Toast.LENGTH_LONG.
		if (mToast == null) {
			mToast = Toast.makeText(this, mString, 1);
		} else {
			mToast.setText(mString);
		}
		mToast.show();
	}
	/**
	 * Decides from the list already in memory, not the database: if initView found no keys, this
	 * stays in the no-key branch and resets the saved index to 0. Otherwise the list and selection
	 * are reloaded, bluetooth is requested if off, and the receiver is registered with
	 * GeilConstant.BROADCAST_PERMISSION, so only senders holding that permission reach it.
	 */
	private void init(){
        if(keyModelList.size()>0){
            keyModelList = (ArrayList<LocalKeyModel>) LocalKeyDAO.getAll();
            Id=utilforapp.getNowId();
		localKey = keyModelList.get(Id);
		isVoiceSwitch = localKey.getIsVoiceSwitch();
		if (localKey !=null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GeilConstant.BROADCAST_PERMISSION, null);
		}
		if (localKey == null) {
			main_connectstate_tv.setText(getResources().getString(R.string.GeilBlueToothLockKey_14));
			pointView.setVisibility(View.INVISIBLE);
		}else{
			if(localKey.getKeyName()!=null){
			// Title is the key name plus its 1-based position, e.g. Id 0 of 2 keys gives
			// "name(1/2)".
			main_connectstate_tv.setText(localKey.getKeyName()+"("+(Id+1)+"/"+keyModelList .size()+")");
			pointView.setVisibility(View.INVISIBLE);
		}else{
			main_connectstate_tv.setText(localKey.getKeyName()+"("+(Id+1)+"/"+keyModelList .size()+")");
			pointView.setVisibility(View.INVISIBLE);
		}
		}
        }else{
        localKey = null;
        utilforapp.setNowId(0);
        }
		
	}

	@Override
	public void Unlock() {
		if(!isunlockworking){
		isunlockworking = true;
		unlock_OpenMydoor();
		}else{
			showToast(getResources().getString(R.string.isunlockworking));
		}
	}

	@Override
	public void refresh() {
		// Recreates this activity instead of updating the views, so initView reruns with the
		// current database contents and picks the layout again.
		finish();
		Intent intent = new Intent(this,GeilBlueToothLockKey.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	 @Override
    public void UnlockForShareKey() {
        System.out.println("Current time zone: " + TimeZone.getDefault().getID());
        if(localKey.getuTimes()==0){
            LocalKeyDAO.DeleteById(localKey.getId());
            showToast(getResources().getString(R.string.Share_key_timecount));
            utilforapp.setNowId(0);
            refresh();
        }else{
            AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            if (localKey.getuTimes() == 1 && localKey.getStartDate() == null) {
                mAlertDialog
                        .setMessage(getResources().getString(R.string.GeilBlueToothLockKey_15));
            } else {
                mAlertDialog
                        .setMessage(getResources().getString(R.string.GeilBlueToothLockKey_16)
                                + localKey.getuTimes()
                                + getResources().getString(R.string.GeilBlueToothLockKey_17) + CommonUtil.getShareKeyTime(Double.parseDouble(localKey.getStartDate()))
                                + "\n" + CommonUtil.getShareKeyTime(Double.parseDouble(localKey.getEndDate())));
            }

            mAlertDialog
                    .setPositiveButton(
                            getResources().getString(R.string.GeilBlueToothLockKey_13),
                            new DialogInterface.OnClickListener() {

                                // 点击“确认”后的操作
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Dates are stored as seconds after 2001-01-01 00:00 UTC. At
                                    // 2001-01-02 00:00 UTC, t is 86400; a start of 90000 is not
                                    // yet valid, and an end of 80000 has expired, so that key is
                                    // deleted.
                                    if (localKey.getStartDate() != null
                                            && localKey.getEndDate() != null) {
                                        SimpleDateFormat sdf = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm");
                                        sdf.setTimeZone(TimeZone
                                                .getTimeZone("UTC"));
                                        String time = "2001-01-01 00:00";
                                        double t = 0;
                                        try {
                                            // The long division by 1000 drops the millisecond part
                                            // before the value becomes a double.
                                            t = (System.currentTimeMillis() - sdf
                                                    .parse(time).getTime()) / 1000;
                                        } catch (ParseException e) {
											e.printStackTrace();
										}
                                        if (Double.parseDouble(localKey
                                                .getStartDate()) > t) {
                                            showToast(getResources()
                                                    .getString(R.string.Share_key_timeout1));
                                            return;
                                        } else if (Double
                                                .parseDouble(localKey
                                                        .getEndDate()) < t) {
                                            showToast(getResources()
                                                    .getString(R.string.Share_key_timeout));
                                            LocalKeyDAO
                                                    .DeleteById(localKey.getId());
                                            utilforapp.setNowId(0);
                                            refresh();
                                            return;
                                        }

                                    }

                                    // Runs only inside the validity window. Message 0 goes to the
                                    // fragment, HandleUnlockForShareKey receives the outcome, and
                                    // command 2 is advertised; success arrives as the shareunlock
                                    // broadcast.
                                    if (!isunlockworking) {
                                        isunlockworking = true;
                                        fmHandler
                                                .sendEmptyMessage(0);
                                        blePeripheralManager = BLEPeripheralManager.getInstance();
                                        blePeripheralManager.sethInterface(new HandleUnlockForShareKey(localKey, GeilBlueToothLockKey.this));
                                        blePeripheralManager.mStartAdvertising(GeilBlueToothLockKey.this,localKey,2);
                                    } else {
                                        showToast(getResources().getString(
                                                R.string.isunlockworking));
                                    }
                                }
                            });

            mAlertDialog
                    .setNegativeButton(
                            getResources().getString(R.string.GeilBlueToothLockKey_18),
                            new DialogInterface.OnClickListener() {

                                // 点击“返回”后的操作,这里不设置没有任何操作
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
            mAlertDialog.show();
        }

    }
	@Override
	public void Supplement_keyfob() {
		if(isunlockworking){
			showToast(getResources().getString(R.string.isunlockworking));
		}else{
				mIntent.setClass(this, AddKeyActivity.class);
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}
	@Override
	public void Ota_update() {
			if(isunlockworking){
				showToast(getResources().getString(R.string.isunlockworking));
			}else{
				
				if(localKey.getPassWord()!=null&&localKey.getIsRemeberPsw()==1){
					mIntent.setClass(this, GeilUpdateOTA1.class);
					mBundle.putString(key_intent, "GeilBlueToothLockKey");
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
					mIntent.putExtras(mBundle);
					try {
						unregisterReceiver(mBroadcastReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
					startActivity(mIntent);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}else{
					if(localKey.getIsConnected()==1){
						mIntent.setClass(this, GeilUpdateOTA1.class);
						mBundle.putString(key_intent, "GeilBlueToothLockKey");
					}else{
						mIntent.setClass(this, GeilManagerPassword.class);
						mBundle.putString(key_intent, "GeilUpdateOTA1");
					}
					mIntent.putExtras(mBundle);
					try {
						unregisterReceiver(mBroadcastReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
					startActivity(mIntent);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
			}
	}
    /**
     * One page per stored key, counted from the static keyModelList. Pages are not updated in
     * place; changes to the list are shown by recreating the activity through refresh.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            if(keyModelList.get(i).getIsShareKey()==1){
                fragment = new ShareKeyFragment(keyModelList.get(i));
            }else{
                fragment = new LocalKeyFragment();
            }
            return fragment;
        }
        @Override
        public int getCount() {
            return keyModelList.size();
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container,position,object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return super.isViewFromObject(view, object);
        }

    }
}
