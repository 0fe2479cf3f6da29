package com.obmefen.Walnut2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.obmefen.Walnut2.R;

/**
 * The receiver's way to a shared key: tells how it works and opens KSCloudKeySendSMS, which
 * asks the server for a request code and waits for the key.
 */
public class KSCloudKeyObtain extends Activity implements View.OnClickListener {

	private Intent mIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cloudrequest);
		mIntent = new Intent();
		findViewById(R.id.cloudrequest_back).setOnClickListener(this);
		findViewById(R.id.cloudkeyrequestbutton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cloudrequest_back:
			back();
			break;
		case R.id.cloudkeyrequestbutton:
			mIntent.setClass(this, KSCloudKeySendSMS.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
