/*
 * Settings menu screen in which each row either opens another settings screen and closes this one,
 * or, for the clear-password row, shows a popup wired to mHandler. Message 0 on that handler wipes
 * the remembered manager password from the shared local key and saves the key. The clear row is
 * greyed out and made unclickable whenever no password is remembered, both at start and right
 * after clearing.
 */
package com.obmefen.Walnut2.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.model.LocalKeyDAO;

public class GeilMore extends BaseActivity implements View.OnClickListener{
	private ImageButton back=null;
	private ImageButton voice_switch_imgbtn=null;
	private RelativeLayout clearpassword_layout=null;
	private RelativeLayout update_manangepassword=null;
	private RelativeLayout User_feedback = null;
	private RelativeLayout setting_about = null;
	private RelativeLayout help_layout = null;
	private Intent mIntent=null;
	private GeilClearPassword clearpassword=null;
	private GeilDatabaseOperate mOperate = null;
	private SharePreferenceUtil util =null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		initView();
	}
	private void initView(){
		// One intent is reused for every navigation; only its target class changes.
		mIntent=new Intent();
		util=new SharePreferenceUtil(this, "btelock_saveUser");
		back=(ImageButton) findViewById(R.id.more_backId);
		clearpassword_layout = (RelativeLayout)findViewById(R.id.setting_clear_password_layout);
		update_manangepassword=(RelativeLayout)findViewById(R.id.update_manangepassword_layout);
		User_feedback = (RelativeLayout)findViewById(R.id.User_feedback_layout);
		setting_about = (RelativeLayout)findViewById(R.id.setting_about_layout);
		help_layout = (RelativeLayout)findViewById(R.id.feedback);
		
		back.setOnClickListener(this);
		clearpassword_layout.setOnClickListener(this);
		update_manangepassword.setOnClickListener(this);
		User_feedback.setOnClickListener(this);
		setting_about.setOnClickListener(this);
		help_layout.setOnClickListener(this);
		
		mOperate = new GeilDatabaseOperate(this);
		clearpassword = new GeilClearPassword(this);
		
		//根据是否记住密码来设置条目的显示
		if(GeilBlueToothLockKey.localKey != null)
		{
			if(GeilBlueToothLockKey.localKey.getIsRemeberPsw() != 1)
			{
				clearpassword_layout.setClickable(false);
				clearpassword_layout.setBackgroundResource(R.drawable.helptitlebg);
			}
		}
		else
		{
			clearpassword_layout.setClickable(false);
			clearpassword_layout.setBackgroundResource(R.drawable.helptitlebg);
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_backId:
			back();
			break;
		case R.id.update_manangepassword_layout://更改管理员密码
			// Each navigation row finishes this screen after starting the next, so this screen is
			// not left on the back stack.
			mIntent.setClass(this,GeilUpdatePassword.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			finish();
			break;
		case R.id.setting_clear_password_layout:
			//将上次记录管理员密码清除
			clearpassword.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			// mHandler reacts only to message 0, which clears the remembered password.
			clearpassword.setHandler(mHandler);
			break;
		case R.id.setting_about_layout:
			mIntent.setClass(this, GeilAbout.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			finish();
			break;
		case R.id.feedback:
			mIntent.setClass(this, GeilUserHelp.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			finish();
			break;
		default:
			break;
		}		
	}
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// Reverses what GeilManagerPassword sets on success (password and connected flag)
				// and saves the key so the change persists.
				case 0:
				
					if(GeilBlueToothLockKey.localKey !=null)
					{
						if(GeilBlueToothLockKey.localKey.getIsRemeberPsw() == 1)
						{
							GeilBlueToothLockKey.localKey.setIsRemeberPsw(0);
							GeilBlueToothLockKey.localKey.setPassWord(null);
							GeilBlueToothLockKey.localKey.setIsConnected(0);
							LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
							// The row is disabled at once, with the same look initView gives it.
							clearpassword_layout.setClickable(false);
							clearpassword_layout.setBackgroundResource(R.drawable.helptitlebg);										
							Toast.makeText(GeilMore.this, 
									getResources().getString(R.string.GeilMore_1), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(GeilMore.this, 
									getResources().getString(R.string.notRememberpassword_noti), Toast.LENGTH_SHORT).show();
						}
						
					}
					else
					{
						Toast.makeText(GeilMore.this, 
								getResources().getString(R.string.notRememberpassword_noti), Toast.LENGTH_SHORT).show();
					}
				break;
			}
		}
				
	};
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		// The back key closes through back() for the closing animation, and then the default
		// handling still runs.
		if(keyCode==KeyEvent.KEYCODE_BACK){			
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void back() {
		finish();
		overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
	}
}
