/*
 * A color picker with two areas. The left area, seven eighths of the inner width, shows a
 * hue/saturation drawable, and a ring marks the chosen point on it. The right strip shows a
 * gradient from dark to bright for the current hue and saturation, and a rounded marker on it
 * shows the value. calcDrawParams runs on every size change; it lays out both areas and builds m1,
 * which maps hue/saturation to a pixel offset, and m2, which maps a touch back. A touch updates
 * hsv and the marker position hsv2, rebuilds the gradient, recomputes color, tells the listener
 * and redraws. onDraw uses colorDrawable and gradient, which are created only once the view has a
 * non-zero size.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.evrevex.njsw.R;

public class ColorSelectView extends View {
	
	private static final int STROKE_WIDTH1 = 5; //外环宽度 
	private static final int STROKE_WIDTH2 = 3; //内环宽度 
	private static final int STROKE_WIDTH_DIFF = 1; //外内环宽度差 
	
	public static interface OnColorChangeListener {
		void onColorChanged(int newColor);
	}
	
	protected enum TouchState {none, left_down, right_down};
	
	private float circleRadius;
	private OnColorChangeListener listener;
	private float width1;
	private float width2;
	private float height1;
	private int color = Color.WHITE;
	private int backgroundColor;
	
	private RectF rect = new RectF();
	private Paint paint = new Paint();
	/**
	 * Maps the point (hue 0..359.9, saturation 0..1) to a pixel offset inside the hue/saturation
	 * drawable.
	 */
	private Matrix m1 = new Matrix(); //color to touch 
	/**
	 * The inverse of m1: maps a touch offset back to (hue, saturation).
	 */
	private Matrix m2 = new Matrix(); //touch to color 
	private Drawable colorDrawable;
	/**
	 * hsv holds the current hue, saturation and value; hsv2 holds the marker offset (x, y) inside
	 * the hue/saturation area, measured from its top-left corner.
	 */
	private float[] hsv = new float[3];
	private float[] hsv2 = new float[3];
	private GradientDrawable gradient;
	private int[] gradientColors = new int[2];
	private RectF rect2 = new RectF();
	private TouchState state = TouchState.none;
	
	public ColorSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.listener = listener;
	}
	
	protected void callOnColorChanged() {
		if (listener != null) {
			listener.onColorChanged(this.color);
		}
	}
	
	public ColorSelectView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ColorSelectView(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calcDrawParams();
	}
	
	private void calcDrawParams() {
		if (getWidth() > 0 && getHeight() > 0) {
			//calc width, height params 
			circleRadius = SystemUtil.getSizePx(getContext(), TypedValue.COMPLEX_UNIT_SP, 8);
			// The width left after a circleRadius margin on each side is split into eighths: seven
			// for the hue/saturation area, and the rest, less the margins, for the value strip.
			// For example, with width 330 and radius 5, width2 is 40 and width1 is 280.
			width2 = (getWidth() - circleRadius * 2) / 8;
			width1 = width2 * 7;
			height1 = getHeight() - circleRadius * 2;
			//calc matrix 
			m1.setScale(width1 / 359.9f, height1);
			m2.setScale(359.9f / width1, 1 / height1);
			//load drawable 
			if (colorDrawable == null) {
				colorDrawable = getContext().getResources().getDrawable(R.drawable.color_select);
			}
			colorDrawable.setBounds((int)circleRadius, (int)circleRadius, (int)(circleRadius + width1), (int)(circleRadius + height1));
			//calc hsv and hsv2 
			transformColor();
			//background color 
			backgroundColor = SystemUtil.getBackgroundColor(getContext());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		//draw background
		rect.set(0, 0, getWidth(), getHeight());
		paint.setColor(backgroundColor);
		canvas.drawRect(rect, paint);
		//draw color select 
		colorDrawable.draw(canvas);
		//draw gradient select 
		gradient.draw(canvas);
		//draw hue select circle 
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(128, 200, 200, 200));
		paint.setStrokeWidth(STROKE_WIDTH1);
		// hsv2 is measured from the drawable's top-left corner, so circleRadius is added to move
		// it into view coordinates.
		canvas.drawCircle(hsv2[0] + circleRadius, hsv2[1] + circleRadius, circleRadius, paint);
		//draw lightness select round rect 
		rect2.set((float)(width1 + circleRadius * 2), hsv[2] * height1, getWidth() - circleRadius, getHeight());
		rect2.bottom = rect2.top + circleRadius * 2;
		canvas.drawRoundRect(rect2, circleRadius, circleRadius, paint);
		paint.setStrokeWidth(STROKE_WIDTH2);
		paint.setColor(Color.argb(128, 100, 100, 100));
		canvas.drawCircle(hsv2[0] + circleRadius, hsv2[1] + circleRadius, circleRadius - STROKE_WIDTH_DIFF, paint);
		// The 3px inner ring is shrunk by STROKE_WIDTH_DIFF so that it sits inside the lighter 5px
		// outer ring, which gives a two-tone outline.
		rect2.left += STROKE_WIDTH_DIFF; rect2.right -= STROKE_WIDTH_DIFF; rect2.top += STROKE_WIDTH_DIFF; rect2.bottom -= STROKE_WIDTH_DIFF;
		canvas.drawRoundRect(rect2, circleRadius, circleRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Moves the touch into drawable coordinates and clamps y to 0..height1. x has only a lower
		// bound here; processXY caps it for the hue area.
		int x = Math.max(0, (int)(event.getX() - circleRadius));
		int y = Math.min((int)height1, Math.max(0, (int)(event.getY() - circleRadius)));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Picks the area on touch-down. With radius 5 and width1 280, a touch at 289 gives x
			// 284, which is below 285, so it selects the hue/saturation area.
			if (x < circleRadius + width1) {
				state = TouchState.left_down;
			} else {
				state = TouchState.right_down;
			}
			processXY(x, y);
			break;
		case MotionEvent.ACTION_UP:
			state = TouchState.none;
			return true;
		case MotionEvent.ACTION_MOVE:
			switch (state) {
			case left_down:
			case right_down:
				processXY(x, y);
				break;
			default:
				// A move with no active touch-down is not consumed.
				return false;
			}
			break;
		}
		// Reached for a down, a move during a touch and any other action; ACTION_UP has already
		// returned.
		this.color = Color.HSVToColor(hsv);
		// A hue/saturation touch re-derives hsv and hsv2 from the new color, so the marker snaps
		// to where the color really maps. A value touch leaves the marker where it is.
		if (state == TouchState.left_down) {
			transformColor();
		}
		callOnColorChanged();
		postInvalidate();
		return true;
	}

	private void processXY(int x, int y) {
		switch (state) {
		case left_down:
			// Capping x at width1 keeps hue at 359.9 or below once mapped through m2.
			hsv2[0] = Math.min((int)width1, x);
			hsv2[1] = y;
			// The source holds three floats, so only one point is mapped: only hue and saturation
			// are written, and hsv[2] (value) is kept.
			m2.mapPoints(hsv, hsv2);
			processGradient();
			break;
		case right_down:
			// Value grows downward, 0 at the top and 1 at the bottom, to match the TOP_BOTTOM
			// gradient from value 0 to value 1.
			hsv[2] = y / height1;
			break;
		}
	}

	private void processGradient() {
		if (getWidth() > 0 && getHeight() > 0) {
			float[] hsv2 = {hsv[0], hsv[1], 0};
			gradientColors[0] = Color.HSVToColor(hsv2);
			hsv2[2] = 1;
			gradientColors[1] = Color.HSVToColor(hsv2);
			// A new drawable is built on each call, so the strip always shows the current hue and
			// saturation.
			gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
			gradient.setBounds((int)(width1 + circleRadius * 2), (int)circleRadius, (int)(getWidth() - circleRadius), (int)(getHeight() - circleRadius));
		}
	}

	public void setColor(int color) {
		this.color = color;
		transformColor();
		postInvalidate();
	}

	/**
	 * Before the first size calculation, m1 is still the identity, so hsv2 holds raw hue and
	 * saturation. calcDrawParams calls this again once the layout is known.
	 */
	private void transformColor() {
		if (m1 != null) {
			Color.colorToHSV(color, hsv);
			m1.mapPoints(hsv2, hsv);
			processGradient();
		}
	}

	public int getColor() {
		return color;
	}

}
