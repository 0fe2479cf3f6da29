/*
 * A lock screen that asks for the stored password and closes only when the typed text equals
 * util.getMypassword(). The on-screen back button shows a message and the hardware Back key is
 * consumed, so a matching commit is the one way out.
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
import com.obmefen.Walnut2.database.SharePreferenceUtil;

/**
 * 描述：显示输入密码界面
 */
public class ShowInputPasswordfromback extends Activity implements View.OnClickListener{
	private EditText value_EditText;
	private SharePreferenceUtil util = null;
	private Intent intent = null;
	private ImageButton back = null;
	private ImageButton commit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showinputpassword);
		back = (ImageButton) findViewById(R.id.showinputpassword_drawer);
		value_EditText = (EditText) findViewById(R.id.inputpassword_edittext);
		commit = (ImageButton) findViewById(R.id.commit_showinputpassword_layout);
		// The comparison on commit calls util.getMypassword() each time, so nothing about the
		// password is cached in this activity.
		util =new SharePreferenceUtil(this, "btelock_saveUser");
		intent =new Intent();
		back.setOnClickListener(this);
		commit.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showinputpassword_drawer:
			Toast.makeText(this, getResources().getString(R.string.ShowInputPasswordfromback_1), Toast.LENGTH_LONG).show();
			break;
		case R.id.commit_showinputpassword_layout:
			String valueString = value_EditText.getText().toString();
			// Empty or whitespace-only input is rejected before any comparison. The comparison
			// below uses the untrimmed text, so " 1234" does not equal "1234".
			if (valueString==null || "".equals(valueString.trim())) {
				Toast.makeText(this, getResources().getString(R.string.ShowInputPasswordfromback_2), Toast.LENGTH_LONG).show();
			}
			else if (valueString.equals(util.getMypassword())) {
				finish();
			}
			else {
				Toast.makeText(this, getResources().getString(R.string.ShowInputPasswordfromback_3), Toast.LENGTH_LONG).show();
				// After a wrong try the field is cleared, so the next entry starts empty.
				value_EditText.setText("");
			}
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		    case KeyEvent.KEYCODE_BACK:
		    	// Returning true consumes Back, so the screen cannot be left without the password.
		    	// Every other key goes to the default handling.
		    	return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
