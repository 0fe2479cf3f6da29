/*
 * Shows a static help layout; its back button and the hardware Back key both finish the activity,
 * with no enter animation and finish_down_over as the exit animation.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.obmefen.Walnut2.R;

/**
 * Help page: how to share this key with another phone.
 */
public class GeilShareICloudToOther extends Activity {
	
	private ImageButton back = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.keyshare_icloud);// 获取布局
		back = (ImageButton) findViewById(R.id.keyshare_icloud_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeilShareICloudToOther.this.finish();
				// 0 leaves the screen underneath without an animation; only this screen animates
				// out.
				GeilShareICloudToOther.this.overridePendingTransition(0, R.anim.finish_down_over);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is acted on here; every key, Back included, is still passed on to super
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(0, R.anim.finish_down_over);
		}
		return super.onKeyDown(keyCode, event);
	}
}
