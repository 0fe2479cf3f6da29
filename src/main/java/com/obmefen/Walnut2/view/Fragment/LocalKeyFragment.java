/*
 * Shows the currently selected local key as a set of tappable status rows plus a large unlock
 * button, and forwards each tap to the host activity through MainInterface. onAttach casts the
 * host activity to both GeilBlueToothLockKey and MainInterface. Key data lives in static fields of
 * GeilBlueToothLockKey (Id, keyModelList, localKey), which initView and onResume reload from the
 * stored index and LocalKeyDAO before rendering. Updates reach the UI as messages to mHandler,
 * which the fragment registers with the activity through setFmHandler on every click and on
 * resume.
 */
package com.obmefen.Walnut2.view.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.ArrayList;

/**
 * 本地fragment
 * 
 */
@SuppressLint("ValidFragment")
public class LocalKeyFragment extends Fragment {
	/**
	 * Host activity, set in onAttach; used as the Context for dialogs, inflation and animations,
	 * and as the place where mHandler is registered.
	 */
	private GeilBlueToothLockKey mContext;
	private ImageButton unlock;// 解锁按钮
	/**
	 * The same host activity seen through MainInterface; most row clicks end in one of its
	 * methods.
	 */
	private MainInterface mainInterface;
	private ImageView unlook_image;
	/**
	 * Rotation of the unlock image; loaded on message 0 and released on message 1.
	 */
	private Animation animation_unlook;// 解锁图片动画
	private View view;
	private RelativeLayout unlock_rLayout;
	private TextView agent_doorstate;
	/**
	 * Default text colours of Intelligent_lock_msg, captured in onCreateView before initView first
	 * recolours it, so they can be restored when auto-unlock is on.
	 */
	private ColorStateList intelligentLockMsgColors;
	private ScrollView bounceScrollView;
	private TextView Intelligent_lock_msg, Sharekey_icloud_msg,
			Distance_calibration_msg, Mode_switch_msg, Ban_with_key_msg,
			keys_list_msg, Record_of_opendoor_msg, Check_battery_msg;
	/**
	 * Tappable rows, each wired to myClickListener in onCreateView and dispatched by view id.
	 */
	private RelativeLayout Intelligent_lock, Sharekey_icloud,
			Distance_calibration, Mode_switch, Ban_with_key, keys_list,
			Supplement_keyfob, Record_of_opendoor, OTA_update, Check_battery,
			More, ShareAPP_friends;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException if the activity is not a GeilBlueToothLockKey that
		// implements MainInterface.
		mContext = (GeilBlueToothLockKey) activity;
		mainInterface = (MainInterface) activity;
	}

	private View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Registers this fragment's handler before acting, so that messages the activity sends
			// afterwards reach this fragment; ShareKeyFragment registers its own handler the same
			// way.
			mContext.setFmHandler(mHandler);
			switch (v.getId()) {
			case R.id.unlock:
				// Message 0 starts the spinning animation before the unlock request goes out;
				// message 1 stops it.
				mHandler.sendEmptyMessage(0);
				mainInterface.Unlock();

				break;
			case R.id.Intelligent_lock:// 智能解锁
				// Auto-unlock is toggled here in a local dialog instead of through the activity.
				alertDialog();
				break;
			case R.id.Sharekey_icloud:// 共享钥匙
				mainInterface.Sharekey_icloud();
				break;
			case R.id.Supplement_keyfob:// 补充钥匙
				mainInterface.Supplement_keyfob();
				break;
			case R.id.Distance_calibration:// 开锁校正设置
				mainInterface.Distance_calibration();
				break;
			case R.id.keys_list:// 钥匙列表
				mainInterface.keys_list();
				break;
			case R.id.Mode_switch:// 设备模式切换
				mainInterface.Mode_switch();
				break;

			case R.id.ShareAPP_friends:// 邀请朋友使用app
				mainInterface.ShareAPP_friends();
				break;

			case R.id.Record_of_opendoor:// 开关门记录
				mainInterface.Record_of_opendoor();
				break;
			case R.id.Ota_update: // 固件OTA升级
				mainInterface.Ota_update();
				break;
			case R.id.Ban_with_key:// 允许或拒绝配对钥匙
				mainInterface.Ban_with_key();
				break;
			case R.id.Check_battery:// 电池电量监控
				mainInterface.Check_battery();
			
				break;
			case R.id.More: // 更多
				mainInterface.More();

				break;

			}
		}
	};
	
	private View.OnLongClickListener myLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			mainInterface.Delete_KeyId();
			// Returning true consumes the press, so lifting the finger does not also unlock.
			return true;
		}
	};

	/**
	 * 切换自动开门
	 * 
	 */
	public void alertDialog() {
		LogUtil.d("ssssssssssssssssssssssssss=>keyName="
				+ GeilBlueToothLockKey.localKey.getKeyName() + "状态"
				+ GeilBlueToothLockKey.localKey.getIsAutoUnlock() + "main=>"
				+ GeilBlueToothLockKey.localKey.getIsAutoUnlock());
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_HOLO_LIGHT);
		View view = View.inflate(mContext, R.layout.openautomation, null);
		TextView opendoor = (TextView) view.findViewById(R.id.opendoor_value);
		builder.setView(view);
		int dialogyes, dialogno;

		// The prompt and button labels follow the current state: with auto-unlock at 1 the dialog
		// offers to close it, and with 0 or any other value it offers to open it.
		if (GeilBlueToothLockKey.localKey != null
				&& GeilBlueToothLockKey.localKey.getIsAutoUnlock() == 1) {

			dialogyes = R.string.dialogclose;
			dialogno = R.string.dialog_no;

			opendoor.setText(R.string.opendoor_automatic_close);// 关闭自动解锁
		} else {
			opendoor.setText(R.string.opendoor_automatic_open);// 启动自动解锁

			dialogyes = R.string.dialogopen;
			dialogno = R.string.dialog_no;
		}

		// 是
		builder.setPositiveButton(dialogyes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The state is read again when the button is pressed, so the toggle flips
						// whatever value localKey holds at that moment. The list slot at Id
						// receives the same object reference, so setting the flag before or after
						// the set call leaves the same list content; LocalKeyDAO then persists it.
						if (GeilBlueToothLockKey.localKey.getIsAutoUnlock() != 1) {// Auto=0,
																					// 未开启智能开锁
							// 先修改内存中个的数据，再写入数据库中的
							GeilBlueToothLockKey.keyModelList.set(
									GeilBlueToothLockKey.Id,
									GeilBlueToothLockKey.localKey);
							
							GeilBlueToothLockKey.localKey.setIsAutoUnlock(1);
							LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
							// Only the text changes here; the label colour is updated the next
							// time initView runs.
							Intelligent_lock_msg.setText(R.string.agent_door_open);
						} else {
							GeilBlueToothLockKey.localKey.setIsAutoUnlock(0);
							GeilBlueToothLockKey.keyModelList.set(
									GeilBlueToothLockKey.Id,
									GeilBlueToothLockKey.localKey);
							Intelligent_lock_msg.setText(R.string.agent_door_close);
							LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
						}
					}
				});

		// 否
		builder.setNegativeButton(dialogno,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The viewPager supplies layout parameters only; attachToRoot is false because the
		// fragment manager attaches the returned view.
		view = inflater.inflate(R.layout.main_local_key_fragment,
				(ViewGroup) getActivity().findViewById(R.id.viewPager), false);
		unlock = (ImageButton) view.findViewById(R.id.unlock);
		unlook_image = (ImageView) view.findViewById(R.id.unlock_image);
		unlock_rLayout = (RelativeLayout) view.findViewById(R.id.unlock_rl);

		Intelligent_lock = (RelativeLayout) view
				.findViewById(R.id.Intelligent_lock);// 智能解锁
		Sharekey_icloud = (RelativeLayout) view
				.findViewById(R.id.Sharekey_icloud);// 共享钥匙
		ShareAPP_friends=   (RelativeLayout) view .findViewById(R.id.ShareAPP_friends);// 共享APP
		Distance_calibration = (RelativeLayout) view
				.findViewById(R.id.Distance_calibration);// 开锁校正设置
		Mode_switch = (RelativeLayout) view.findViewById(R.id.Mode_switch);// 设备模式切换
		Ban_with_key = (RelativeLayout) view.findViewById(R.id.Ban_with_key);// 允许或拒绝配对钥匙
		keys_list = (RelativeLayout) view.findViewById(R.id.keys_list);// 钥匙列表
		Supplement_keyfob = (RelativeLayout) view
				.findViewById(R.id.Supplement_keyfob);// 补充钥匙
		Record_of_opendoor = (RelativeLayout) view
				.findViewById(R.id.Record_of_opendoor); // 开关门记录
		OTA_update = (RelativeLayout) view.findViewById(R.id.Ota_update);// 固件OTA升级

		Check_battery = (RelativeLayout) view.findViewById(R.id.Check_battery);// 电池电量监控

		More = (RelativeLayout) view.findViewById(R.id.More);// 更多

		bounceScrollView = (ScrollView) view
				.findViewById(R.id.bouncescrollviewId);
		Intelligent_lock_msg = (TextView) view
				.findViewById(R.id.Intelligent_lock_msg); // 智能解锁
		intelligentLockMsgColors = Intelligent_lock_msg.getTextColors();
		Sharekey_icloud_msg = (TextView) view
				.findViewById(R.id.Sharekey_icloud_msg); // 共享钥匙
		Distance_calibration_msg = (TextView) view
				.findViewById(R.id.Distance_calibration_msg);// 开锁校正设置
		Mode_switch_msg = (TextView) view.findViewById(R.id.Mode_switch_msg);// 设备模式切换
		Ban_with_key_msg = (TextView) view.findViewById(R.id.Ban_with_key_msg);// 允许或拒绝配对钥匙
		keys_list_msg = (TextView) view.findViewById(R.id.keys_list_msg);// 钥匙列表
		
		Record_of_opendoor_msg = (TextView) view
				.findViewById(R.id.Record_of_opendoor_msg);// 开关门记录
		Check_battery_msg = (TextView) view
				.findViewById(R.id.Check_battery_msg);// 电池电量监控
		// agent_doorstate refers to the same TextView as Intelligent_lock_msg.
		agent_doorstate = (TextView) view
				.findViewById(R.id.Intelligent_lock_msg);

		bounceScrollView.setVerticalScrollBarEnabled(false);

		unlock.setOnClickListener(myClickListener);
		unlock.setOnLongClickListener(myLongClickListener);

		Sharekey_icloud.setOnClickListener(myClickListener);
		Intelligent_lock.setOnClickListener(myClickListener);
		ShareAPP_friends.setOnClickListener(myClickListener);
		Distance_calibration.setOnClickListener(myClickListener);
		Mode_switch.setOnClickListener(myClickListener);
		Ban_with_key.setOnClickListener(myClickListener);
		keys_list.setOnClickListener(myClickListener);
		Supplement_keyfob.setOnClickListener(myClickListener);
		Record_of_opendoor.setOnClickListener(myClickListener);
		OTA_update.setOnClickListener(myClickListener);
		Check_battery.setOnClickListener(myClickListener);
		More.setOnClickListener(myClickListener);

		// The unlock area is sized to 65% of the screen height in pixels, e.g. a 1920-pixel
		// display gives (int)(1920 * 0.65) = 1248. The cast requires unlock_rl to sit inside a
		// LinearLayout.
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;// 分辩率高度
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) unlock_rLayout
				.getLayoutParams();
		lp.height = (int) (screenHeight * 0.65);
		// initView writes to every view looked up above, so it has to run last.
		initView();

		return view;
	}

	
	/**
	 * Reloads the key list from LocalKeyDAO, takes the entry at the stored index as localKey, and
	 * writes each status label and background from that key. The index must lie inside the list,
	 * otherwise get throws IndexOutOfBoundsException, for example on an empty list. It is called
	 * from onCreateView, from onResume and on every handler message.
	 */
	private void initView() {

		SharePreferenceUtilforapp utilforapp = new SharePreferenceUtilforapp(
				mContext, "btelock_saveaboutapp");
		GeilBlueToothLockKey.Id = utilforapp.getNowId(); // 获取正在连接的Key

		GeilBlueToothLockKey.keyModelList = (ArrayList<LocalKeyModel>) LocalKeyDAO
				.getAll();
		GeilBlueToothLockKey.localKey = GeilBlueToothLockKey.keyModelList
				.get(GeilBlueToothLockKey.Id);

		// Auto-unlock at 1 restores the captured default colours; any other value shows the
		// warning colour.
		if(GeilBlueToothLockKey.localKey.getIsAutoUnlock() == 1){
			Intelligent_lock_msg.setText(R.string.agent_door_open);
			Intelligent_lock_msg.setTextColor(intelligentLockMsgColors);
		}else{
			Intelligent_lock_msg.setText(R.string.agent_door_close);
			Intelligent_lock_msg.setTextColor(getResources().getColor(R.color.Warm_reminder));
		}
		
		// A distance of 0 gets the first message; any other distance gets the second one and turns
		// the label grey.
		if(GeilBlueToothLockKey.localKey.getAutoUnlockDistance() == 0){
			Distance_calibration_msg.setText(R.string.Distance_calibration_msg1);
		}else{
			Distance_calibration_msg.setText(R.string.Distance_calibration_msg2);
			Distance_calibration_msg.setTextColor(getResources().getColor(R.color.grey));
		}
		
		
		
		if (GeilBlueToothLockKey.localKey.getIsVoiceSwitch() == 1) {
			Mode_switch.setBackgroundResource(R.drawable.voice_switch);
		} else {
			Mode_switch.setBackgroundResource(R.drawable.voice_switch_off);
		}
		// With zero keys the label is left unchanged; 3 keys gives keylist_count_1 + "3  " +
		// keylist_count_2.
		if (GeilBlueToothLockKey.localKey.getKeyListCount() != 0) {
			LogUtil.d(GeilBlueToothLockKey.localKey.getKeyListCount()+"");
			keys_list_msg.setText(getResources().getString(
					R.string.keylist_count_1)
					+ GeilBlueToothLockKey.localKey.getKeyListCount()+"  "+
					getResources().getString(R.string.keylist_count_2));
		}
		// Both branches build the same "prefix count suffix" text, and a count of 0 is written out
		// as "0".
		if (GeilBlueToothLockKey.localKey.getShareKeyCount() != 0) {
			Sharekey_icloud_msg.setText(getResources().getString(
					R.string.share_key_count_1)
					+ " "
					+ GeilBlueToothLockKey.localKey.getShareKeyCount()
					+ " "
					+ getResources()
							.getString(R.string.share_key_count_2));
		}else {
			Sharekey_icloud_msg.setText(getResources()
					.getString(R.string.share_key_count_1)
					+ " "
					+ "0"
					+ " "
					+ getResources()
							.getString(R.string.share_key_count_2));
		}

		if (GeilBlueToothLockKey.localKey.getIsPreparationeKey() == 1) {
			Ban_with_key_msg.setText(R.string.allowpairkey_1);
			Ban_with_key
					.setBackgroundResource(R.drawable.ban_with_key_allow);
		} else {
			Ban_with_key_msg
					.setText(R.string.managegut_dotallow_pair_key);
			Ban_with_key.setBackgroundResource(R.drawable.ban_with_key);
		}

		// A battery value of 0 is displayed as "100%"; a value of 57 shows "57%".
		if (GeilBlueToothLockKey.localKey.getBattery() != 0) {
			Check_battery_msg.setText(GeilBlueToothLockKey.localKey
					.getBattery() + "%");
		} else {
			Check_battery_msg.setText("100%");
		}
		// Without a stored unlock date, a fixed fallback text is shown instead.
		if (GeilBlueToothLockKey.localKey.getUnlockDate() != null) {
			Record_of_opendoor_msg
					.setText(GeilBlueToothLockKey.localKey
							.getUnlockDate());
		} else {
			Record_of_opendoor_msg.setText(getResources().getString(
					R.string.key_history_count_1)
					+ "9:30");
		}
		
		// A non-zero code version is formatted by CommonUtil.fetchVersion; a zero version falls
		// back to a fixed label.
		if (GeilBlueToothLockKey.localKey.getCodeVer() != 0) {
			LogUtil.d(CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey
					.getCodeVer()));
			Mode_switch_msg.setText(getResources().getString(
					R.string.key_version_code_1)
					+ CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey
							.getCodeVer()));
		} else {
			Mode_switch_msg.setText(getResources().getString(
					R.string.key_version_code_1) + "W10001");
		}
	}
	/**
	 * Re-registers the handler on every resume and sends message 1, so any animation left over
	 * from an unlock started before the pause is stopped. The load above repeats what initView
	 * already does, and message 1 also saves and redraws.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharePreferenceUtilforapp utilforapp = new SharePreferenceUtilforapp(
				mContext, "btelock_saveaboutapp");
		GeilBlueToothLockKey.Id = utilforapp.getNowId(); // 获取正在连接的Key

		GeilBlueToothLockKey.keyModelList = (ArrayList<LocalKeyModel>) LocalKeyDAO
				.getAll();
		GeilBlueToothLockKey.localKey = GeilBlueToothLockKey.keyModelList
				.get(GeilBlueToothLockKey.Id);
		
		initView();

		mContext.setFmHandler(mHandler);
		mHandler.sendEmptyMessage(1);// 停止解锁动画


	}

	/**
	 * Every message first saves localKey through LocalKeyDAO and reruns initView, which reloads
	 * the key, before the per-message step. 0 starts the rotation, 1 stops it, 8 and 9 set or
	 * clear the key count, 10 clears the distance label, 12 redraws pairing permission, 13 the
	 * version, 14 the last unlock, 3 calls initView again, 4 the distance, and 5 and 6 the
	 * battery. Other codes get only the save and redraw.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
			initView();

			LogUtil.d("刷新fm" + msg);
			switch (msg.what) {
			case 0:
				LinearInterpolator lip = new LinearInterpolator(); /*
																	 * 匀速效果
																	 */
				animation_unlook = AnimationUtils.loadAnimation(mContext,
						R.anim.rotate_lock);
				animation_unlook.setInterpolator(lip); // 设置动画效果
				unlook_image.startAnimation(animation_unlook);
				break;
			case 1:// 停止解锁动画
				unlook_image.clearAnimation();
				animation_unlook = null; // 把动画清除完
			// Case 1 has no break, so stopping the animation also redraws the voice-switch
			// background in case 2.
			case 2:
				if (GeilBlueToothLockKey.localKey.getIsVoiceSwitch() == 1) {
					Mode_switch.setBackgroundResource(R.drawable.voice_switch);
				} else {
					Mode_switch.setBackgroundResource(R.drawable.voice_switch_off);
				}

				break;
			case 8:
				// Unlike initView, this text has no spaces around the count and is written even
				// when the count is 0.
				keys_list_msg.setText(getResources().getString(
						R.string.keylist_count_1)
						+ GeilBlueToothLockKey.localKey.getKeyListCount()
						+getResources().getString(R.string.keylist_count_2)
						);
				break;
			case 9:
				keys_list_msg.setText("");
				break;
			case 10:
				Distance_calibration_msg.setText("");
				break;
			case 12:
				if (GeilBlueToothLockKey.localKey.getIsPreparationeKey() == 1) {
					Ban_with_key_msg
							.setText(R.string.allowpairkey_1);
					Ban_with_key.setBackgroundResource(R.drawable.ban_with_key_allow);
				} else {
					Ban_with_key_msg
							.setText(R.string.managegut_dotallow_pair_key);
					Ban_with_key
							.setBackgroundResource(R.drawable.ban_with_key);
				}
				break;
			// This writes the version label into Mode_switch_msg, the same view that initView
			// uses for the version.
			case 13:
				if (GeilBlueToothLockKey.localKey.getCodeVer() != 0) {
					Mode_switch_msg
							.setText(getResources().getString(
									R.string.key_version_code_1)
									+ CommonUtil
											.fetchVersion(GeilBlueToothLockKey.localKey
													.getCodeVer()));
				} else {

					// initView has already run at the top of handleMessage, so this fallback
					// replaces the one initView wrote and is the label that stays on screen.
					Mode_switch_msg.setText(getResources().getString(
							R.string.key_version_code_1)
							+ "W10018");
				}
				break;
			case 14:
				if (GeilBlueToothLockKey.localKey.getUnlockDate() != null) {
					Record_of_opendoor_msg
							.setText(GeilBlueToothLockKey.localKey
									.getUnlockDate());
				} else {

					Record_of_opendoor_msg.setText(getResources().getString(
							R.string.key_history_count_1)
							+ "9:30");
				}
				break;
			case 3:
				
				// initView already ran at the top of handleMessage, so message 3 renders the view
				// twice.
				initView();
				break;
			case 4:
				if(GeilBlueToothLockKey.localKey.getAutoUnlockDistance() == 0){
					Distance_calibration_msg.setText(R.string.Distance_calibration_msg1);
				}else{
					Distance_calibration_msg.setText(R.string.Distance_calibration_msg2);
					Distance_calibration_msg.setTextColor(getResources().getColor(R.color.grey));
				}
				
				break;	
			
			case 5:
			case 6:
				// Messages 5 and 6 share the same battery redraw, with 0 shown as "100%".
				if (GeilBlueToothLockKey.localKey.getBattery() != 0) {
					Check_battery_msg
							.setText(GeilBlueToothLockKey.localKey
									.getBattery() + "%");
				} else {
					Check_battery_msg.setText("100%");
				}
				break;
			}
		};
	};


}
