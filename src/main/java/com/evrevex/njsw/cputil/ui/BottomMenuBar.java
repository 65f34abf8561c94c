/*
 * Shows a full-screen popup with a dimmed background and a bottom menu of two text items. A tap on
 * either item reports that item's view id to the listener passed in and closes the popup. A finger
 * lifted above the menu block closes the popup without any callback.
 */
package com.evrevex.njsw.cputil.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrevex.njsw.R;

public class BottomMenuBar extends PopupWindow implements View.OnClickListener {
	private BottomMenuClickListener listener;

	@Override
	public void onClick(View v) {
		// The popup closes only when a listener is set, so with a null listener a tap on an item
		// leaves it open.
		if (listener != null) {
			listener.bottomMenuClick(v.getId());
			dismiss();
		}
	}


	public interface BottomMenuClickListener {
		void bottomMenuClick(int id);
	}

	public BottomMenuBar(Context context, BottomMenuClickListener listener) {
		super(context);
		this.listener = listener;
		View parent = LayoutInflater.from(context).inflate(R.layout.activity_book_shelf_bottom_menu, null);
		TextView tvLocal = (TextView)parent.findViewById(R.id.activity_book_shelf_bottom_menu_tv_local);
		TextView tvWifi = (TextView)parent.findViewById(R.id.activity_book_shelf_bottom_menu_tv_wifi);

		tvLocal.setOnClickListener(this);
		tvWifi.setOnClickListener(this);


		setContentView(parent);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.bottom_menu_bar_animation);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		// 点击菜单区域上方时关闭弹出窗体
		parent.setOnTouchListener(new View.OnTouchListener() {
									 @Override
									 public boolean onTouch(View v, MotionEvent event) {
										 // The menu container's top edge, relative to its parent,
										 // is the line between the menu and the dimmed area. For
										 // example, with top=900, a release at y=300 dismisses the
										 // popup.
										 int height = parent.findViewById(R.id.activity_book_shelf_bottom_menu_ll_parent).getTop();
										 int y = (int) event.getY();
										 if (event.getAction() == MotionEvent.ACTION_UP) {
											 if (y < height) {
												 dismiss();
											 }
										 }
										 // Every touch is consumed here, including those that do
										 // not dismiss.
										 return true;
									 }
								 }
		);

	}

}
