/*
 * Bottom popup holding two share icons from shareapp_dialog, both wired to the caller's click
 * listener so the host activity decides what each tap does. It spans the full screen width, sits
 * on a translucent dark background, and closes when a touch is released above the pop_layout
 * panel.
 */
package com.obmefen.Walnut2.setting;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.obmefen.Walnut2.R;

/**
 * 实现一个OnClickListener接口 让其所在Activity实现此OnClickListener接口
 */
public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;
	private ImageView sharetosina;
	private ImageView sharetotencetentweibo;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater link = LayoutInflater.from(context);
		mMenuView = link.inflate(R.layout.shareapp_dialog, null);
		sharetosina = (ImageView) mMenuView.findViewById(R.id.sharetosina);
		sharetotencetentweibo = (ImageView) mMenuView
				.findViewById(R.id.sharetotencentweibo);
		// 设置按钮监听
		sharetosina.setOnClickListener(itemsOnClick);
		sharetotencetentweibo.setOnClickListener(itemsOnClick);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);

		// 点击弹出区域以外时关闭
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Compares the touch with the panel's top edge in mMenuView coordinates; with the
				// panel top at 900, a release at y 400 dismisses and one at y 1000 does not, and
				// returning true consumes every touch on the root view.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}


}
