/*
 * Shows cached ads as a full-screen slideshow and closes itself when ad info is missing or the
 * user moves past the last ad. onCreate builds one ImageView per entry of the ads JSON array
 * inside a ViewAnimator, tagging each view with its array index. Volume keys, taps, flings and
 * scrolls all feed showNext and showPrevious. The ProgressGuideView both mirrors the position and
 * jumps to a picked one through setCurrent. lastPic holds the shown index so these paths agree on
 * animation direction. A long press opens a dialog offering to view the current ad's url.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.evrevex.njsw.R;
import com.talrivel.android.util.AdUtil;
import com.talrivel.android.util.BitmapUtil;
import com.talrivel.android.util.MyGestureDetector;
import com.talrivel.android.util.ProgressGuideView;
import com.talrivel.zlibrary.core.resources.ZLResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowAdActivity extends Activity{
	protected static final String LOG_TAG = "ShowAdActivity";
    final AdUtil adutil = AdUtil.Instance();
	ProgressGuideView guideView;
	ViewAnimator switcher;
	JSONObject ads;
	JSONArray items;
	/**
	 * Fallback background for every ad view. It is replaced when the ads object carries a parsable
	 * top-level bgcolor.
	 */
	int bgcolor = Color.BLACK; //TODO setUp a default Ad bgcolor
	/**
	 * Index of the ad last shown. setCurrent compares against it to choose slide direction, and
	 * the next/previous paths keep it in step.
	 */
	int lastPic = 0;
	
	MyGestureDetector detector;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ad info gets one chance to load on the spot. If it is still not ready, the activity ends
		// before any layout is set.
		if(!adutil.isReady())
			adutil.ensureAdInfo();
		
		if(!adutil.isReady()) { 
			finish(); //如果广告信息没有缓存 就直接无法继续
			return;
		} 
		
		// Reached only after ad info is confirmed ready, since the early finish above returns
		// first.
		adutil.setShown(true);
		
		setContentView(R.layout.show_ad);

		switcher = (ViewAnimator) findViewById(R.id.imageSwitcher);
		switcher.setInAnimation(this, R.anim.push_left_in);
		switcher.setOutAnimation(this, R.anim.push_left_out);
		
		try{

			// A JSONException here, for example a missing "ads" array, ends the activity because
			// items is needed below.
			ads = adutil.getAds();
			items = ads.getJSONArray("ads");

			if(!ads.isNull("bgcolor")) {
				bgcolor = Color.parseColor(ads.getString("bgcolor"));
			}
			
		}catch(JSONException je){
            je.printStackTrace();
            finish(); //出错了  就直接无法继续
            return;
		}catch(IllegalArgumentException iae){
            iae.printStackTrace();
		}
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		for(int i = 0; i < items.length(); i++) {
			try {
				 JSONObject ad = items.getJSONObject(i);
				 
				 ImageView child = new ImageView(this);
				 // Per-ad bgcolor overrides the shared one. If it cannot be parsed, the exception
				 // skips this ad entirely, because addView is never reached.
				 int c = bgcolor; 
				 if(!ad.isNull("bgcolor")) {
					 c = Color.parseColor(ad.getString("bgcolor"));
				 }
				 child.setBackgroundColor(c);
				 // The tag keeps the array index even when earlier entries were skipped, so
				 // showUri can find the right JSON entry for the view on screen.
				 child.setTag(i);
	                                // Decoded from the locally cached copy of the ad's img, found
	                                // through getCachePath, with 480 by 800 passed to the sampling
	                                // helper.
	                                child.setImageBitmap(BitmapUtil.getBitmapSample(adutil.getCachePath(ad.getString("img")), 480, 800));
				 switcher.addView(child, params);

				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}


		// Touch events on the switcher are routed to the listener below through this detector.
		detector = new MyGestureDetector(switcher, listener);
        guideView = (ProgressGuideView) findViewById(R.id.progressGuideView1);
        // One progress mark per items entry. Picking a mark calls setCurrent, which animates and
        // updates lastPic.
        guideView.setProgressCount(items.length());
        guideView.setOnProgressChangeListener(new ProgressGuideView.OnProgressChangeListener(){

                @Override
                public void progressChanged(int progress) {
                    setCurrent(progress);

                }
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_VOLUME_UP:
			showPrevious();
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			showNext();
			return true;
		// Back does not simply close: it goes through showNextActivity, the same exit used after
		// the last ad.
		case KeyEvent.KEYCODE_BACK:
			showNextActivity();
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	protected void showNext(){
		int id = switcher.getDisplayedChild();
		// The last position is getAdCount() - 1. Advancing from there leaves the activity instead
		// of wrapping; for example, with 3 ads, index 2 exits.
		if(id >= adutil.getAdCount() - 1) {
			//TODO gotoAd end

			showNextActivity();
		} else {
			switcher.showNext();
            // Assigning lastPic in the same expression keeps setCurrent from treating the next
            // progress pick as a move from an old index.
            guideView.setProgress(lastPic = switcher.getDisplayedChild());
		}
    }

	
	protected void showNextActivity() {
		finish();
	}


	protected void showPrevious(){
		int id = switcher.getDisplayedChild();
		if(id > 0) {
			// Right-side animations are swapped in only for this backward step. They are then
			// restored to the left-side ones so later forward moves slide the usual way.
			switcher.setInAnimation(this, R.anim.push_right_in);
			switcher.setOutAnimation(this, R.anim.push_right_out);			
			switcher.showPrevious();
            guideView.setProgress(lastPic = switcher.getDisplayedChild());			
			switcher.setInAnimation(this, R.anim.push_left_in);
			switcher.setOutAnimation(this, R.anim.push_left_out);
		}
	}

	protected void setCurrent(int currPic) {

		// Jumping to the index already shown does nothing. Example: lastPic 3, currPic 1 uses
		// right animations, shows child 1, restores left animations, then sets lastPic to 1.
		if (lastPic != currPic) {
			if(currPic < lastPic) {
				switcher.setInAnimation(this, R.anim.push_right_in);
				switcher.setOutAnimation(this, R.anim.push_right_out);
			}
	        switcher.setDisplayedChild(currPic);
	        guideView.setProgress(currPic);
			if(currPic < lastPic) {
				switcher.setInAnimation(this, R.anim.push_left_in);
				switcher.setOutAnimation(this, R.anim.push_left_out);
			}
	        lastPic = currPic;
		}
		
	}

	private GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			showNext();
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Acts only once the scroll ends with ACTION_UP. A positive getDeltaX() from the
			// detector goes back; zero or negative goes forward.
			if (e2.getAction() == MotionEvent.ACTION_UP) {
				if (detector.getDeltaX() > 0) {
					showPrevious();
				} else {
					showNext();
				}
			}
			return true;
		}
		@Override
		public void onShowPress(MotionEvent e) {
		}
		// Long press is the only gesture that opens the ad's link.
		@Override
		public void onLongPress(MotionEvent e) {
			showUri();
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A positive velocityX, a rightward fling, goes to the previous ad; any other fling
			// advances.
			if (velocityX > 0) {
				showPrevious();
			} else {
				showNext();
			}
			return true;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	};


    protected void showUri() {
	    // The index into items is taken from the tag of the view on screen.
	    
		try {
		    // The view's tag is used rather than the displayed index, because skipped entries make
		    // the two differ.
		    int id = (Integer) switcher.getCurrentView().getTag();
			final ZLResource resource = ZLResource.resource("dialog");
            // The url is substituted into the localized adMessage format below and, on OK, opened
            // with ACTION_VIEW.
            final String url = items.getJSONObject(id).getString("url");

            new AlertDialog.Builder(this)
                .setTitle(resource.getResource("showAd").getResource("adTitle").getValue())
				.setMessage(String.format(resource.getResource("showAd").getResource("adMessage").getValue(), url))
                .setPositiveButton(resource.getResource("button").getResource("ok").getValue(), 
                		new DialogInterface.OnClickListener() {
	                    	 public void onClick(DialogInterface dialog, int whichButton) {
	                    		 dialog.dismiss();
	                    		 
	                    		 //执行动作
	                    		 startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
	                    	 }
                })
                .setNegativeButton(resource.getResource("button").getResource("cancel").getValue(),
                		new DialogInterface.OnClickListener() {
	  	                	 public void onClick(DialogInterface dialog, int whichButton) {
	  	                		 dialog.dismiss();
	  	                	 }
                })
                .show();

		} catch (Exception e) {
			e.printStackTrace();
		}

    }
}
