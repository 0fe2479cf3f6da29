/*
 * Shows a single shared key as an unlock button whose click and long press are forwarded to the
 * host activity through MainInterface. The key comes from the one-argument constructor, and if the
 * fragment is attached without one, onAttach restarts GeilBlueToothLockKey with
 * FLAG_ACTIVITY_CLEAR_TOP. Clicks register mHandler with the activity before the unlock request,
 * so that messages 0 and 1 sent afterwards start and stop the rotation here.
 */
package com.obmefen.Walnut2.view.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;

/**
 * 共享fragment
 * 
 */
@SuppressLint("ValidFragment")
public class ShareKeyFragment extends Fragment {
	private GeilBlueToothLockKey mContext;
	private ImageButton unlock;// 解锁按钮
	private View ShareView;
	private ImageView unlook_image;
	private Animation animation_unlook = null;
	private MainInterface mainInterface;
	/**
	 * Stays null when the framework recreates the fragment through the no-argument constructor.
	 */
	private LocalKeyModel shareKey;

	public ShareKeyFragment() {
	}
	public ShareKeyFragment(LocalKeyModel localKeyModel) {
		shareKey=localKeyModel;
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (GeilBlueToothLockKey) activity;
		mainInterface = (MainInterface) activity;
		// Without a key, the main activity is restarted and the activities above it are cleared.
		if (shareKey == null) {
			Intent intent1 = new Intent(activity, GeilBlueToothLockKey.class);
	        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
			activity.startActivity(intent1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This inflation is stored in ShareView; the view actually shown comes from a separate
		// inflation in onCreateView.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ShareView = inflater.inflate(R.layout.main_share_key_fragment,
				(ViewGroup) getActivity().findViewById(R.id.viewPager), false);
	}
	
	
	private View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			mContext.setFmHandler(mHandler);
			switch (v.getId()) {
			case R.id.unlock_sharekey:
				mainInterface.UnlockForShareKey();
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
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_share_key_fragment,
				container, false);
		unlock = (ImageButton) view.findViewById(R.id.unlock_sharekey);
		unlook_image = (ImageView) view.findViewById(R.id.unlock_image_sharekey);
		unlock.setOnClickListener(myClickListener);
		unlock.setOnLongClickListener(myLongClickListener);

		return view;
	}

	/**
	 * Codes other than 0 and 1 are ignored; unlike LocalKeyFragment's handler, nothing is saved or
	 * redrawn.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 通过msg更改ui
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

				break;
			default:
				break;
			}


		};
	};
}
