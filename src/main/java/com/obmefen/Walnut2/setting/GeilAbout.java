/*
 * About screen that shows the installed app's versionName and routes to other screens. Clicks go
 * back to GeilMore, to GeilFunction, or to IntroductoryActivity with "flag" set to true; every one
 * of these navigations finishes this activity, so returning opens a fresh screen. The back key
 * goes to GeilMore the same way as the back button.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmefen.Walnut2.IntroductoryActivity;
import com.obmefen.Walnut2.R;

/**
 * 关于
 */
public class GeilAbout extends Activity implements View.OnClickListener {
    private ImageButton aboutback = null;
    /**
     * One Intent is reused for every navigation; only its target class changes.
     */
    private Intent intent = null;
    private Bundle bundle = null;
    private RelativeLayout updateversionlayout = null, functionIntroductionlayout = null;
    private TextView subVersions;
    private RelativeLayout weclome_html_layout = null;
    private PackageManager packmanager = null;
    private PackageInfo packinfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        init();
    }

    private void init() {
        intent = new Intent();
        bundle = new Bundle();
        aboutback = (ImageButton) findViewById(R.id.about_drawer_backId);
        updateversionlayout = (RelativeLayout) findViewById(R.id.upgradeLayouts);
        functionIntroductionlayout = (RelativeLayout) findViewById(R.id.introduction);
        weclome_html_layout = (RelativeLayout) findViewById(R.id.impression);
        subVersions = (TextView) findViewById(R.id.about_copyright);
        try {
            packmanager = getPackageManager();
            // Flags 0 request only the basic package info, which includes versionName.
            packinfo = packmanager.getPackageInfo(getPackageName(), 0);
            // If versionName is null the text view keeps its layout text.
            if (packinfo.versionName != null) {
                subVersions.setText(packinfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        aboutback.setOnClickListener(this);
        weclome_html_layout.setOnClickListener(this);
        functionIntroductionlayout.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Explicitly starts GeilMore instead of relying on the back stack, since the entries
            // here finish their screens.
            intent.setClass(GeilAbout.this, GeilMore.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_drawer_backId:
                intent.setClass(GeilAbout.this, GeilMore.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
                finish();
                break;
            case R.id.introduction:
                intent.setClass(GeilAbout.this, GeilFunction.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                finish();
                break;
            case R.id.impression://进入介绍
                intent.setClass(GeilAbout.this, IntroductoryActivity.class);
                // The true flag is the only extra sent; the other navigations carry none.
                bundle.putBoolean("flag", true);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                finish();
                break;
            default:
                break;
        }
    }
}
