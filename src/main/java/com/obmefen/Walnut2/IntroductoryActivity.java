/*
 * Intro screen that shows swipeable pages with a row of dot indicators, then opens either the main
 * key screen or the about screen. initView pairs each child page of MyScrollLayout with the
 * ImageView at the same index in pointLLayout; the disabled dot marks the current page.
 * MyScrollLayout reports page changes through OnViewChange, which moves that disabled state. A
 * boolean "flag" extra in the launching intent decides where the start button and the Back key
 * lead. onPause stores the current version code, and onDestroy clears the first-run setting that
 * WelcomeActivity checks.
 */
package com.obmefen.Walnut2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obmefen.Walnut2.database.Config;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.setting.GeilAbout;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;

import java.lang.reflect.Method;
import java.security.KeyStoreException;

public class IntroductoryActivity extends Activity implements OnViewChangeListener {
	private MyScrollLayout mScrollLayout;// 用来显示内容的
	private RelativeLayout mainRLayout;
	private LinearLayout pointLLayout;// 用来显示数量的点的
	private int count;// 总的页面数
	private ImageView[] imgs;// 用来存放点的数组的
	private Button startBtn;
	private int currentItem;// 当前页面数
	private Intent mIntent = null;
	private Bundle bundle = null;
	private boolean flag = false;
	private SharePreferenceUtilforapp utilapp;
	private Display display = null;
	private DisplayMetrics dm = null;
	private Class class_ = null;
	private Method method = null;
	private String dpi = null;
	private boolean image_flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.introductory);
		initView();
	}

	private void initView() {
		mIntent = getIntent();
		// 实例化SharedPreferencesForApp
		utilapp = new SharePreferenceUtilforapp(IntroductoryActivity.this, "btelock_saveaboutapp");
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		mainRLayout = (RelativeLayout) findViewById(R.id.mainRLayout);
		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		startBtn = (Button) findViewById(R.id.startBtn);

		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The shorter screen side is compared with 768. For example, a 1280×800 landscape screen
		// gives 800 ≥ 768, so true; a 720×1280 portrait screen gives 720, so false.
		if (dm.widthPixels > dm.heightPixels) {    //横屏高分辨率
			if (dm.heightPixels >= 768) {
				image_flag = true;
			} else {
				image_flag = false;
			}
		} else {
			if (dm.widthPixels >= 768) {        //竖屏高分辨率
				image_flag = true;
			} else {
				image_flag = false;
			}
		}

        startBtn.setOnClickListener(onClick);
        count = mScrollLayout.getChildCount();
        imgs = new ImageView[count];
        // Requires pointLLayout to hold at least count children, each an ImageView, because dots
        // are fetched by the same index as pages.
        for (int i = 0; i < count; i++) {
            imgs[i] = (ImageView) pointLLayout.getChildAt(i);
            imgs[i].setEnabled(true);
            imgs[i].setTag(Integer.valueOf(i));

            // On larger screens only the first three dots get the z4, z5 and z6 images; any later
            // dots keep their layout image.
            if (image_flag) {
                switch (i) {
                    case 0:
                        imgs[i].setImageResource(R.drawable.z4);
                        break;
                    case 1:
                        imgs[i].setImageResource(R.drawable.z5);
                        break;
                    case 2:
                        imgs[i].setImageResource(R.drawable.z6);
                        break;
                    default:
                        break;
                }
            }
        }
        currentItem = 0;
        // Requires at least one page, since index 0 is read directly.
        imgs[currentItem].setEnabled(false);
        mScrollLayout.SetOnViewChangeListener(this);
        if (mIntent == null) {
            mIntent = new Intent();
        } else {
            bundle = mIntent.getExtras();

            // Missing extras, or an extra without a "flag" key, leave flag false, so the intro
            // leads to the main screen.
            if (bundle != null) {
                flag = bundle.getBoolean("flag");
            }
        }
	}

	@Override
	public void OnViewChange(int position) {
		setcurrentPoint(position);
	}

	private void setcurrentPoint(int position) {
		// Ignores indexes outside the pages and repeats of the current page; for example, with 3
		// pages, position 3 is ignored.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}

		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.startBtn:
					if (!flag) {
						try {
							goMainActivity();
						} catch (KeyStoreException e) {
							e.printStackTrace();
						}
					} else {
						// mIntent is the incoming intent, so its extras, including flag, are
						// passed on to the about screen.
						mIntent.setClass(IntroductoryActivity.this, GeilAbout.class);
						startActivity(mIntent);
						finish();
					}
					break;
			}
		}
	};

	private void goMainActivity() throws KeyStoreException {
		mIntent.setClass(this, GeilBlueToothLockKey.class);
		startActivity(mIntent);
		// 设置切换动画
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		finish();
	}

	/**
	 * 程序暂停或程序退出调用方法
	 */
	@Override
	protected void onPause() {
		// Stores the running version code each time the screen pauses.
		utilapp.SetVersionCode(Config.getVerCode(this));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the first-run setting, so later launches from WelcomeActivity skip this intro.
		utilapp.setIsFirst(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With flag set, Back opens the about screen and finishes. super.onKeyDown still runs in
		// every case, so without flag Back keeps its default behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (flag)) {
			mIntent.setClass(this, GeilAbout.class);
			startActivity(mIntent);
			// 设置切换动画
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
