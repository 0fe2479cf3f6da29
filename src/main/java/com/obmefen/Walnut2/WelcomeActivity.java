/*
 * Splash screen that extends BaseActivity, so it gets BLE checks and service handling, and then
 * forwards the user after a short delay. onCreate sets the background, logs the version code and
 * posts a 1500 ms runnable on a main-thread Handler. That runnable opens IntroductoryActivity
 * while the first-run setting is true, and otherwise opens GeilBlueToothLockKey. Either way this
 * screen finishes itself. onDestroy clears the handler so the runnable cannot fire after this
 * screen is gone.
 */
package com.obmefen.Walnut2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.LinearLayout;

import com.obmefen.Walnut2.database.Config;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;
import com.obmefen.Walnut2.utils.LogUtil;

import java.security.KeyStoreException;

public class WelcomeActivity extends BaseActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();
    private int Current_version;
    private Intent mIntent = null;
    private SharePreferenceUtilforapp utilforapp = null;
    private Handler mHandler;
    private DisplayMetrics dm = null;
    private boolean image_flag = false;
    private LinearLayout welcome_layout_bg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        welcome_layout_bg = (LinearLayout) findViewById(R.id.welcome_layout_bg);
        utilforapp = new SharePreferenceUtilforapp(WelcomeActivity.this, "btelock_saveaboutapp");
        utilforapp.setPrintLogInfo(true);
        mHandler = new Handler();
        mIntent = new Intent();

        dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Uses the same 768-pixel shorter-side threshold as IntroductoryActivity.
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

        if (image_flag) {
            welcome_layout_bg.setBackgroundResource(R.drawable.welcome);
        } else {
            welcome_layout_bg.setBackgroundResource(R.drawable.welcome);
        }

        //得到当前软件版本号
        Current_version = Config.getVerCode(this);
        LogUtil.d("version: " + Current_version);
        // The runnable runs on the main thread 1500 ms after onCreate, unless onDestroy removes it
        // first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The return skips goMainActivity, so only one screen is ever started.
                if (utilforapp.getisFirst()) {
                    goIntroductoryActivity();
                    return;
                }
                try {
                    goMainActivity();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    private void goIntroductoryActivity() {
        mIntent.setClass(WelcomeActivity.this, IntroductoryActivity.class);
        startActivity(mIntent);
        // 设置切换动画
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
        finish();
    }


    private void goMainActivity() throws KeyStoreException {
        // mIntent starts as a new empty Intent, so the main screen receives no extras from here.
        mIntent.setClass(WelcomeActivity.this, GeilBlueToothLockKey.class);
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
        super.onPause();
    }

    /**
     * 程序启动调用方法
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 收到新Intent时调用方法
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, so leaving within the 1.5 s
        // delay starts no new screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
