/*
 * Lets the user change the share-key password of the key held in the static
 * GeilBlueToothLockKey.localKey. On commit, the old password and two new entries are
 * length-checked, and the old one is compared byte for byte with the stored value. On a match, the
 * new password is stored, the remember flag set and the key saved through LocalKeyDAO. Both the
 * back button and the hardware back key go through back().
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
import android.widget.TextView;
import android.widget.Toast;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.model.LocalKeyDAO;

public class GeilRestPasswordforkeyicloud extends Activity implements
		View.OnClickListener {
	private TextView updatepwd_title = null;
	private Intent mIntent = null;
	private ImageButton back = null;
	private ImageButton commit = null;
	private EditText oldpassword = null;
	private EditText password_newone = null;
	private EditText password_newtwo = null;
	private String oldpassword_value = null;
	private String password_newone_value = null;
	private String password_newtwo_value = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.updatepassword1);
		initView();
	}

	// 初始化
	private void initView() {
		mIntent = new Intent();
		updatepwd_title = (TextView) findViewById(R.id.updatepwd_title);
		back = (ImageButton) findViewById(R.id.updatepwd_back);
		commit = (ImageButton) findViewById(R.id.commit_newpassword);

		oldpassword = (EditText) findViewById(R.id.oldmanagerpassword);
		password_newone = (EditText) findViewById(R.id.newmanagerpassword);
		password_newtwo = (EditText) findViewById(R.id.newmanagerpassword_two);

		back.setOnClickListener(this);
		commit.setOnClickListener(this);

		updatepwd_title.setText(getResources().getString(R.string.GeilRestPasswordforkeyicloud_1));
	}

	// 动作监听器 相应点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.updatepwd_back:
			back();// 返回上一页
			break;

		case R.id.commit_newpassword:
			oldpassword_value = oldpassword.getText().toString();
			password_newone_value = password_newone.getText().toString();
			password_newtwo_value = password_newtwo.getText().toString();

			// Lengths are counted in bytes of the default charset, so a non-ASCII character counts
			// as more than one; six ASCII digits are 6 bytes and fall inside the 6–8 range.
			int len_oldpsd = oldpassword_value.getBytes().length;
			int len_newpsd = password_newone_value.getBytes().length;

			if (oldpassword_value != null && len_oldpsd >= 6
					&& len_oldpsd <= 8) {
				// The new password must also be 6–8 bytes and both entries must be equal; for
				// example "123456" and "123457" are rejected with a single toast.
				if (len_newpsd < 6 || len_newpsd > 8
						|| !password_newone_value
								.equals(password_newtwo_value)) {

					Toast.makeText(this, getResources().getString(R.string.GeilRestPasswordforkeyicloud_4),
							Toast.LENGTH_SHORT).show();

				} else {

					// Arrays.equals compares contents; a null stored password never equals an
					// entry, so it counts as a mismatch.
					if (java.util.Arrays.equals(oldpassword_value.getBytes(), GeilBlueToothLockKey.localKey
							.getShareKeyPsw())) {

						// The new password and the remember flag 1 are set, then the key is saved
						// before leaving.
						GeilBlueToothLockKey.localKey
								.setShareKeyPsw(password_newone_value);
						GeilBlueToothLockKey.localKey
								.setIsRemeberShareKeyPsw(1);
						LocalKeyDAO.save(GeilBlueToothLockKey.localKey);
						Toast.makeText(this, getResources().getString(R.string.GeilRestPasswordforkeyicloud_2),
								0).show();
						back();

					} else {

						Toast.makeText(this,
								getResources().getString(R.string.GeilRestPasswordforkeyicloud_3), Toast.LENGTH_LONG)
								.show();
						// A wrong old password clears all three fields, so the user starts over.
						oldpassword.setText("");
						password_newone.setText("");
						password_newtwo.setText("");
					}

				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.GeilRestPasswordforkeyicloud_5), Toast.LENGTH_SHORT)
						.show();
			}

			break;
		}

	}

	private void back() {
		// Always opens PwdSettingForIcloudkey rather than simply returning, then finishes this
		// screen.
		mIntent.setClass(this, PwdSettingForIcloudkey.class);
		startActivity(mIntent);
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		GeilRestPasswordforkeyicloud.this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();// 监听安卓返回按键
		}
		return super.onKeyDown(keyCode, event);
	}

}
