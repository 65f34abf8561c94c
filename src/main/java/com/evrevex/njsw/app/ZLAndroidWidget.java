/*
 * Keeps three kinds of state in step: a BitmapManager that caches page bitmaps at the widget's
 * size, the animation provider of the running or last turn, and three touch flags that follow one
 * gesture from down to up. onDraw either lets a running provider paint and queues the next frame,
 * or shows the cached current page. When a turn finishes, it tells the view and shifts the cache.
 * Every constructor sets ourInstance, so the application window reaches whichever widget was built
 * last.
 */
package com.evrevex.njsw.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evrevex.njsw.util.fbreader.AnimationProvider;
import com.evrevex.njsw.util.fbreader.BitmapManager;
import com.evrevex.njsw.util.fbreader.SlideAnimationProvider;
import com.evrevex.njsw.util.fbreader.UpDownSlide;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.ScrollingPreferences;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.view.ZLView;
import com.talrivel.zlibrary.core.view.ZLViewWidget;

/**
 * The text widget of the reader screen (R.id.main_view): it shows the application's current
 * view from page bitmaps, turns pages with an animation on a drag, a tap on a side or a call,
 * passes taps, long presses and drags on to the view, and turns volume and menu keys into the
 * application's actions.
 */
public class ZLAndroidWidget extends View implements ZLViewWidget {
	private static ZLAndroidWidget ourInstance;

	/** The widget made last: the one the reader screen shows. */
	static ZLAndroidWidget getInstance() {
		return ourInstance;
	}

	/**
	 * Bitmaps are filled on demand through drawOnBitmap; reset empties the cache so the next draw
	 * repaints from the view.
	 */
	private final BitmapManager myBitmapManager = new BitmapManager(this);
	private AnimationProvider mySlideProvider;
	private AnimationProvider myUpDownProvider;
	/**
	 * Whichever of the two providers was picked last; null until the first pick.
	 */
	private AnimationProvider myAnimationProvider;

	/**
	 * myPressed spans one down-to-up gesture; myLongPressed and myScrolling record which of the
	 * two exclusive modes that gesture entered.
	 */
	private int myPressedX;
	private int myPressedY;
	private boolean myPressed;
	private boolean myLongPressed;
	private boolean myScrolling;
	/**
	 * Runs after the long-press timeout unless a drag or a release removed it first; the gesture
	 * turns into a long press only if the view accepts it.
	 */
	private final Runnable myLongPressRunnable = new Runnable() {
		public void run() {
			final ZLView view = getView();
			if (myPressed && view != null && view.onFingerLongPress(myPressedX, myPressedY)) {
				myLongPressed = true;
			}
		}
	};

	public ZLAndroidWidget(Context context) {
		super(context);
		init();
	}

	public ZLAndroidWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZLAndroidWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setFocusableInTouchMode(true);
		ourInstance = this;
	}

	private ZLView getView() {
		final ZLApplication application = ZLApplication.Instance();
		return application != null ? application.getCurrentView() : null;
	}

	/** The provider of the running (or last) turn. */
	private AnimationProvider getAnimationProvider() {
		// With no turn yet, this creates and records the horizontal slide provider, so callers
		// never get null.
		return myAnimationProvider != null ? myAnimationProvider : getAnimationProvider(ZLView.Direction.rightToLeft);
	}

	/** Horizontal turns slide, vertical ones fold (UpDownSlide). */
	private AnimationProvider getAnimationProvider(ZLView.Direction direction) {
		// Picking also records the provider as current, so later inProgress and draw calls follow
		// the last direction asked for.
		if (direction.IsHorizontal) {
			if (mySlideProvider == null) {
				mySlideProvider = new SlideAnimationProvider(myBitmapManager);
			}
			myAnimationProvider = mySlideProvider;
		} else {
			if (myUpDownProvider == null) {
				myUpDownProvider = new UpDownSlide(myBitmapManager);
			}
			myAnimationProvider = myUpDownProvider;
		}
		return myAnimationProvider;
	}

	/** Draws a page of the current view on a bitmap of the widget's size. */
	public void drawOnBitmap(Bitmap bitmap, ZLView.PageIndex index) {
		final ZLView view = getView();
		if (view == null) {
			return;
		}
		// scaledDensity includes the user's font size setting, so text drawn on the page grows
		// with it.
		final ZLAndroidPaintContext context = new ZLAndroidPaintContext(
			new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight(), getResources().getDisplayMetrics().scaledDensity
		);
		view.paint(context, index);
	}

	/**
	 * reset only drops the bitmaps; repaint also requests a draw, through postInvalidate, so it
	 * works off the UI thread.
	 */
	public void reset() {
		myBitmapManager.reset();
	}

	/** Draws the view again: callers change the text (notes, font) and repaint without a reset. */
	public void repaint() {
		myBitmapManager.reset();
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A running turn is ended before resizing, since its bitmaps have the old size.
		getAnimationProvider().terminate();
		myBitmapManager.setSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final ZLView view = getView();
		if (view == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		// Set on every draw, so the cache always matches the current size.
		myBitmapManager.setSize(getWidth(), getHeight());
		final AnimationProvider provider = getAnimationProvider();
		if (provider.inProgress()) {
			provider.draw(canvas);
			// The provider can finish during its own draw. While it still runs, another frame is
			// queued. Otherwise the finish is handled and the new current page is drawn in this
			// same frame.
			if (provider.inProgress()) {
				postInvalidate();
				return;
			}
			finishScrolling(provider);
		}
		// After a finished turn, this is the page that finishScrolling shifted into place.
		canvas.drawBitmap(myBitmapManager.getBitmap(ZLView.PageIndex.current), 0, 0, null);
		final ZLApplication application = ZLApplication.Instance();
		if (application instanceof FBReaderApp) {
			((FBReaderApp) application).onRepaintFinished();
		}
	}

	private void finishScrolling(AnimationProvider provider) {
		// A turn that snapped back has the current page as target and changes nothing. For next or
		// previous, the view moves first, then the cache shifts its bitmaps one way so the new
		// page is already drawn.
		final ZLView.PageIndex target = provider.getTarget();
		final ZLView view = getView();
		if (target != null && target != ZLView.PageIndex.current && view != null) {
			view.onScrollingFinished(target);
			myBitmapManager.shift(target == ZLView.PageIndex.next);
		}
	}

	public void startAnimatedScrolling(ZLView.PageIndex pageIndex, ZLView.Direction direction, int speed) {
		final ZLView view = getView();
		// Requests for the current page, with no view, or where the view cannot scroll are
		// dropped.
		if (view == null || pageIndex == ZLView.PageIndex.current || !view.canScroll(pageIndex)) {
			return;
		}
		// A second request during a turn is ignored, not queued.
		if (getAnimationProvider().inProgress()) {
			return;
		}
		// With no size there is nothing to animate, so the view jumps straight to the page and the
		// cache is cleared.
		if (getWidth() <= 0 || getHeight() <= 0) {
			view.onScrollingFinished(pageIndex);
			reset();
			return;
		}
		final AnimationProvider provider = getAnimationProvider(direction);
		provider.setup(direction, getWidth(), getHeight());
		provider.startAnimatedScrolling(pageIndex, null, null, speed);
		postInvalidate();
	}

	private ZLView.Direction scrollingDirection() {
		// The horizontal option turns pages right to left by dragging; otherwise drags turn them
		// upward.
		return ScrollingPreferences.Instance().HorizontalOption.getValue() ? ZLView.Direction.rightToLeft : ZLView.Direction.up;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final ZLView view = getView();
		if (view == null) {
			return false;
		}
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		AnimationProvider provider = getAnimationProvider();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch during a running turn is swallowed without setting myPressed, so the
				// moves and release that follow it are ignored too.
				if (provider.inProgress()) {
					return true;
				}
				myPressed = true;
				myLongPressed = false;
				myScrolling = false;
				myPressedX = x;
				myPressedY = y;
				// The long-press runnable rechecks myPressed, so it does nothing for a gesture
				// that has already ended.
				postDelayed(myLongPressRunnable, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_MOVE:
				if (!myPressed) {
					break;
				}
				// Once a long press is on, moves go to the view and never start a turn.
				if (myLongPressed) {
					view.onFingerMove(x, y);
					break;
				}
				final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				// Distance is |dx| + |dy| against the touch slop. With a slop of 16, moving 10
				// right and 8 down gives 18, which starts a drag turn and cancels the pending long
				// press.
				if (!myScrolling && Math.abs(x - myPressedX) + Math.abs(y - myPressedY) > slop) {
					removeCallbacks(myLongPressRunnable);
					myScrolling = true;
					// The provider starts from the point where the finger went down, then follows
					// it with scrollTo.
					provider = getAnimationProvider(scrollingDirection());
					provider.setup(scrollingDirection(), getWidth(), getHeight());
					provider.startManualScrolling(myPressedX, myPressedY);
				}
				if (myScrolling) {
					provider.scrollTo(x, y);
					postInvalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(myLongPressRunnable);
				if (!myPressed) {
					break;
				}
				myPressed = false;
				if (myLongPressed) {
					view.onFingerRelease(x, y);
				} else if (myScrolling) {
					provider.scrollTo(x, y);
					// The provider picks the page from where the finger left. If the view cannot
					// scroll there, the page animates back to the current one.
					ZLView.PageIndex target = provider.getPageToScrollTo();
					if (!view.canScroll(target)) {
						target = ZLView.PageIndex.current;
					}
					provider.startAnimatedScrolling(target, x, y, ScrollingPreferences.Instance().AnimationSpeedOption.getValue());
					postInvalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.onFingerRelease(x, y);
					view.onFingerSingleTap(x, y);
				}
				// myLongPressed keeps its value until the next down resets it.
				myScrolling = false;
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final ZLApplication application = ZLApplication.Instance();
		final String action = keyAction(keyCode);
		if (application == null || action == null) {
			return false;
		}
		application.doAction(action);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returns true for the same keys that onKeyDown handles, so their release is consumed as
		// well; no action runs on key up.
		return keyAction(keyCode) != null;
	}

	private static String keyAction(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return "volumeKeyScrollForward";
			case KeyEvent.KEYCODE_VOLUME_UP:
				return "volumeKeyScrollBackward";
			case KeyEvent.KEYCODE_MENU:
				return "menu";
			case KeyEvent.KEYCODE_SEARCH:
				return "search";
			default:
				return null;
		}
	}
}
