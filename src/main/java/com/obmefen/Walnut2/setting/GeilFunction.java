/*
 * Shows a fixed list of six feature descriptions. init grabs the launching intent and views, data
 * fills the list in display order, and KSFunctionAdapter renders it in a list view without
 * dividers. Each entry carries an image, a numbered heading, a title, a description and a fixed
 * item height. Leaving by the back button or the back key opens GeilAbout with the same intent
 * that started this screen, plays the back animation and finishes.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.adapter.KSFunctionAdapter;
import com.obmefen.Walnut2.bean.KSDrawer;

import java.util.ArrayList;
import java.util.List;

public class GeilFunction extends Activity implements View.OnClickListener{
	
	private ListView functionlistview = null;
	private ImageButton back = null;
	private Intent intent = null;
	private KSFunctionAdapter adapter = null;
	private List<KSDrawer> list = null;
	
	private ImageView imageview = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.function_listview);
    	this.init();
	}
	
	private void init() {
		// Kept so the exit can reuse it for GeilAbout, carrying over any extras it holds.
		this.intent = this.getIntent();
		this.back = (ImageButton) this.findViewById(R.id.function_back);
		this.imageview = (ImageView) this.findViewById(R.id.function_opendoorrecord_imageview);
		
		this.functionlistview = (ListView) this.findViewById(R.id.function_listview);
		this.functionlistview.setDivider(null);
		
		this.back.setOnClickListener(this);
		
		this.list = new ArrayList<KSDrawer>();
		// data fills the list before the adapter and list view receive it, so no change notice is
		// needed.
		this.data();
		this.adapter = new KSFunctionAdapter(this, list);
		this.functionlistview.setAdapter(adapter);
	}
	
	/**
	 * Builds six entries. List order is the on-screen order, so moving a block moves its row;
	 * setter order inside a block does not matter. Item heights are fixed per entry as 366, 478,
	 * 332, 383, 366 and 352 and are passed to the adapter unchanged.
	 */
	private void data() {
		KSDrawer drawer = new KSDrawer();
		drawer.setImageid(R.drawable.function1);

		drawer.setTitleid(getResources().getString(R.string.function_twodempairkey_title_num));
		drawer.setTitle(getResources().getString(R.string.function_twodempairkey_title));
		drawer.setValue(getResources().getString(R.string.function_twodempairkey_value));
		drawer.setItemheight(366);
		this.list.add(drawer);
		
		KSDrawer drawerone = new KSDrawer();
		drawerone.setImageid(R.drawable.function2);
		drawerone.setItemheight(478);
		drawerone.setTitleid(getResources().getString(R.string.function_doorbutton_title_num));
		drawerone.setTitle(getResources().getString(R.string.function_doorbutton_title));
		drawerone.setValue(getResources().getString(R.string.function_doorbutton_value));
		this.list.add(drawerone);
		
		KSDrawer drawertwo = new KSDrawer();
		drawertwo.setImageid(R.drawable.function3);
		drawertwo.setItemheight(332);
		drawertwo.setTitle(getResources().getString(R.string.function_cloudshare_title));
		drawertwo.setTitleid(getResources().getString(R.string.function_cloudshare_title_num));
		drawertwo.setValue(getResources().getString(R.string.function_cloudshare_value));
		this.list.add(drawertwo);
		
		KSDrawer drawerthree = new KSDrawer();
		drawerthree.setImageid(R.drawable.function4);
		drawerthree.setItemheight(383);
		drawerthree.setTitle(getResources().getString(R.string.function_keymanage_title));
		drawerthree.setValue(getResources().getString(R.string.function_keymanage_value));
		drawerthree.setTitleid(getResources().getString(R.string.function_keymanage_title_num));
		this.list.add(drawerthree);
		
		KSDrawer drawerfour = new KSDrawer();
		drawerfour.setImageid(R.drawable.function5);
		drawerfour.setItemheight(366);
		drawerfour.setTitle(getResources().getString(R.string.function_keyfob_title));
		drawerfour.setTitleid(getResources().getString(R.string.function_keyfob_title_num));
		drawerfour.setValue(getResources().getString(R.string.function_keyfob_value));
		this.list.add(drawerfour);
		
		KSDrawer drawerfive = new KSDrawer();
		drawerfive.setImageid(R.drawable.function6);
		drawerfive.setTitle(getResources().getString(R.string.function_opendoorrecord_title));
		drawerfive.setItemheight(352);
		drawerfive.setTitleid(getResources().getString(R.string.function_opendoorrecord_title_num));
		drawerfive.setValue(getResources().getString(R.string.function_opendoorrecord_value));
		this.list.add(drawerfive);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.function_back:
			// Retargets the launching intent to GeilAbout instead of just returning, then finishes
			// so this screen leaves the stack.
			this.intent.setClass(this, GeilAbout.class);
			this.startActivity(this.intent);
			this.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			GeilFunction.this.finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does the same as the back button: it opens GeilAbout with the reused
		// intent, plays the back animation and finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.intent.setClass(this, GeilAbout.class);
			this.startActivity(this.intent);
			this.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			GeilFunction.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
