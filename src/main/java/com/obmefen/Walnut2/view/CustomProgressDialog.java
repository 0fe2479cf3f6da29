/*
 * A dialog built by createDialog with a fixed style and layout and centred on screen; each time it
 * starts, onStart runs the progress_round animation on its image, and setMessage fills its text
 * line.
 */
package com.obmefen.Walnut2.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmefen.Walnut2.R;

/**
 * 圆形进度条对话框: 旋转的图标和一行提示
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static CustomProgressDialog createDialog(Context context) {
        CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.customprogressdialog);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
        // Started anew in every onStart, so a dialog dismissed and shown again spins again.
        imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
    }

    /**
     * Returns this so calls can chain after createDialog; if the content has no view with this id,
     * the message is dropped without error.
     */
    public CustomProgressDialog setMessage(String strMessage) {
        TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
        if (tvMsg != null) {
            tvMsg.setText(strMessage);
        }
        return this;
    }
}
