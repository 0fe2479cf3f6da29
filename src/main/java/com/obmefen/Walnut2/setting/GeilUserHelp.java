/*
 * Shows a fixed help screen of questions and answers in an expandable list, with a back button
 * that returns to GeilMore. onCreate sets up the window and layout, init finds the views and wires
 * the listeners, and packData builds every help entry from string resources and hands them to a
 * KSUserHelpAdapter. The data is a list of groups where each group is a one-element list holding
 * one KSUserHelpBean. Section titles set only text, and questions set both text and a child
 * string. The on-screen back button and the hardware back key both start GeilMore and finish this
 * activity with the same animation.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.adapter.KSUserHelpAdapter;
import com.obmefen.Walnut2.bean.KSUserHelpBean;

import java.util.ArrayList;
import java.util.List;

public class GeilUserHelp extends Activity implements OnClickListener{
	private ImageButton back = null;
	private ExpandableListView expandlistview = null;
	private ExpandableListView twoden_use_group = null;
	private ExpandableListView door_use_group = null;
	private ExpandableListView cloudkey_use_group = null;
	private KSUserHelpAdapter adapter = null;
	/**
	 * Created once in init and reused by both exit paths, which only change its target class
	 * before starting it.
	 */
	private Intent intent = null;
	/**
	 * Outer list of groups filled by packData; every inner list holds exactly one bean, so a
	 * group's position in this list equals the order of its lists.add call.
	 */
	private List<List<KSUserHelpBean>> lists = null;
	private ScrollView scroll = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userhelp);
		init();
	}

	private void init() {
		back = (ImageButton)findViewById(R.id.usehelp_back);
		expandlistview = (ExpandableListView)findViewById(R.id.expandablelistview);
		scroll = (ScrollView)findViewById(R.id.usehelp_scrollview);
		// An empty listener still marks the scroll view as clickable, because setOnClickListener
		// does that, but a tap on it runs no code.
		scroll.setOnClickListener(new OnClickListener()
		{
		 @Override
		 public void onClick(View v) {}
		});
		intent = new Intent();
		back.setOnClickListener(this);
		// Has to exist before packData runs, since packData only appends to it and would fail on
		// null.
		lists = new ArrayList<List<KSUserHelpBean>>();
		packData();
	}

	/**
	 * Builds the groups in display order and attaches the adapter last, so the adapter receives
	 * the complete list. Entries are grouped under four section titles, and a title entry has no
	 * child string. Counting from zero, the titles sit at indices 0, 16, 18 and 21. The first
	 * section has 15 questions (indices 1 to 15), the second has 1 (index 17), the third has 2
	 * (indices 19 and 20), and the last has 10 (indices 22 to 31).
	 */
	private void packData() {
		//隐藏指示器
		expandlistview.setGroupIndicator(null);
		//常见问题
		KSUserHelpBean geil_commonproblem0 = new KSUserHelpBean();
		// Section title entry: only setText is called, so its child string stays at whatever
		// KSUserHelpBean defaults to.
		List<KSUserHelpBean> list_commonproblem0 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem0.setText(getResources().getString(R.string.commonproblem_group));
		list_commonproblem0.add(geil_commonproblem0);
		lists.add(list_commonproblem0);
		
		KSUserHelpBean geil_commonproblem = new KSUserHelpBean();
		// Question entry: setText holds the question and setChildstr holds its answer, each read
		// from a string resource. The same three steps repeat for every question below.
		List<KSUserHelpBean> list_commonproblem = new ArrayList<KSUserHelpBean>();
		geil_commonproblem.setText(getResources().getString(R.string.losephone));
		geil_commonproblem.setChildstr(getResources().getString(R.string.losephone_answer));
		list_commonproblem.add(geil_commonproblem);
		lists.add(list_commonproblem);
		
		KSUserHelpBean geil_commonproblem1 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem1 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem1.setText(getResources().getString(R.string.deletekey_error));
		geil_commonproblem1.setChildstr(getResources().getString(R.string.deletekey_error_answer));
		list_commonproblem1.add(geil_commonproblem1);
		lists.add(list_commonproblem1);
		
		KSUserHelpBean geil_commonproblem2 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem2 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem2.setText(getResources().getString(R.string.forgetpassword));
		geil_commonproblem2.setChildstr(getResources().getString(R.string.forgetpassword_answer));
		list_commonproblem2.add(geil_commonproblem2);
		lists.add(list_commonproblem2);
		
		KSUserHelpBean geil_commonproblem3 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem3 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem3.setText(getResources().getString(R.string.twodem_cloud_key));
		geil_commonproblem3.setChildstr(getResources().getString(R.string.twodem_cloud_key_answer));
		list_commonproblem3.add(geil_commonproblem3);
		lists.add(list_commonproblem3);
		
		KSUserHelpBean geil_commonproblem4 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem4 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem4.setText(getResources().getString(R.string.howlook_battery));
		geil_commonproblem4.setChildstr(getResources().getString(R.string.howlook_battery_answer));
		list_commonproblem4.add(geil_commonproblem4);
		lists.add(list_commonproblem4);
		
		KSUserHelpBean geil_commonproblem5 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem5 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem5.setText(getResources().getString(R.string.capadity_key_noopendoor));
		geil_commonproblem5.setChildstr(getResources().getString(R.string.capadity_key_noopendoor_answer));
		list_commonproblem5.add(geil_commonproblem5);
		lists.add(list_commonproblem5);
		
		KSUserHelpBean geil_commonproblem6 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem6 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem6.setText(getResources().getString(R.string.phone_noconnectdoor));
		geil_commonproblem6.setChildstr(getResources().getString(R.string.phone_noconnectdoor_answer));
		list_commonproblem6.add(geil_commonproblem6);
		lists.add(list_commonproblem6);
		
		KSUserHelpBean geil_commonproblem7 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem7 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem7.setText(getResources().getString(R.string.first_connection_slow));
		geil_commonproblem7.setChildstr(getResources().getString(R.string.first_connection_slow_answer));
		list_commonproblem7.add(geil_commonproblem7);
		lists.add(list_commonproblem7);
		
		KSUserHelpBean geil_commonproblem8 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem8 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem8.setText(getResources().getString(R.string.twodem_lose));
		geil_commonproblem8.setChildstr(getResources().getString(R.string.twodem_lose_answer));
		list_commonproblem8.add(geil_commonproblem8);
		lists.add(list_commonproblem8);
		
		
		KSUserHelpBean geil_commonproblem9 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem9 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem9.setText(getResources().getString(R.string.twodem_leak));
		geil_commonproblem9.setChildstr(getResources().getString(R.string.twodem_leak_answer));
		list_commonproblem9.add(geil_commonproblem9);
		lists.add(list_commonproblem9);
		
		KSUserHelpBean geil_commonproblem10 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem10 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem10.setText(getResources().getString(R.string.lose_keyfob));
		geil_commonproblem10.setChildstr(getResources().getString(R.string.lose_keyfob_answer));
		list_commonproblem10.add(geil_commonproblem10);
		lists.add(list_commonproblem10);
		
		KSUserHelpBean geil_commonproblem11 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem11 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem11.setText(getResources().getString(R.string.difference_two));
		geil_commonproblem11.setChildstr(getResources().getString(R.string.difference_two_answer));
		list_commonproblem11.add(geil_commonproblem11);
		lists.add(list_commonproblem11);
		
		KSUserHelpBean geil_commonproblem12 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem12 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem12.setText(getResources().getString(R.string.pairkey_safety));
		geil_commonproblem12.setChildstr(getResources().getString(R.string.pairkey_safety_answer));
		list_commonproblem12.add(geil_commonproblem12);
		lists.add(list_commonproblem12);
		
		KSUserHelpBean geil_commonproblem13 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem13 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem13.setText(getResources().getString(R.string.can_forbidpairkey));
		geil_commonproblem13.setChildstr(getResources().getString(R.string.can_forbidpairkey_answer));
		list_commonproblem13.add(geil_commonproblem13);
		lists.add(list_commonproblem13);
		
		KSUserHelpBean geil_commonproblem14 = new KSUserHelpBean();
		List<KSUserHelpBean> list_commonproblem14 = new ArrayList<KSUserHelpBean>();
		geil_commonproblem14.setText(getResources().getString(R.string.can_forbidusekey));
		geil_commonproblem14.setChildstr(getResources().getString(R.string.can_forbidusekey_answer));
		list_commonproblem14.add(geil_commonproblem14);
		lists.add(list_commonproblem14);
		//常见问题
		
		//二维码钥匙使用说明
		KSUserHelpBean geil_usetwodem1 = new KSUserHelpBean();
		// Second section title; it lands at index 16 because the first section filled indices 0 to
		// 15.
		List<KSUserHelpBean> list_usetwodem1 = new ArrayList<KSUserHelpBean>();
		geil_usetwodem1.setText(getResources().getString(R.string.usetwodem_group));
		list_usetwodem1.add(geil_usetwodem1);
		lists.add(list_usetwodem1);
		
		KSUserHelpBean geil_usetwodem = new KSUserHelpBean();
		List<KSUserHelpBean> list_usetwodem = new ArrayList<KSUserHelpBean>();
		geil_usetwodem.setText(getResources().getString(R.string.whatistwodemkey));
		geil_usetwodem.setChildstr(getResources().getString(R.string.whatistwodemkey_answer));
		list_usetwodem.add(geil_usetwodem);
		lists.add(list_usetwodem);
		//二维码钥匙使用说明
		
		//传输能力钥匙使用说明
		KSUserHelpBean geil_capadityuse2 = new KSUserHelpBean();
		// Third section title at index 18, after the title and single question of the previous
		// section.
		List<KSUserHelpBean> list_capadityuse2 = new ArrayList<KSUserHelpBean>();
		geil_capadityuse2.setText(getResources().getString(R.string.use_capacity_door_group));
		list_capadityuse2.add(geil_capadityuse2);
		lists.add(list_capadityuse2);
		
		KSUserHelpBean geil_capadityuse = new KSUserHelpBean();
		List<KSUserHelpBean> list_capadityuse = new ArrayList<KSUserHelpBean>();
		geil_capadityuse.setText(getResources().getString(R.string.capadityiswhat));
		geil_capadityuse.setChildstr(getResources().getString(R.string.capadityiswhat_answer));
		list_capadityuse.add(geil_capadityuse);
		lists.add(list_capadityuse);
		
		KSUserHelpBean geil_capadityuse1 = new KSUserHelpBean();
		List<KSUserHelpBean> list_capadityuse1 = new ArrayList<KSUserHelpBean>();
		geil_capadityuse1.setText(getResources().getString(R.string.howstartcapadity));
		geil_capadityuse1.setChildstr(getResources().getString(R.string.howstartcapadity_answer));
		list_capadityuse1.add(geil_capadityuse1);
		lists.add(list_capadityuse1);
		//传输能力钥匙使用说明
		
		//云钥匙使用说明.
		KSUserHelpBean geil_cloudkeyuse_title = new KSUserHelpBean();
		// Last section title at index 21; the questions after it take indices 22 to 31.
		List<KSUserHelpBean> list_cloudkeyuse_title = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse_title.setText(getResources().getString(R.string.use_cloud_key_group));
		list_cloudkeyuse_title.add(geil_cloudkeyuse_title);
		lists.add(list_cloudkeyuse_title);
		
		KSUserHelpBean geil_cloudkeyuse1 = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse1 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse1.setText(getResources().getString(R.string.cloud_keywhat));
		geil_cloudkeyuse1.setChildstr(getResources().getString(R.string.cloud_keywhat_answer));
		list_cloudkeyuse1.add(geil_cloudkeyuse1);
		lists.add(list_cloudkeyuse1);
		
		KSUserHelpBean geil_cloudkeyuse = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse.setText(getResources().getString(R.string.cloud_past_due));
		geil_cloudkeyuse.setChildstr(getResources().getString(R.string.cloud_past_due_answer));
		list_cloudkeyuse.add(geil_cloudkeyuse);
		lists.add(list_cloudkeyuse);
		
		
		KSUserHelpBean geil_cloudkeyuse2 = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse2 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse2.setText(getResources().getString(R.string.cloudsharkey_connection));
		geil_cloudkeyuse2.setChildstr(getResources().getString(R.string.cloudsharkey_connection_answer));
		list_cloudkeyuse2.add(geil_cloudkeyuse2);
		lists.add(list_cloudkeyuse2);
		
		KSUserHelpBean geil_cloudkeyuse3 = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse3 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse3.setText(getResources().getString(R.string.updatecloudkey));
		geil_cloudkeyuse3.setChildstr(getResources().getString(R.string.updatecloudkey_answer));
		list_cloudkeyuse3.add(geil_cloudkeyuse3);
		lists.add(list_cloudkeyuse3);
		
		KSUserHelpBean geil_cloudkeyuse4 = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse4 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse4.setText(getResources().getString(R.string.usecloudkey_num));
		geil_cloudkeyuse4.setChildstr(getResources().getString(R.string.usecloudkey_num_answer));
		list_cloudkeyuse4.add(geil_cloudkeyuse4);
		lists.add(list_cloudkeyuse4);
		
		KSUserHelpBean geil_cloudkeyuse5 = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse5 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse5.setText(getResources().getString(R.string.shareerror));
		geil_cloudkeyuse5.setChildstr(getResources().getString(R.string.shareerror_answer));
		list_cloudkeyuse5.add(geil_cloudkeyuse5);
		lists.add(list_cloudkeyuse5);
		
		KSUserHelpBean geil_cloudkeyuse7 = new KSUserHelpBean();
		// Added before the entry named with 6, so positions follow the order of the add calls, not
		// the digits in the variable names.
		List<KSUserHelpBean> list_cloudkeyuse7 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse7.setText(getResources().getString(R.string.sharemorepeople));
		geil_cloudkeyuse7.setChildstr(getResources().getString(R.string.sharemorepeople_answer));
		list_cloudkeyuse7.add(geil_cloudkeyuse7);
		lists.add(list_cloudkeyuse7);
		
		
		KSUserHelpBean geil_cloudkeyuse6 = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse6 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse6.setText(getResources().getString(R.string.sharekey_lock));
		geil_cloudkeyuse6.setChildstr(getResources().getString(R.string.sharekey_lock_answer));
		list_cloudkeyuse6.add(geil_cloudkeyuse6);
		lists.add(list_cloudkeyuse6);
		

		KSUserHelpBean geil_cloudkeyuse8 = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse8 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse8.setText(getResources().getString(R.string.forget_cloudkey));
		geil_cloudkeyuse8.setChildstr(getResources().getString(R.string.forget_cloudkey_answer));
		list_cloudkeyuse8.add(geil_cloudkeyuse8);
		lists.add(list_cloudkeyuse8);
		
		
		KSUserHelpBean geil_cloudkeyuse9 = new KSUserHelpBean();
		List<KSUserHelpBean> list_cloudkeyuse9 = new ArrayList<KSUserHelpBean>();
		geil_cloudkeyuse9.setText(getResources().getString(R.string.paircloudkey));
		geil_cloudkeyuse9.setChildstr(getResources().getString(R.string.paircloudkey_answer));
		list_cloudkeyuse9.add(geil_cloudkeyuse9);
		lists.add(list_cloudkeyuse9);
		//云钥匙使用说明.
		adapter = new KSUserHelpAdapter(this, lists);
		expandlistview.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back button: opens GeilMore, then sets the slide animation, which must come right after
		// startActivity to apply, and finally closes this screen.
		case R.id.usehelp_back:
			intent.setClass(this, GeilMore.class);
			startActivity(intent);
			//设置切换动画
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			finish();
			break;

		default:
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same route as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			intent.setClass(this, GeilMore.class);
			startActivity(intent);
			//设置切换动画
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			finish();
		}
		// Runs for every key, including back after the manual navigation above.
		return super.onKeyDown(keyCode, event);
	}
}
