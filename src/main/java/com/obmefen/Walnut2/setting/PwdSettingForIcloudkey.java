/*
 * Settings screen for the remembered share-key password. A switch flips the localKey flag
 * IsRemeberShareKeyPsw between 1 and 0, persists it through LocalKeyDAO.save, and shows the reset
 * and clear rows only while the flag is 1. Reset opens GeilRestPasswordforkeyicloud, while clear
 * asks for confirmation and then drops both the flag and the stored password. The back button, the
 * back key and a confirmed clear each start GeilShareorUpdatekey and finish this screen, and one
 * shared Intent is reused for every navigation.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.model.LocalKeyDAO;

//密码设置页面
public class PwdSettingForIcloudkey extends Activity implements View.OnClickListener {

	private ImageButton backButton = null, pwd_setting_imagbtn = null;
	private RelativeLayout restLayout = null, cleaRelativeLayout = null;
	private Intent mIntent = null;
	private EditText pwdEditText = null;
	private String pwdEditText_value;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pwd_settingforkeyicloud);
		initview();
	}

	private void initview() {
		mIntent = new Intent();
		backButton = (ImageButton) findViewById(R.id.pwd_setting_backId);
		pwd_setting_imagbtn = (ImageButton) findViewById(R.id.pwd_setting_imagbtn);
		restLayout = (RelativeLayout) findViewById(R.id.icloudpwd_setting_reset);
		cleaRelativeLayout = (RelativeLayout) findViewById(R.id.icloudpwd_setting_clear);
		backButton.setOnClickListener(this);
		pwd_setting_imagbtn.setOnClickListener(this);
		restLayout.setOnClickListener(this);
		cleaRelativeLayout.setOnClickListener(this);

		// Only the value 1 counts as on; any other value leaves the two rows at whatever
		// visibility the layout gives them.
		if (GeilBlueToothLockKey.localKey.getIsRemeberShareKeyPsw() == 1) {
			pwd_setting_imagbtn.setBackgroundResource(R.drawable.open_btn);
			restLayout.setVisibility(View.VISIBLE);
			cleaRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			pwd_setting_imagbtn.setBackgroundResource(R.drawable.close_btn);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.pwd_setting_backId:
			mIntent.setClass(PwdSettingForIcloudkey.this,
					GeilShareorUpdatekey.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			this.finish();
			break;
		case R.id.pwd_setting_imagbtn:
			// Each toggle saves the key before it updates the views, so the stored flag already
			// matches the switch when the screen changes.
			if (GeilBlueToothLockKey.localKey.getIsRemeberShareKeyPsw() == 1) {
				GeilBlueToothLockKey.localKey.setIsRemeberShareKeyPsw(0);
				LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
				pwd_setting_imagbtn.setBackgroundResource(R.drawable.close_btn);
				restLayout.setVisibility(View.GONE);
				cleaRelativeLayout.setVisibility(View.GONE);
			} else {
				GeilBlueToothLockKey.localKey.setIsRemeberShareKeyPsw(1);
				LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
				pwd_setting_imagbtn.setBackgroundResource(R.drawable.open_btn);
				restLayout.setVisibility(View.VISIBLE);
				cleaRelativeLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.icloudpwd_setting_reset:
			mIntent.setClass(PwdSettingForIcloudkey.this,
					GeilRestPasswordforkeyicloud.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			this.finish();
			break;
		case R.id.icloudpwd_setting_clear:
			// The row is hidden while the flag is off, but this check still guards the dialog so
			// clearing only runs with the flag at 1.
			if (GeilBlueToothLockKey.localKey.getIsRemeberShareKeyPsw() == 1) {
				ClearPwd();
			}
			break;
		default:
			break;
		}
	}

	private void ClearPwd() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// Because it is not cancelable, the dialog closes only through one of its two buttons; the
		// back key and taps outside do nothing.
		alertDialog.setCancelable(false);
		alertDialog
				.setTitle(getResources().getString(R.string.PwdSettingForIcloudkey_1));
		alertDialog.setPositiveButton(
				getResources().getString(R.string.PwdSettingForIcloudkey_2), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is turned off and the password nulled before a single save, so
						// both changes reach storage in one record.
						GeilBlueToothLockKey.localKey
								.setIsRemeberShareKeyPsw(0);
						GeilBlueToothLockKey.localKey.setShareKeyPsw(null);
						LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
						Toast.makeText(
								PwdSettingForIcloudkey.this,
								getResources().getString(
										R.string.PwdSettingForIcloudkey_3),
								Toast.LENGTH_LONG).show();
						mIntent.setClass(PwdSettingForIcloudkey.this,
								GeilShareorUpdatekey.class);
						startActivity(mIntent);
						overridePendingTransition(R.anim.activity_back,
								R.anim.activity_finish);
						PwdSettingForIcloudkey.this.finish();

					}
				});
		alertDialog.setNegativeButton(
				getResources().getString(R.string.PwdSettingForIcloudkey_4), new DialogInterface.OnClickListener() {

					// The negative button only closes the dialog and changes nothing.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back reopens GeilShareorUpdatekey instead of just finishing, and the event still
			// goes to super afterwards.
			mIntent.setClass(PwdSettingForIcloudkey.this,
					GeilShareorUpdatekey.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			this.finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
