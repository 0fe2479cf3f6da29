/*
 * A bottom-anchored popup menu of actions for one key entry, which reports the user's choice to a
 * caller-supplied Handler instead of acting itself. Each row click sends a fixed message code and
 * dismisses the popup. The switch button instead opens a confirm dialog; confirming flips the
 * state and sends code 0 with the new state under "keystate". setHandler must be called before any
 * click, since every message targets the handler it stores.
 */
package com.obmefen.Walnut2.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.obmefen.Walnut2.R;

import org.json.JSONObject;

/**
 * 	GeilManagerPasswordWindow类用来对蓝牙钥匙标签标签操作条目进行设置
 */
public class GeilManagerPasswordWindow extends PopupWindow implements View.OnClickListener {

	private Activity activity;
	private View mMenuView;
	/*ViewFlipper用来承载菜单视图*/
	private ViewFlipper viewfipper;
	/*界面标签条目的信息*/
	private RelativeLayout keystat, keyname, deletekey, detailskey;
	private String url = null;
	private JSONObject jsonobj = null;
	private int id;
	/**
	 * Receiver of every menu message; null until setHandler is called.
	 */
	private Handler handler = null;
	private Dialog dialog = null;
	private String age;
	/*开关标识按钮*/
	private ImageButton imagebutton = null;
	/*开关状态，默认为0*/
	private int keystate = 0;
	private LinearLayout popwlayout = null;
	/*通过判断条目内的开关情况从而改变dialog提示框的内容*/
	private String dialog_yes = null;
	private String dialog_no = null;

	/**
	 * Created anew by each dialogShow and sent at most once, from the positive button.
	 */
	private Message msg_state = null;
	private Bundle bundle_state = null;

	/**
	 * init must run after addView, because it finds the rows through the flipper.
	 */
	@SuppressLint("InflateParams")
	public GeilManagerPasswordWindow(Activity context) {
		super(context);

		activity = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMenuView = inflater.inflate(R.layout.selectmanagerpassworditem, null);

	
		viewfipper = new ViewFlipper(context);

		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		viewfipper.addView(mMenuView);
		init();
		// 100000 * 60 milliseconds is 6,000,000 ms, or 100 minutes between flips.
		viewfipper.setFlipInterval(100000 * 60);
        
		this.setContentView(viewfipper);
		
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// A focusable popup takes touches and the back key, which lets it be dismissed.
		this.setFocusable(true);

		this.setAnimationStyle(R.style.AnimBottom);
		// The literal 00000000 is octal zero, a fully transparent colour, so only the inflated
		// layout is visible.
		ColorDrawable dw = new ColorDrawable(00000000);
		this.setBackgroundDrawable(dw);

		this.update();

	}

	private void init() {

		keystat = (RelativeLayout) viewfipper.findViewById(R.id.keystat_layout);
		keyname = (RelativeLayout) viewfipper.findViewById(R.id.keynameset_layout);
		deletekey = (RelativeLayout) viewfipper.findViewById(R.id.deletekey_layout);
		detailskey = (RelativeLayout) viewfipper.findViewById(R.id.detailskey_layout);
		popwlayout = (LinearLayout) viewfipper.findViewById(R.id.popw_layout);
		imagebutton = (ImageButton) viewfipper.findViewById(R.id.keystat_imagebutton);

		detailskey.setOnClickListener(this);
		imagebutton.setOnClickListener(this);
		keyname.setOnClickListener(this);
		deletekey.setOnClickListener(this);
		popwlayout.setOnClickListener(this);

	}

	/**
	 * Codes sent: -1 for the outer layout, 55 for details, 1 for rename and 2 for delete, each
	 * after dismissing. The switch button sends nothing here.
	 */
	@Override
	public void onClick(View v) {
		Message msg = null;
		Bundle bundle = new Bundle();
		switch (v.getId()) {

		case R.id.popw_layout:

			msg = Message.obtain(handler, -1);
			dismiss();
			break;

		case R.id.detailskey_layout:

			msg = Message.obtain(handler, 55);
			dismiss();
			break;


			
		case R.id.keystat_imagebutton:
			
			dialogShow(keystate);

			break;

		case R.id.keynameset_layout:

			msg = Message.obtain(handler, 1);
			dismiss();

			break;

		case R.id.deletekey_layout:

			msg = Message.obtain(handler, 2);
			dismiss();
			break;

		default:

			break;
		}
		// For the switch button msg stays null; its message is sent later by the dialog's positive
		// button.
		if(v.getId() != R.id.keystat_imagebutton){
		msg.setData(bundle);
		msg.sendToTarget();
		}
	}

	/**
	 * keystate chooses the dialog text and is the starting point of the toggle: 0 offers to open,
	 * 1 offers to close.
	 */
	public void setHandler(Handler handler, Dialog dialog, int keystate) {
		this.handler = handler;
		this.dialog = dialog;
		this.keystate = keystate;
	}

	/**
	 * Lets the caller change the switch image to match the current state.
	 */
	public void setBackground(int id) {
		imagebutton.setBackgroundResource(id);
	}

	/**
	 * keystates 0 asks to switch on and 1 asks to switch off. Any other value sets no message and
	 * leaves the button texts from the previous call.
	 */
	private void dialogShow(int keystates) {

		msg_state = Message.obtain(handler, 0);
		bundle_state = new Bundle();
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		if (keystates == 0) {

			dialog.setMessage(activity.getResources().getString(R.string.GeilManagerPasswordWindow_1));
			dialog_yes = activity.getResources().getString(R.string.dialogopen);
			dialog_no = activity.getResources().getString(R.string.dialog_no);
		} else if (keystates == 1) {
			dialog.setMessage(activity.getResources().getString(R.string.GeilManagerPasswordWindow_2));
			dialog_yes = activity.getResources().getString(R.string.dialogclose);
			dialog_no = activity.getResources().getString(R.string.dialog_no);
		}

		dialog.setPositiveButton(dialog_yes,

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Toggles the stored field, so 0 becomes 1 and repeated confirmations alternate.
				// The popup is dismissed before the message is sent.
				if (keystate == 0) {
					keystate = 1;

				} else {

					keystate = 0;

				}

				bundle_state.putInt("keystate", keystate);

				dismiss();

				msg_state.setData(bundle_state);
				msg_state.sendToTarget();

			}

		});

		dialog.setNegativeButton(dialog_no,

		new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog; the state and the popup are unchanged.
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialog.show();
	}

}
