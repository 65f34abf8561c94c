/*
 * Floating text bubble that shows a note's content near a point on screen. move sets the text and
 * anchor, then shows the popup with its top-left from getX and getY. A global-layout listener
 * reads the measured size and updates the position, since the size is unknown until the content is
 * laid out. dismiss drops the popup, and the next move builds a new one through init.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.SplashActivity;

public class SelectionNotesContent {
	android.widget.PopupWindow textSelectPopup;
	LayoutInflater inflater;
	/**
	 * Measured size of the content; both are 0 until the first layout pass.
	 */
	int textSelectPopupHeight = 0;
	int textSelectPopupWidth = 0;
	TextView text;
	int x = 0;
	int y = 0;
	/**
	 * Height of the anchored word; half of it is the gap kept above y.
	 */
	int wordHeight;

	Activity activity;

	public SelectionNotesContent(Activity activity) {
		super();
		this.activity = activity;
		init();
	}

	public void init() {
		// 获取LayoutInflater实例
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 调用inflate方法加载布局
		View view = inflater.inflate(R.layout.selection_notes_content, null);
		textSelectPopup = new android.widget.PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		text = (TextView) view.findViewById(R.id.selection_notes_content_text);
		final ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Runs after each layout, once the real size is known, and repositions using the
				// latest anchor.
				textSelectPopupHeight = view.getHeight();
				textSelectPopupWidth = view.getWidth();
				setLocation(x, y, textSelectPopupWidth, textSelectPopupHeight);
			}
		});
	}

	public void move(int x, int y, String content, int wordHeight) {
		if (textSelectPopup == null) {
			init();
		}
		text.setText(content);
		this.x = x;
		this.y = y;
		this.wordHeight = wordHeight;

		// Sizes of 10 or less count as not yet measured and are left for the layout listener to
		// correct.
		if (textSelectPopupWidth > 10 && textSelectPopupHeight > 10) {
			textSelectPopupWidth = textSelectPopup.getContentView().getWidth();
			textSelectPopupHeight = textSelectPopup.getContentView().getHeight();
		}
		textSelectPopup.showAtLocation(textSelectPopup.getContentView(), Gravity.TOP | Gravity.LEFT, getX(x, textSelectPopupWidth), getY(y, textSelectPopupHeight));
	}

	/**
	 * Centres the bubble on x while keeping it 20 px inside the screen: with SCREEN_WIDTH 1080 and
	 * width 200, x 1000 gives 860, x 50 gives 20, and x 500 gives 400.
	 */
	private int getX(int x, int width) {
		int maxValue = (SplashActivity.SCREEN_WIDTH - 20);
		int minValue = 20;
		int showx = 0;
		if ((width / 2 + x) > maxValue) {
			showx = maxValue - width;
		} else if ((x - width / 2) < minValue) {
			showx = minValue;
		} else {
			showx = x - width / 2;
		}
		return showx;
	}

	/**
	 * Places the bubble above the word when more than 10 px of room remain, else 10 px below y:
	 * with height 100 and wordHeight 40, y 300 gives 180, while y 100 gives 110.
	 */
	private int getY(int y, int height) {
		int showy = 0;
		if (y - textSelectPopupHeight - wordHeight / 2 > 10) {
			showy = y - wordHeight / 2 - textSelectPopupHeight;
		} else {
			showy = y + 10;
		}
		return showy;
	}

	private void setLocation(int x, int y, int width, int height) {
		textSelectPopup.update(getX(x, width), getY(y, height), width, height);
	}

	/**
	 * Nulls the popup only when it was showing, so isShowing then reports false and the next move
	 * rebuilds it.
	 */
	public void dismiss() {
		if (textSelectPopup != null && textSelectPopup.isShowing()) {
			textSelectPopup.dismiss();
			textSelectPopup = null;
		}
	}

	public boolean isShowing() {
		return textSelectPopup == null ? false : textSelectPopup.isShowing();
	}
}
