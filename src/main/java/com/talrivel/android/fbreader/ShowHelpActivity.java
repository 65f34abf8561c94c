/*
 * Shows four bundled help images as a swipeable slideshow. Leaving it routes the user by the
 * launching intent's action. onCreate decodes each drawable into a centre-cropped ImageView inside
 * a ViewAnimator and keeps each bitmap in a view tag. onDestroy recycles those bitmaps. Keys and
 * gestures feed showNext and showPrevious, and moving past the last image or pressing back calls
 * showNextActivity.
 */
package com.talrivel.android.fbreader;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.activity.SplashActivity;
import com.evrevex.njsw.cputil.ui.CPImageUtil;
import com.talrivel.android.util.MyGestureDetector;

public class ShowHelpActivity extends BaseActivity {

    /**
     * Intent action a caller sets. With it, leaving help opens HomeActivity.
     */
    public static final String ACTION_FROM_SPLASH = "ACTION_FROM_SPLASH";

    /**
     * Intent action a caller sets. With it, leaving help just finishes and returns to the caller.
     */
    public static final String ACTION_FROM_MINE_FRAGMENT = "ACTION_FROM_MINE_FRAGMENT";

    protected static final String LOG_TAG = "ShowHelpActivity";
	
	ViewAnimator switcher;
	int lastPic = 0;

	MyGestureDetector detector;

    private int helpCount;
    private String action;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        action = getIntent().getAction();
		// Reuses the ad slideshow layout, so the same imageSwitcher id is looked up below.
		setContentView(R.layout.show_ad);

		switcher = (ViewAnimator) findViewById(R.id.imageSwitcher);
		switcher.setInAnimation(this, R.anim.push_left_in);
		switcher.setOutAnimation(this, R.anim.push_left_out);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		int[] images = new int[] { 
                R.drawable.splash_one,
                R.drawable.splash_two,
                R.drawable.splash_three,
                R.drawable.splash_four
                 
        };
        // The image count drives both the build loop and showNext's exit check, so adding a
        // drawable to the array is enough.
        helpCount = images.length;

		for(int i = 0; i < helpCount; i++) {
		    ImageView child = new ImageView(this);
            child.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    try {
                // The decode is sized to SplashActivity's screen dimensions.
                Bitmap bmp = CPImageUtil.decodeSampledBitmapFromResource(res, images[i], SplashActivity.SCREEN_WIDTH, SplashActivity.SCREEN_HEIGHT);
		        child.setImageBitmap(bmp);
                // The bitmap is kept under tag_bitmap so onDestroy can find and recycle it. A
                // missing resource leaves the view added but without an image or tag.
                child.setTag(R.id.tag_bitmap, bmp);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
			switcher.addView(child, params);
		}

		detector = new MyGestureDetector(switcher, listener);

	}

	/**
	 * Bitmaps are recycled and detached from their views before super.onDestroy. The null and
	 * isRecycled checks skip views whose decode failed or that were already released.
	 */
	@Override
	protected void onDestroy() {
        // 释放图片资源
        try {
            for (int i = 0; i < switcher.getChildCount(); i++) {
                ImageView v = (ImageView) switcher.getChildAt(i);
                Bitmap b = (Bitmap) v.getTag(R.id.tag_bitmap);
                if (b != null && ! b.isRecycled()) {
                    b.recycle();
                }
                v.setImageBitmap(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
            case KeyEvent.KEYCODE_BACK:
                showNextActivity();
                return true;
		

		}

		return super.onKeyDown(keyCode, event);

	}

	protected void showNext(){
		int id = switcher.getDisplayedChild();
		// From the last image, advancing leaves the help screen instead of wrapping to the first.
		if(id >= helpCount-1) {
            showNextActivity();
		} else {
			switcher.showNext();
		}
	}

	protected void showNextActivity() {
        // Only ACTION_FROM_MINE_FRAGMENT closes without opening HomeActivity. A null, splash or
        // any other action goes home first.
        if (action == null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else if(action.equals(ACTION_FROM_SPLASH)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else if (action.equals(ACTION_FROM_MINE_FRAGMENT)) {

            finish();
        } else {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
	}


	protected void showPrevious(){
		int id = switcher.getDisplayedChild();
		if(id > 0) {
			// Right-side animations apply only to this backward step and are then reset to the
			// left-side defaults.
			switcher.setInAnimation(this, R.anim.push_right_in);
			switcher.setOutAnimation(this, R.anim.push_right_out);			
			switcher.showPrevious();
			switcher.setInAnimation(this, R.anim.push_left_in);
			switcher.setOutAnimation(this, R.anim.push_left_out);
		}
	}

	protected void setCurrent(int currPic) {

		// Same direction logic as the ad slideshow: a lower target index briefly uses right-side
		// animations. Only this method updates lastPic.
		if (lastPic != currPic) {
			if(currPic < lastPic) {
				switcher.setInAnimation(this, R.anim.push_right_in);
				switcher.setOutAnimation(this, R.anim.push_right_out);
			}
	        switcher.setDisplayedChild(currPic);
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
			// Navigation happens only when the scroll ends with ACTION_UP. A positive detector
			// getDeltaX() goes back, otherwise forward.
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
		@Override
		public void onLongPress(MotionEvent e) {
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A positive velocityX, a rightward fling, goes back; any other fling advances.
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
}
