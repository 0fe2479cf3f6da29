/*
 * Password gate in front of GeilShareorUpdatekey. The entered text is compared with the share-key
 * password stored on localKey, and only an exact match opens the next screen and finishes this
 * one. A blank entry shows a prompt, while a wrong one shows a message and empties the field. Back
 * and the back key just finish without opening anything.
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

//输入密码页面
public class ShowInputPassword extends Activity implements View.OnClickListener{
	private EditText value_EditText;
	private Intent intent=null;
	private ImageButton back=null,commit=null;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showinputpassword);
		back=(ImageButton) findViewById(R.id.showinputpassword_drawer);
		value_EditText=(EditText) findViewById(R.id.inputpassword_edittext);
		commit=(ImageButton) findViewById(R.id.commit_showinputpassword_layout);
		intent=new Intent();
		back.setOnClickListener(this);
		commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showinputpassword_drawer:
			back();
			break;
		case R.id.commit_showinputpassword_layout:
			// Blankness is checked after trimming, but the comparison uses the untrimmed text, so
			// leading or trailing spaces make an otherwise correct password fail; getBytes
			// converts the text with the platform default charset.
			String valueString = value_EditText.getText().toString();
			if (valueString == null || "".equals(valueString.trim())) {
				Toast.makeText(ShowInputPassword.this, getResources().getString(R.string.ShowInputPassword_1), Toast.LENGTH_LONG).show();
			} else {
				// This is an exact match with the stored password's bytes. If no password is stored,
				// equals returns false and every input is rejected.
				if (java.util.Arrays.equals(valueString.getBytes(), GeilBlueToothLockKey.localKey.getShareKeyPsw())) {
					intent.setClass(ShowInputPassword.this,GeilShareorUpdatekey.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_in,R.anim.push_out);
					ShowInputPassword.this.finish();
				} else {
					Toast.makeText(this, getResources().getString(R.string.ShowInputPassword_2),Toast.LENGTH_LONG).show();
					// Clearing the field after a miss means the whole password has to be typed
					// again.
					value_EditText.setText("");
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
			back();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Unlike the other password screens, back only finishes and starts no activity, returning to
	 * whichever screen lies below in the task.
	 */
	private void back(){
		this.finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

}
