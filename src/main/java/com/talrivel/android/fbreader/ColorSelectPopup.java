/*
 * Edits the current color profile's background or regular text color from a color picker in a
 * bottom popup. Two toggle buttons, tagged "1" and "2", set lSelect, which chooses the option
 * being edited. update then checks the matching button and loads that option's color into the
 * picker. Each picker change goes through onColorChanged, which writes the color into the chosen
 * option and redraws the reader view.
 */
package com.talrivel.android.fbreader;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.evrevex.njsw.R;
import com.evrevex.njsw.util.fbreader.ZLAndroidColorUtil;
import com.talrivel.android.util.ColorSelectView;
import com.talrivel.fbreader.fbreader.ColorProfile;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.util.ZLColor;
import com.talrivel.zlibrary.core.view.ZLViewWidget;

import java.lang.ref.WeakReference;

public class ColorSelectPopup extends MyPopupPanel implements
        ColorSelectView.OnColorChangeListener {
	public final static String ID = "ColorSelectPopup";
	private ColorSelectView view;
	/**
	 * Chooses the option the picker edits: "1" means BackgroundOption and "2" means
	 * RegularTextOption, while any other value edits nothing. It starts at "1".
	 */
	private String lSelect = "1";
	private LinearLayout lview;
	private WeakReference<FBReader> activity;

	public ColorSelectPopup(FBReaderApp fbReader,FBReader activity) {
		super(fbReader);
		this.activity = new WeakReference<FBReader>(activity);
	}

    @Override
    public void onColorChanged(int color) {
        // Writes to whichever profile is current when the change arrives, so switching profiles
        // sends later edits to the new profile.
        ColorProfile profile = ((FBReaderApp) Application).getColorProfile();
        if ("1".equals(lSelect)) {
            profile.BackgroundOption.setValue(new ZLColor(color));
        } else if ("2".equals(lSelect)) {
            profile.RegularTextOption.setValue(new ZLColor(color));
        }
        ZLViewWidget viewWidget = ((FBReaderApp) Application).getViewWidget();
        viewWidget.reset();
        viewWidget.repaint();
    }

	private View.OnClickListener lClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped button's tag becomes the selection; update then syncs both buttons and
			// the picker to it.
			lSelect = (String) v.getTag();
			update();
		}
	};

	@Override
	protected View createTheView(FBReader activity, ViewPosition position) {
		View layout = null;
		switch (position) {
		case bottom:
			
			LayoutInflater layoutInflater = LayoutInflater.from(activity);
			layout = layoutInflater.inflate(
					R.layout.color_select, myWindow, false);
			view = (ColorSelectView) layout.findViewById(R.id.colorSelectView1);
			view.setOnColorChangeListener(this);
			lview = (LinearLayout) layout.findViewById(R.id.selector);
			lview.setOrientation(LinearLayout.HORIZONTAL);
			// Both buttons share this one weight-1 params object, so they split the row's width
			// equally.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			ToggleButton v = new ToggleButton(activity, null);
			v.setOnClickListener(lClickListener);
			v.setText("背景");
			// Null on and off texts leave the label set by setText in place when the button
			// toggles.
			v.setTextOff(null);
			v.setTextOn(null);
			v.setTag("1");
			v.setLayoutParams(llp);
			lview.addView(v);
			ToggleButton v1 = new ToggleButton(activity, null);
			v1.setOnClickListener(lClickListener);
			 v1.setText("文字");
			v1.setTextOff(null);
			v1.setTextOn(null);
			v1.setTag("2");
			v1.setLayoutParams(llp);
			lview.addView(v1);
			 
			break;
		default:
			break;
		}
		return layout;
	}

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected void update() {
        // Needs createTheView to have run first, since the runnable reads lview and view.
        activity.get().runOnUiThread(new Runnable() {
            public void run() {
                // Exactly one button, the one whose tag equals lSelect, ends up checked and
                // selected. A tap on the already checked button therefore leaves it checked.
                for (int i = 0; i < lview.getChildCount(); i++) {
                    View v = lview.getChildAt(i);
                    ((ToggleButton) v)
                            .setChecked(lSelect.equals(v.getTag()));
                    v.setSelected(lSelect.equals(v.getTag()));
                }
                ColorProfile profile = ((FBReaderApp) Application).getColorProfile();
                if ("1".equals(lSelect)) {
                    view.setColor(ZLAndroidColorUtil.rgb(profile.BackgroundOption.getValue()));
                } else if ("2".equals(lSelect)) {
                    view.setColor(ZLAndroidColorUtil.rgb(profile.RegularTextOption.getValue()));
                }
                if (myWindow != null) {
                    myWindow.postInvalidate();
                }
            }
        });
    }


}
