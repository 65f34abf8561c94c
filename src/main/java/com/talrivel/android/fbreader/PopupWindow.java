/*
 * A LinearLayout that inflates a control-panel layout into itself, adds itself to the given
 * RelativeLayout pinned at the bottom centre, and starts hidden. show and hide post the visibility
 * change to the activity's UI thread, so other threads can call them. Views passed to the
 * one-argument addView go into the inflated tools_plate container, not into this layout. Touches
 * on the panel are consumed.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrevex.njsw.R;

import java.lang.ref.WeakReference;

public class PopupWindow extends LinearLayout {
    public enum Location {
    	Bottom, Floating
    }
	
	/**
	 * Weak, so the window does not keep its activity alive; getActivity returns null once the
	 * activity is collected.
	 */
	private WeakReference<Activity> myActivityRef;
	
	Activity getActivity() {
		return myActivityRef.get();
	}
	
    /**
     * This form always inflates control_panel_bottom2; fillWidth true makes the panel span the
     * root's width, false sizes it to content.
     */
    public PopupWindow(Activity activity, RelativeLayout root, boolean fillWidth) {
        super(activity);

        myActivityRef = new WeakReference<Activity>(activity);
        
        setFocusable(false);
        LayoutInflater.from(myActivityRef.get()).inflate(R.layout.control_panel_bottom2, this, true);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
            	fillWidth ?  RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT,
            	RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(this, p);
        setVisibility(View.GONE);
    }
	
    /**
     * Picks the bottom layout for Location.Bottom and the floating layout for any other location,
     * yet places the result at the bottom centre either way.
     */
    public PopupWindow(Activity activity, RelativeLayout root, Location location, boolean fillWidth) {
        super(activity);

        myActivityRef = new WeakReference<Activity>(activity);
        
        setFocusable(false);
        LayoutInflater.from(myActivityRef.get()).inflate(
                location == Location.Bottom ? R.layout.control_panel_bottom : R.layout.control_panel_floating, 
                this,
                true
        );
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
            	fillWidth ?  RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT,
            	RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(this, p);
        setVisibility(View.GONE);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning true consumes every touch on the panel, including its empty space.
    	return true;
    }
    
    public void show() {
    	myActivityRef.get().runOnUiThread(new Runnable() {
    		public void run() {
    			setVisibility(View.VISIBLE);
    		}
		});
    }

    public void hide() {
    	myActivityRef.get().runOnUiThread(new Runnable() {
    		public void run() {
    			setVisibility(View.GONE);
    		}
		});
    }

    @Override
    public void addView(View v) {
    	// The inflated layout must contain a LinearLayout with id tools_plate for this to work.
    	LinearLayout g = (LinearLayout)findViewById(R.id.tools_plate);
    	g.addView(v);
    }
}
