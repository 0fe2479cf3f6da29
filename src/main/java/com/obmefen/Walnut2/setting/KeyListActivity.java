/*
 * Lets the user pick one of three key kinds and opens GeilKeyManager with a "activity" extra
 * naming the choice. The phone key always opens. The password and smart key options first check
 * the local key's version and show a toast instead when its second character is '1'. The version
 * is read once in initView from the static GeilBlueToothLockKey.localKey, so that object must
 * already be set before this screen is created.
 */
package com.obmefen.Walnut2.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.utils.CommonUtil;

public class KeyListActivity extends BaseActivity implements OnClickListener {

	private LinearLayout at_keylist_phone_key;//手机KEY选项
	private RelativeLayout at_keylist_pwd_key;//密码KEY选项
	private RelativeLayout at_keylist_smart_key;//智能KEY选项
	private ImageButton back;//返回按钮
	private Intent mIntent;//Intent跳转
	private Bundle mBundle;//Bundle传递数据
	
	/**
	 * Extra name that GeilKeyManager receives; the value is the id name of the tapped option.
	 */
	private String key_intent = "activity";//设置跳转参数
	/**
	 * Cached version string; it must be at least two characters long, or the charAt(1) checks
	 * throw.
	 */
	private String ccVer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.at_key_list);
		initView();//初始化view
	}

	/**
	 * Also reads ccVer from GeilBlueToothLockKey.localKey, so a null localKey fails here when the
	 * activity is created.
	 */
	private void initView() {

		mIntent = new Intent();//初始化跳转
		mBundle = new Bundle();//初始化bundle
		back = (ImageButton)findViewById(R.id.at_keylist_back);
		at_keylist_phone_key = (LinearLayout)findViewById(R.id.at_keylist_phone_key);
		at_keylist_pwd_key = (RelativeLayout)findViewById(R.id.at_keylist_pwd_key);
		at_keylist_smart_key  = (RelativeLayout)findViewById(R.id.at_keylist_smart_key);
		back.setOnClickListener(this);
		at_keylist_phone_key.setOnClickListener(this);
		at_keylist_pwd_key.setOnClickListener(this);
		at_keylist_smart_key.setOnClickListener(this);
							
		//获取本地钥匙的版本号
		ccVer = CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey.getCodeVer());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.at_keylist_back://返回按钮
			back();
			break;
		case R.id.at_keylist_phone_key://手机KEY
			// The intent and bundle are reused, and putString overwrites the same key, so each
			// launch carries only the latest choice.
			mIntent.setClass(KeyListActivity.this, GeilKeyManager.class);
			mBundle.putString(key_intent, "at_keylist_phone_key");//设置传递参数
			mIntent.putExtras(mBundle);//设置传递数据内容
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.at_keylist_pwd_key://密码KEY
			// For a version string such as "v1.2.0", index 1 is '1', so the option is refused with
			// a toast.
			if('1' == ccVer.charAt(1)){//v1.x.x的版本不能使用智能KEY和密码
				Toast.makeText(KeyListActivity.this, getResources().getString(R.string.app_ver1), Toast.LENGTH_SHORT).show();
			}
			else{
				mIntent.setClass(KeyListActivity.this, GeilKeyManager.class);
				mBundle.putString(key_intent, "at_keylist_pwd_key");//设置传递参数
				mIntent.putExtras(mBundle);//设置传递数据内容
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			break;
		case R.id.at_keylist_smart_key://智能KEY
			if('1' == ccVer.charAt(1)){//v1.x.x的版本不能使用智能KEY和密码
				Toast.makeText(KeyListActivity.this, getResources().getString(R.string.app_ver1), Toast.LENGTH_SHORT).show();
			}
			else{
				mIntent.setClass(KeyListActivity.this, GeilKeyManager.class);
				mBundle.putString(key_intent, "at_keylist_smart_key");//设置传递参数
				mIntent.putExtras(mBundle);//设置传递数据内容
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			break;
		}
	}
	//按下手机上的返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {//手机按下返回键
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Calls finish before overridePendingTransition, so the animation applies to this screen
	 * closing.
	 */
	private void back(){
		this.finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
