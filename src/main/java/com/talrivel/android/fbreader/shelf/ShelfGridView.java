/*
 * Grid that paints a tiled shelf drawable behind its items, each tile one third of the view's
 * width and height. onLayout recomputes that size and asks a ShelfAdapter to rebind, so getView,
 * which reads shelfWidth and shelfHeight directly, resizes its covers. Drawing happens before the
 * children are drawn, so books appear on top of the shelves.
 */
package com.talrivel.android.fbreader.shelf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.evrevex.njsw.R;

public class ShelfGridView extends GridView {
	private Drawable shelfBackground;
	/**
	 * Package-private so ShelfAdapter can read them; -1 until the first layout or draw sets them.
	 */
	int shelfWidth=-1; 
	int shelfHeight=-1; 

	public ShelfGridView(Context context) {
		super(context);
		init(context);
	}

	public ShelfGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load(context, attrs, 0);
		init(context);
	}

	public ShelfGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		load(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
	}

	private void load(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShelfView, defStyle, 0);
		// Index 0 of the ShelfView styleable holds the shelf drawable; it stays null if the
		// attribute is absent.
		shelfBackground = a.getDrawable(0);
		a.recycle();
	}

	public Drawable getShelfbackground() {
		return shelfBackground;
	}
	protected void setShelfbackground(Drawable shelfbackground) {
		this.shelfBackground = shelfbackground;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {


		int wCount = this.getChildCount();
	    int top = wCount > 0 ? this.getChildAt(0).getTop() : 0;
	    
	    final int width = getWidth();
	    final int height = getHeight();
		
		

		Paint dpaint = new Paint();
		int color = getResources().getColor(R.color.shelfTitleColor);
		dpaint.setColor(color);
		canvas.drawColor(color);

		if(shelfBackground!=null)
		{
			// Covers a draw that happens before any layout has set the size.
			if(shelfHeight<=0)
			{
				shelfWidth = width/3;
				shelfHeight = height/3;
			}


		}	



		// Tile the shelf background row by row, following the scroll offset
		if(shelfBackground!=null && shelfHeight>0)
		{
			// Starts at the first child's top, which goes negative as the grid scrolls, so shelves
			// move with the items. Height 900 gives 300-pixel rows, and with a top of -120 tiles
			// are drawn at -120, 180, 480 and 780.
			for (int i = top; i <= height ; i =i+ shelfHeight) {
				shelfBackground.setBounds(0, i, width, i + shelfHeight);
				shelfBackground.draw(canvas);
			}
		}

		super.dispatchDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int height = b - t;  
		int width = r - l;  
		{

			shelfWidth = width/3;
			shelfHeight = height/3;
		}


		// Rebinds only when the bounds changed, so rows pick up the new shelf size.
		if(changed)
		{
			ListAdapter adapter=getAdapter();
			if(adapter instanceof ShelfAdapter)
			{
				((ShelfAdapter)adapter).notifyDataSetChanged();
			}
		}
	}
}
