/*
 * Bottom popup that asks the user to confirm deleting a key password. The delete button sends an
 * empty message with what 0 to the handler given through setHandler, then closes. Cancel only
 * closes. setHandler has to be called before the user taps delete, because the click sends
 * straight to that handler.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.obmefen.Walnut2.R;

public class GeilClearPassword extends PopupWindow implements View.OnClickListener{

	private Activity activity;
    private View mMenuView;
    
    
    private ViewFlipper viewfipper;
    
    private Handler handler = null;
    
    private Button deletekey = null;
    private Button cancledeletekey = null;
    public GeilClearPassword(Activity context) {
        super(context);   
        activity =  context;       
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.exit_dialog_from_settings, null);
        
        // The inflated layout is the flipper's only child and flipping is never started. The
        // 6,000,000 ms interval is 100 minutes.
        viewfipper = new ViewFlipper(context);
        viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        viewfipper.addView(mMenuView);
        viewfipper.setFlipInterval(6000000);
        this.setContentView(viewfipper);
        // Spans the full width and is as tall as its content.
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        
        init();
        
       
        this.setFocusable(true);
   
        
        // A transparent background drawable, together with focusable, lets outside touches and the
        // back key close the popup.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
    
        this.setBackgroundDrawable(dw);
        this.update();
    }
    
    private void init() {
    	
    	deletekey = (Button) mMenuView.findViewById(R.id.deletekeypassword);
    	cancledeletekey = (Button) mMenuView.findViewById(R.id.cancledelete);
    	
    	deletekey.setOnClickListener(this);
    	cancledeletekey.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		switch(v.getId()){

		case R.id.deletekeypassword:
			// Carries no data; the owner of the handler does the deletion.
			Message.obtain(handler, 0).sendToTarget();
			dismiss();
			break;
		case R.id.cancledelete:
			dismiss();
			break;
		
		}
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
