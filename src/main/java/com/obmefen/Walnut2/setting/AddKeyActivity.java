/*
 * Menu screen for adding a phone key, key fob, smart key or keypad password. Each of the last
 * three routes the same way: with a stored password and the remember flag set to 1 it opens the
 * target directly; otherwise, while getIsConnected() is 0, it opens GeilManagerPassword with the
 * target named in the "activity" extra, and once connected opens the target directly. Smart key
 * and password are refused with a toast when the second character of the lock's code version is
 * '1'. One Intent and Bundle are reused for every click, so the "activity" extra is simply
 * overwritten each time.
 */
package com.obmefen.Walnut2.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.utils.CommonUtil;

/**
 * 添加key
 */
public class AddKeyActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout add_key;
    private RelativeLayout add_kefob, add_smart_key, add_pwd;
    private ImageButton back;
    private Intent mIntent;
    private Bundle mBundle;
    private SharePreferenceUtil sp;
    /**
     * Computed once in initView; the version checks read its second character, so it needs at
     * least two characters.
     */
    private String ccVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.at_add_key);
        initView();
    }

    private void initView() {
        mIntent = new Intent();
        mBundle = new Bundle();
        sp = new SharePreferenceUtil(this, "btelock_saveUser");
        back = (ImageButton) findViewById(R.id.more_backId);
        add_key = (LinearLayout) findViewById(R.id.add_key);
        add_kefob = (RelativeLayout) findViewById(R.id.add_kefob);
        add_smart_key = (RelativeLayout) findViewById(R.id.add_smart_key);
        add_pwd = (RelativeLayout) findViewById(R.id.add_pwd);
        back.setOnClickListener(this);
        add_key.setOnClickListener(this);
        add_kefob.setOnClickListener(this);
        add_smart_key.setOnClickListener(this);
        add_pwd.setOnClickListener(this);

        // Needs GeilBlueToothLockKey.localKey to be set before this screen opens.
        ccVer = CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey.getCodeVer());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_backId:
                back();
                break;
            case R.id.add_key:
                // Only this entry finishes the menu; the other entries leave it on the back stack.
                mIntent.setClass(this, GeilPairKey.class);
                startActivity(mIntent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                finish();
                break;
            case R.id.add_kefob:
                //判断是否保存了密码
                if (GeilBlueToothLockKey.localKey.getPassWord() != null && GeilBlueToothLockKey.localKey.getIsRemeberPsw() == 1) {
                    mIntent.setClass(this, Geilkeyfob_Main.class);
                    mBundle.putString("activity", "AddKeyActivity");
                    mIntent.putExtras(mBundle);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    break;
                }
                if (GeilBlueToothLockKey.localKey.getIsConnected() == 0) {
                    mIntent.setClass(this, GeilManagerPassword.class);
                    // The extra names the screen GeilManagerPassword should continue to, here the
                    // key fob screen.
                    mBundle.putString("activity", "Geilkeyfob_Main");
                } else {
                    mIntent.setClass(this, Geilkeyfob_Main.class);
                    mBundle.putString("activity", "AddKeyActivity");
                }
                mIntent.putExtras(mBundle);
                startActivity(mIntent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
            case R.id.add_smart_key:
                // The check comes before the password check, so older lock versions are refused
                // even with a remembered password.
                if ('1' == ccVer.charAt(1)) {
                    Toast.makeText(this, getResources().getString(R.string.app_ver1), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Same remembered-password shortcut as the key fob entry, targeting the smart key
                // preparation screen.
                if (GeilBlueToothLockKey.localKey.getPassWord() != null && GeilBlueToothLockKey.localKey.getIsRemeberPsw() == 1) {
                    mIntent.setClass(this, PreparationNFCKeyAtivity.class);
                    mBundle.putString("activity", "AddKeyActivity");
                    mIntent.putExtras(mBundle);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    break;
                }
                // Same connection fallback, with the extra naming the smart key screen as the next
                // step.
                if (GeilBlueToothLockKey.localKey.getIsConnected() == 0) {
                    mIntent.setClass(this, GeilManagerPassword.class);
                    mBundle.putString("activity", "PreparationNFCKeyAtivity");
                } else {
                    mIntent.setClass(this, PreparationNFCKeyAtivity.class);
                    mBundle.putString("activity", "AddKeyActivity");
                }
                mIntent.putExtras(mBundle);
                startActivity(mIntent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
            case R.id.add_pwd:
                // Same version gate as the smart key entry.
                if ('1' == ccVer.charAt(1)) {
                    Toast.makeText(this, getResources().getString(R.string.app_ver1), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (GeilBlueToothLockKey.localKey.getPassWord() != null && GeilBlueToothLockKey.localKey.getIsRemeberPsw() == 1) {
                    mIntent.setClass(this, UpdateKBpwdActivity.class);
                    mBundle.putString("activity", "AddKeyActivity");
                    mIntent.putExtras(mBundle);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    break;
                }
                // Same connection fallback, with the extra naming the keypad password screen as
                // the next step.
                if (GeilBlueToothLockKey.localKey.getIsConnected() == 0) {
                    mIntent.setClass(this, GeilManagerPassword.class);
                    mBundle.putString("activity", "UpdateKBpwdActivity");
                } else {
                    mIntent.setClass(this, UpdateKBpwdActivity.class);
                    mBundle.putString("activity", "AddKeyActivity");
                }
                mIntent.putExtras(mBundle);
                startActivity(mIntent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back() finishes with the reverse animation; the event is then still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        finish();
        overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
    }
}
