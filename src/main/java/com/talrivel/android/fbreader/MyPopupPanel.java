/*
 * Builds a reader control panel from up to four views, one per screen edge, and slides them in or
 * out together. createControlPanel asks the subclass's createTheView for each edge. The bottom
 * view goes inside a PopupWindow, which fills the bottom slot. The top, left and right views are
 * added to the root layout directly, hidden. show_ and hide_ post to the UI thread, where
 * doAnimation starts each slot's in or out TranslateAnimation and sets its visibility.
 */
package com.talrivel.android.fbreader;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.talrivel.fbreader.fbreader.FBReaderApp;

import java.lang.ref.WeakReference;

public abstract class MyPopupPanel extends PopupPanel {
	private static final String LOG_TAG = "MyPopupPanel";
	private static final int ANIMATION_DURATION = 500;
	/**
	 * The ordinal indexes both myViews and myAnimations, so the constant order must match the rows
	 * built in the initializer below.
	 */
	protected static enum ViewPosition {
		bottom, top, left, right
	}
	
	/**
	 * Holds the activity from the latest createControlPanel call weakly, so the panel does not
	 * keep it alive.
	 */
	WeakReference<FBReader> mActivityRef;
	/**
	 * Indexed by ViewPosition ordinal. The other slots are null when createTheView returned null
	 * for them, and doAnimation skips those.
	 */
	protected View[] myViews = new View[4];
	// Per position: [0] slides the view in, [1] slides it out
	protected final Animation[][] myAnimations = new Animation[4][]; 
	{
		// Offsets are fractions of the view's own size: bottom slides in from one full height
		// below its place (Y 1 to 0) and out back down (Y 0 to 1).
		myAnimations[ViewPosition.bottom.ordinal()] = new Animation[] {
			new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, 
				Animation.RELATIVE_TO_SELF, .0f),
			new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 1f)
		};
		// Mirrors bottom with -1, so the view enters from above its place and leaves upward.
		myAnimations[ViewPosition.top.ordinal()] = new Animation[] {
			new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f, 
				Animation.RELATIVE_TO_SELF, .0f),
			new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, -1f)
		};
		// Moves along X instead: from -1 (one width to the left) to 0 on the way in, and 0 to -1
		// on the way out.
		myAnimations[ViewPosition.left.ordinal()] = new Animation[] {
			new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1f,
				Animation.RELATIVE_TO_SELF, .0f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, .0f),
			new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, .0f)
		};
		// Uses +1, so the view enters from the right edge and leaves toward it.
		myAnimations[ViewPosition.right.ordinal()] = new Animation[] {
			new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, .0f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, .0f),
			new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, .0f)
		};
	}
	
	/**
	 * Durations are set here, after the instance initializer has filled all four rows, which
	 * setAnimationDuration depends on.
	 */
	public MyPopupPanel(FBReaderApp fbReader) {
		super(fbReader);
		setAnimationDuration(ANIMATION_DURATION);
	}
	
	/**
	 * True only while the application's active popup is this panel; the views' visibility is not
	 * checked.
	 */
	public final boolean IsShow() {
		return Application.getActivePopup() == this;
	}
	
	/**
	 * Applies one duration to every animation, 4 positions by 2 directions, which assumes every
	 * row holds two entries as the initializer builds them.
	 */
	public final void setAnimationDuration(int duration) {
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 2; ++j) {
				myAnimations[i][j].setDuration(duration);
			}
		}
	}

	@Override
	public final void createControlPanel(FBReader activity, RelativeLayout root, PopupWindow.Location location) {
		mActivityRef = new WeakReference<FBReader>(activity); 

		// Rebuilds only on first use or when the activity differs from the window's, so repeat
		// calls with the same activity keep the existing views and do not add them to root again;
		// location is not consulted.
		if (myWindow == null || mActivityRef.get() != myWindow.getActivity()) {
			// The new PopupWindow spans the root's width and adds itself to root at the bottom,
			// hidden.
			myWindow = new PopupWindow(mActivityRef.get(), root, true);
			View v = createTheView(mActivityRef.get(), MyPopupPanel.ViewPosition.bottom);
			if (v != null) myWindow.addView(v);
			// The window, not v, fills the bottom slot, so animating bottom moves the whole
			// window.
			myViews[ViewPosition.bottom.ordinal()] = myWindow;
			myViews[ViewPosition.top.ordinal()] = v = createTheView(mActivityRef.get(), MyPopupPanel.ViewPosition.top);
			if (v != null) {
				// Keeps the view's own params when they are already RelativeLayout ones, converts
				// other kinds, and falls back to full width and wrapped height when none are set,
				// then pins the view to the top centre.
				final ViewGroup.LayoutParams lp1 = v.getLayoutParams();
				RelativeLayout.LayoutParams lp;
				if (lp1 instanceof RelativeLayout.LayoutParams) {
					lp = (RelativeLayout.LayoutParams)lp1;
				} else if (lp1 == null) {
					lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
				} else {
					lp = new RelativeLayout.LayoutParams(lp1);
				}
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				v.setLayoutParams(lp);
				// Starts hidden like the window until show_ runs.
				v.setVisibility(View.GONE);
				root.addView(v);
			}
			myViews[ViewPosition.left.ordinal()] = v = createTheView(mActivityRef.get(), MyPopupPanel.ViewPosition.left);
			if (v != null) {
				// Left and right views ignore any layout params they carry, and are sized to
				// content and vertically centred on their edge.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				v.setLayoutParams(lp);
				v.setVisibility(View.GONE);
				root.addView(v);
			}
			myViews[ViewPosition.right.ordinal()] = v = createTheView(mActivityRef.get(), MyPopupPanel.ViewPosition.right);
			if (v != null) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				v.setLayoutParams(lp);
				v.setVisibility(View.GONE);
				root.addView(v);
			}
		}
	}
	
	/**
	 * Return the view for the given edge, or null to leave that edge empty; called once per edge
	 * on each rebuild, bottom first.
	 */
	protected abstract View createTheView(FBReader activity, ViewPosition position);

	@Override
	protected void show_() {
		// Does nothing until createControlPanel has made a window, and posts to the window's
		// activity because views may only be changed on its UI thread.
		if (myWindow != null) {
			myWindow.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					doAnimation(true);
				}
			});
		}
	}

	@Override
	protected void hide_() {
		if (myWindow != null) {
			myWindow.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					doAnimation(false);
				}
			});
		}
	}
	
	/**
	 * Index 0 of each row is the in animation and 1 the out one, chosen by the in flag.
	 */
	private void doAnimation(boolean in) {
		final int visibility = in ? View.VISIBLE : View.GONE;
		final int animId = in ? 0 : 1;
		for (int i = 0; i < 4; ++i) {
			final View v = myViews[i];
			if (v != null) {
				v.startAnimation(myAnimations[i][animId]);
				v.setVisibility(visibility);
			}
		}
	}
	
}
