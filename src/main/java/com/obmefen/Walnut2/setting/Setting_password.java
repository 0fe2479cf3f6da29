/*
 * Screen for setting a new share-key password. Both entries must be non-blank, equal and 6 to 8
 * characters long before the value is stored on localKey. On success the remember flag is set to 1
 * and the key is saved through LocalKeyDAO. The back button, the back key and a successful commit
 * each start GeilShareorUpdatekey and finish this screen, while a failed commit stays here and
 * shows a toast.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.model.LocalKeyDAO;

//密码设置页面
public class Setting_password extends Activity implements View.OnClickListener {
	private EditText value1;
	private EditText value2;
	private Intent intent=null;
	private ImageButton updatepwd_back_setting,commit_password_layout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_password);
		initView();
	}

	private void initView() {
		intent=new Intent();
		updatepwd_back_setting=(ImageButton) findViewById(R.id.updatepwd_back_setting);
		value1 = (EditText) findViewById(R.id.newmanagerpassword_setting);
		value2 = (EditText) findViewById(R.id.newmanagerpassword_two_setting);
		commit_password_layout=(ImageButton) findViewById(R.id.commit_password_layout);
		updatepwd_back_setting.setOnClickListener(this);
		commit_password_layout.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updatepwd_back_setting:
			intent.setClass(Setting_password.this, GeilShareorUpdatekey.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			this.finish();
			break;
		case R.id.commit_password_layout:
			String  pw_value1 = value1.getText().toString();
			String  pw_value2 = value2.getText().toString();
			// Blankness is tested on the trimmed text, but equality and length use the raw text,
			// so spaces around the password count toward its length and are saved with it.
			if (pw_value1 == null || pw_value2 == null || pw_value1.trim().equals("") || pw_value2.trim().equals("")) {
				Toast.makeText(Setting_password.this, getResources().getString(R.string.Setting_password_1),Toast.LENGTH_LONG).show();
			} else if (!pw_value1.equals(pw_value2)) {
				Toast.makeText(Setting_password.this, getResources().getString(R.string.Setting_password_2),Toast.LENGTH_LONG).show();
			} else {
				// The bounds are inclusive, so 6 and 8 characters pass: 123456 is accepted, while
				// 12345 and 123456789 are rejected.
				if (pw_value1.length() < 6 || pw_value1.length() > 8) {
					Toast.makeText(Setting_password.this, getResources().getString(R.string.Setting_password_3),Toast.LENGTH_LONG).show();
				} else {

					// The password is stored and the flag set before the single save, so both
					// reach storage together.
					GeilBlueToothLockKey.localKey.setShareKeyPsw(pw_value1);
					GeilBlueToothLockKey.localKey.setIsRemeberShareKeyPsw(1);
					LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
					intent.setClass(Setting_password.this, GeilShareorUpdatekey.class);
					startActivity(intent);
					Toast.makeText(Setting_password.this, getResources().getString(R.string.Setting_password_4), Toast.LENGTH_LONG).show();
					// overridePendingTransition has to follow startActivity or finish to take
					// effect, which is why it comes after them.
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
					this.finish();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key mirrors the back button, and the event still reaches super.onKeyDown.
			intent.setClass(Setting_password.this, GeilShareorUpdatekey.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			this.finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
