/*
 * Adds pull-to-refresh at the top and, optionally, pull-up loading at the bottom to a view that
 * reports its own overscroll. The constructors build a header drawable (plus a footer in the
 * bottom-aware overloads), give them to the view, cap overscroll at getOverscrollHeight() and
 * register the listener. The listener switches each drawable between POLL and RELEASE as a touch
 * drag crosses 80% of that height. When a later non-touch event finds the view nearly back at
 * rest, it calls onRefresh or onRefreshLastPage, which requery the adapter found by reflection.
 * After a last-page load changes the data, the static handler scrolls the list forward.
 */
package com.talrivel.android.util.overscroll;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.Scroller;

import com.talrivel.android.util.MyListAdapter;
import com.talrivel.android.util.SystemUtil;

public class OverscrollUtil {
	protected final OverscrollViewInterface theView;
	private final OverscrollHeadDrawable header;
	private OverscrollHeadDrawable footer;
	private boolean needRefresh = false;
	private boolean needBottomRefresh = false;
	/**
	 * True while the current bottom overscroll comes from a touch drag; when no bottom refresh is
	 * pending, this decides whether the footer stays visible during non-touch bottom overscroll.
	 */
	private boolean isBottomPoll = false;
	private enum Status {
		POLL, RELEASE
	}
	/**
	 * Shared by every instance: message code 0 carries the owning OverscrollUtil in obj and makes
	 * it call scrollToEnd; any other code is ignored.
	 */
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				((OverscrollUtil) msg.obj).scrollToEnd();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Draws an arrow next to one line of text, picking the text by status and rotating the arrow
	 * by the Scroller's current X used as degrees; run reschedules itself every 10 ms while the
	 * scroller is still moving.
	 */
	private class OverscrollHeadDrawable extends Drawable implements Runnable, Animatable {
		private String pollText;
		private String releaseText;
		private Status status = Status.POLL;
		private Scroller scroller;
		private TextPaint textPaint;
		private Rect textBounds;
		private int textWidth;
		private int textHeight;
		protected int baseLine;
		private static final int ANIMATION_DURATION = 500;
		private Matrix mDrawMatrix;
		private Drawable arrowDown;

		public OverscrollHeadDrawable(OverscrollViewInterface view, String pollText, String releaseText, Drawable arrowDown) {
			this.arrowDown = arrowDown;
			init(view, pollText, releaseText);
		}

		private boolean drawIt = true;

		public void setDrawIt(boolean drawIt) {
			this.drawIt = drawIt;
		}

		/**
		 * Text bounds are the union of both strings, so the layout does not shift when the text
		 * switches. baseLine is 40% of the overscroll height, e.g. 100dp gives 40dp. This runs
		 * inside the OverscrollUtil constructor, so overrides of the size hooks run before any
		 * subclass fields are set.
		 */
		private void init(OverscrollViewInterface view, String pollText, String releaseText) {
			this.pollText = pollText;
			this.releaseText = releaseText;
			scroller = new Scroller(view.getContext());
			textPaint = new TextPaint();
			decorateTextPaint(view.getContext(), textPaint);
			Rect bounds1 = new Rect();
			Rect bounds2 = new Rect();
			textPaint.getTextBounds(pollText, 0, pollText.length(), bounds1);
			textPaint.getTextBounds(releaseText, 0, releaseText.length(), bounds2);
			bounds1.union(bounds2);
			textBounds = bounds1;
			textWidth = bounds1.width();
			textHeight = bounds1.height();
			baseLine = (int) (getOverscrollHeight() * 0.4f);
			arrowDown.setBounds(0, 0, getMaxImageWidth(), getMaxImageHeight());
			mDrawMatrix = calcDrawBounds(arrowDown, getMaxImageWidth(), getMaxImageHeight());
		}

		/**
		 * 根据画布的大小计算Drawable的大小和位置 类似于<code>android:scaleType="centerInside"</code>
		 * 
		 * @param draw
		 * @param vwidth
		 *            canvas width
		 * @param vheight
		 *            canvas height
		 * @return drawing matrix
		 */
		private Matrix calcDrawBounds(Drawable draw, int vwidth, int vheight) {
			final int dwidth = draw.getIntrinsicWidth();
			final int dheight = draw.getIntrinsicHeight();
			final Matrix matrix = new Matrix();
			float scale;
			if (dwidth <= vwidth && dheight <= vheight) {
				scale = 1.0f;
			} else {
				scale = Math.min((float) vwidth / (float) dwidth, (float) vheight / (float) dheight);
			}
			// Adding 0.5 before truncating rounds to the nearest pixel: a 64x48 arrow in a 32x32
			// box gets scale min(0.5, 0.667)=0.5, giving 32x24, with dx=0 and dy=(int)4.5=4.
			final float dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
			final float dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);
			matrix.setScale(scale, scale);
			matrix.postTranslate(dx, dy);
			return matrix;
		}

		@Override
		public void draw(Canvas canvas) {
			if (!drawIt) {
				return;
			}
			// Text width is capped at the space left after the image, and left centres image, gap
			// and text as one block inside the bounds.
			int width = Math.min(textWidth, getBounds().width() - getMaxImageWidth());
			int left = getBounds().left + (getBounds().width() - width - getMaxImageWidth() - getSpaceBetweenImageText()) / 2;
			// calcBaseLine gives the vertical centre line; the image and the text are each centred
			// on it.
			int topImage = calcBaseLine();
			int topText = (int) (topImage - textHeight / 2);
			topImage = topImage - getMaxImageHeight() / 2;
			// 绘制背景
			{
				int saveCount = canvas.save();
				drawBackground(canvas, getBounds());
				canvas.restoreToCount(saveCount);
			}
			// 每次都需要使用一个Scroller.getCurrX()来计算下一个状态
			scroller.computeScrollOffset();
			// 绘制图像
			{
				// Moves to the image box, rotates about its centre by the scroller angle, then
				// applies the centerInside matrix, so the arrow spins in place.
				canvas.save();
				canvas.translate(left, topImage);
				canvas.rotate(scroller.getCurrX(), getMaxImageWidth() / 2, getMaxImageHeight() / 2);
				canvas.concat(mDrawMatrix);
				arrowDown.draw(canvas);
				canvas.restore();
			}
			// 绘制文字
			{
				canvas.save();
				// Subtracting textBounds.left and top puts the union box's top-left at the
				// computed spot, because drawText takes a baseline origin; clipping to that box
				// keeps the text within it.
				canvas.translate(getMaxImageWidth() + left + getSpaceBetweenImageText() - textBounds.left, topText - textBounds.top);
				canvas.clipRect(textBounds);
				canvas.drawText((status == Status.POLL ? pollText : releaseText), 0, 0, textPaint);
				canvas.restore();
			}
		}

		protected int calcBaseLine() {
			return getBounds().bottom - baseLine;
		}

		@Override
		public void setAlpha(int alpha) {
			textPaint.setAlpha(alpha);
			arrowDown.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			textPaint.setColorFilter(cf);
			arrowDown.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return arrowDown.getOpacity();
		}

		/**
		 * 设置状态，如果状态改变，那么动画便开始执行
		 * 
		 * @param status
		 * @return 状态改变的时候，返回<code>true</code>
		 */
		public boolean setStatus(Status status) {
			// Animation starts only on a real change, so repeated calls with the same status
			// during a drag do not restart it.
			boolean result = this.status != status;
			this.status = status;
			if (result) {
				animateSwitch();
			}
			return result;
		}

		/**
		 * With the header's angles, switching to POLL runs from 180 to 0 degrees and RELEASE from
		 * 0 to 180; the footer swaps the angles, so it turns the other way. The final run() starts
		 * the frame loop.
		 */
		private void animateSwitch() {
			scroller.abortAnimation();
			// 当ANIMATION_DURATION>0的时候，每一个run()调用的时候，
			// scroller.getCurrX()都在0-180之间
			if (status == Status.POLL) {
				// 齐旋转180度
				scroller.startScroll(toAngle(), 0, fromAngle() - toAngle(), 0, ANIMATION_DURATION);
			} else {
				// 逆旋转（即，齐旋转消除）
				scroller.startScroll(fromAngle(), 0, toAngle() - fromAngle(), 0, ANIMATION_DURATION);
			}
			run();
		}

		protected int fromAngle() {
			return 0;
		}

		protected int toAngle() {
			return 180;
		}

		@Override
		public void start() {
			if (!isRunning()) {
				run();
			}
		}

		@Override
		public void stop() {
			if (isRunning()) {
				if (status == Status.POLL) {
					// Jumps to the resting angle for the current status before the pending frame
					// callback is removed.
					scroller.setFinalX(fromAngle());
				} else {
					scroller.setFinalX(toAngle());
				}
				unscheduleSelf(this);
			}
		}

		@Override
		public boolean isRunning() {
			// computeScrollOffset also advances the animation, so each call moves the angle
			// forward; it turns false once the scroll has finished.
			return scroller.computeScrollOffset();
		}

		@Override
		public void run() {
			if (isRunning()) {
				scheduleSelf(this, SystemClock.uptimeMillis() + 10);
				invalidateSelf();
			}
		}

	}

	/**
	 * Footer variant: hidden until a bottom drag, its centre line measured down from the top edge,
	 * with the rotation angles reversed.
	 */
	private class OverscrollFootDrawable extends OverscrollHeadDrawable {
		public OverscrollFootDrawable(OverscrollViewInterface view, String pollText, String releaseText, Drawable arrowDown) {
			super(view, pollText, releaseText, arrowDown);
			setDrawIt(false);
		}

		@Override
		protected int calcBaseLine() {
			return getBounds().top + baseLine;
		}

		@Override
		protected int fromAngle() {
			return 180;
		}

		@Override
		protected int toAngle() {
			return 0;
		}

	}

	/**
	 * 构造一个helper工具
	 * 
	 * @param view
	 * @param pollText
	 *            没有满足刷新状态时显示的文本
	 * @param releaseText
	 *            满足刷新状态时显示的文本
	 */
	public OverscrollUtil(OverscrollViewInterface view, String pollText, String releaseText, Drawable arrowDown) {
		this.theView = view;
		// theView must be set first, because the drawable's init reads the size hooks, which use
		// theView's context.
		header = new OverscrollHeadDrawable(view, pollText, releaseText, arrowDown);
		view.setOverscrollHeader(header);
		view.setMaxOverscroll(getOverscrollHeight(), getOverscrollHeight());
		view.setOnOverscrollListener(overscrollListener);
		view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}

	/**
	 * 构造一个helper工具
	 * 
	 * @param view
	 * @param pollText
	 *            没有满足刷新状态时显示的文本
	 * @param releaseText
	 *            满足刷新状态时显示的文本
	 */
	public OverscrollUtil(OverscrollViewInterface view, String pollText, String releaseText, int arrowDown) {
		// Resolves the resource id to a Drawable through the view's Resources, then delegates.
		this(view, pollText, releaseText, view.getContext().getResources().getDrawable(arrowDown));
	}

	/***
	 * 构造一个helper工具
	 * 
	 * @param view
	 * @param pollText
	 * @param releaseText
	 * @param arrowDown
	 * @param bottomPollText
	 *            底部没有满足刷新状态时显示的文本
	 * @param bottomReleaseText
	 *            底部满足刷新状态时显示的文本
	 */
	public OverscrollUtil(OverscrollViewInterface view, String pollText, String releaseText, int arrowDown, String bottomPollText, String bottomReleaseText) {
		this(view, pollText, releaseText, view.getContext().getResources().getDrawable(arrowDown), bottomPollText, bottomReleaseText);
	}

	/**
	 * 构造一个helper工具,添加了底部支持
	 * 
	 * @param view
	 * @param pollText
	 * @param releaseText
	 * @param arrowDown
	 * @param bottomPollText
	 *            底部没有满足刷新状态时显示的文本
	 * @param bottomReleaseText
	 *            底部满足刷新状态时显示的文本
	 */
	public OverscrollUtil(OverscrollViewInterface view, String pollText, String releaseText, Drawable arrowDown, String bottomPollText, String bottomReleaseText) {
		this.theView = view;
		header = new OverscrollHeadDrawable(view, pollText, releaseText, arrowDown);
		view.setOverscrollHeader(header);
		view.setMaxOverscroll(getOverscrollHeight(), getOverscrollHeight());
		view.setOnOverscrollListener(overscrollListener);
		view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		// The footer gets the same arrowDown instance as the header, so setAlpha or setColorFilter
		// on either drawable also changes the other's arrow.
		footer = new OverscrollFootDrawable(view, bottomPollText, bottomReleaseText, arrowDown);
		view.setOverscrollFooter(footer);
	}

	/**
	 * The size and paint hooks below may be overridden; they are first called during construction.
	 */
	protected void decorateTextPaint(Context context, TextPaint textPaint) {
		textPaint.setTextSize(SystemUtil.getSizePx(context, TypedValue.COMPLEX_UNIT_SP, 12));
	}

	protected void drawBackground(Canvas canvas, Rect rect) {

	}

	protected int getMaxImageWidth() {
		return (int) SystemUtil.getSizePx(theView.getContext(), TypedValue.COMPLEX_UNIT_DIP, 32);
	}

	protected int getMaxImageHeight() {
		return (int) SystemUtil.getSizePx(theView.getContext(), TypedValue.COMPLEX_UNIT_DIP, 32);
	}

	protected int getSpaceBetweenImageText() {
		return (int) SystemUtil.getSizePx(theView.getContext(), TypedValue.COMPLEX_UNIT_DIP, 10);
	}

	protected int getOverscrollHeight() {
		return (int) SystemUtil.getSizePx(theView.getContext(), TypedValue.COMPLEX_UNIT_DIP, 100);
	}

	protected MyListAdapter getRealAdapter() throws Exception {
		// Uses reflection to call a public no-argument getAdapter on the view. A
		// HeaderViewListAdapter is unwrapped, and the cast fails if the wrapped adapter is not a
		// MyListAdapter.
		Object obj = theView.getClass().getMethod("getAdapter").invoke(theView);
		final MyListAdapter adapter;
		if (obj instanceof MyListAdapter) {
			adapter = (MyListAdapter) obj;
		} else if (obj instanceof HeaderViewListAdapter) {
			adapter = (MyListAdapter) ((HeaderViewListAdapter) obj).getWrappedAdapter();
		} else {
			throw new Exception("无法获取真实的Adapter");
		}
		return adapter;
	}

	/**
	 * 当下拉刷新的时候触发刷新动作.
	 */
	protected void onRefresh() {
		try {
			// Failures, including a missing adapter, are only printed and never reach the caller.
			getRealAdapter().requery();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 当底部上拉刷新的时候触发动作.
	 */
	protected void onRefreshLastPage() {
		try {
			MyListAdapter adapter = getRealAdapter();
			if (adapter != null) {
				// One-shot observer: the first change posts message 0 so the list scrolls forward
				// and unregisters the observer, and an invalidation just unregisters it. It is
				// registered before requeryLastPage so that a change reported during that call is
				// still seen.
				adapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						Message msg = handler.obtainMessage(0, OverscrollUtil.this);
						msg.sendToTarget();
						clean();
					}

					@Override
					public void onInvalidated() {
						clean();
					}

					private void clean() {
						adapter.unregisterDataSetObserver(this);
					}
				});
				adapter.requeryLastPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 平滑的将list滚动到底部
	 */
	private void scrollToEnd() {
		// Scrolls forward through the accessibility action rather than a direct scroll call.
		if (theView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null)) {
		}
	}

	/**
	 * Negative scrollY means overscroll past the top and positive means past the bottom;
	 * isTouchEvent separates finger drags from fling or spring-back motion.
	 */
	private OnOverscrollListener overscrollListener = new OnOverscrollListener() {

		@Override
		public void onOverscroll(int scrollX, int scrollY, boolean isTouchEvent) {
			if (footer != null) {
				// The footer is hidden on every event and only shown again by the bottom branch.
				footer.setDrawIt(false);
			}
			if (scrollY < 0) {
				isBottomPoll = false;
				if (isTouchEvent) {
					// With 100dp at density 2 (200 px), RELEASE starts at scrollY <= -160.
					// needRefresh changes only when the status changes, so it reflects the last
					// threshold crossing.
					if (header.setStatus(scrollY <= -0.8f * getOverscrollHeight() ? Status.RELEASE : Status.POLL)) {
						needRefresh = header.status == Status.RELEASE;
					}
				} else {
					// Fires once when spring-back comes within 2 px of rest. Setting status
					// directly resets the text without running the arrow animation.
					if (needRefresh && scrollY >= -2) {
						header.status = Status.POLL;
						onRefresh();
						needRefresh = false;
					}
				}
			} else if (scrollY > 0 && footer != null) { // 底部刷新处理
				if (isTouchEvent) {
					isBottomPoll = true;
					footer.setDrawIt(true);
					// Mirror of the top threshold: in the same example, RELEASE starts at scrollY
					// >= 160.
					if (footer.setStatus(scrollY >= 0.8f * getOverscrollHeight() ? Status.RELEASE : Status.POLL)) {
						needBottomRefresh = footer.status == Status.RELEASE;
					}
				} else {
					if (!needBottomRefresh) {
						footer.setDrawIt(isBottomPoll);
					} else {
						footer.setDrawIt(true);
						// Bottom refresh uses a 5 px tolerance near rest, and the footer is kept
						// visible until then.
						if (scrollY <= 5) {
							footer.status = Status.POLL;
							isBottomPoll = false;
							onRefreshLastPage();
							needBottomRefresh = false;
						}
					}
				}
			} else {
				// Covers scrollY of 0 and bottom overscroll without a footer.
				isBottomPoll = false;
			}
		}
	};

}
