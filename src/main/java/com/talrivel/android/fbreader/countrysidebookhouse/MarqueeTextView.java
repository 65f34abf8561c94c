/*
 * A single-line text view that scrolls the "name" values of a list of maps from right to left, one
 * after another, and reports taps on them. onSizeChanged takes the paint, view width and baseline,
 * and setData is accepted only after that. onDraw moves both strings by 3 pixels per frame and
 * redraws itself while isStarting is set. When the current string leaves the left edge, setText1
 * promotes the following string in its place without a jump. onTouchEvent pauses scrolling on
 * touch-down, treats a short press as a click on whichever string shows more, and resumes
 * scrolling on release.
 */
package com.talrivel.android.fbreader.countrysidebookhouse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MarqueeTextView extends TextView
{

    private OnItemClickListener mItemClick;
    private List<Map<String, Object>> mList;
    private int currentItem = 0;
    private int nextItem = 0;
    private float textLength = 0f;
    private int viewWidth = 0;
    /**
     * step increases from temp. The current string is drawn at x = temp - step, and temp2 is the
     * step at which its right end reaches x = 0.
     */
    private float step = 0f;
    private float y = 0f;
    private float temp = 0f;
    private float temp2 = 0f;
    public boolean isStarting = false;
    private Paint paint = null;
    private String text1;
    private String text2 = "";
    /**
     * The pixel gap between the end of the current string and the start of the next one.
     */
    private float sizeLength;
    private long starTime = 0;
    /**
     * Longest press, in milliseconds, that still counts as a click.
     */
    private final int TIME_SLOP = 500;

    public MarqueeTextView(Context context)
    {
        super(context);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public void init()
    {
        this.setSingleLine();
        this.setHorizontalFadingEdgeEnabled(true);
        this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 makes TextView's marquee repeat without end.
        this.setMarqueeRepeatLimit(-1);
    }

    public void setItemLength(int length)
    {
    	sizeLength = length;
    }
    
    /**
     * This recalculates the geometry for the current item and starts step at temp, so the string
     * begins at x = 0. sizeLength is reset here to 200, which replaces any earlier setItemLength
     * value. For example, width 480 and text 100 give temp 580 and temp2 680.
     */
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		
        paint = this.getPaint();
		paint.setTextSize(this.getTextSize());
		paint.setColor(this.getCurrentTextColor());
		paint.setTypeface(this.getTypeface());
		text1 = (mList != null && mList.size() != 0) ? (String) mList.get(currentItem).get("name") : getText().toString();
		
		textLength = paint.measureText(text1);
		sizeLength = 200;
		
		y = this.getTextSize() + this.getPaddingTop();
		
		step = viewWidth + textLength;
		temp = viewWidth + textLength;
		temp2 = viewWidth + textLength * 2;
		

	}
    
    /**
     * position is the current x of the incoming string. Setting step to temp - position draws the
     * new current string at that same x. For example, if step reaches 682 with temp2 680, the next
     * string is at 198. With a new length of 150, temp becomes 630 and step becomes 432, so it is
     * still drawn at 198.
     */
    private void setText1(String t, float position)
    {
    	text1 = t;
    	
    	textLength = paint.measureText(text1);
		currentItem = nextItem;
		temp = viewWidth + textLength;
		temp2 = viewWidth + textLength * 2;
		step = temp - position;
		
		setText2();
    }
    
    /**
     * The index wraps to 0 at the end of the list, so with a single item the same text follows
     * itself.
     */
    private void setText2()
    {
    	nextItem = currentItem + 1;
		if (nextItem >= mList.size())
		{
			nextItem = 0;
		}
		text2 = (String) mList.get(nextItem).get("name");
    }

    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect)
    {
    }

    public void startScroll()
    {
        isStarting = true;
        invalidate();
    }

    public void stopScroll()
    {
        isStarting = false;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
    	
    	// super.onDraw is not called, so only these strings are painted, with the paint taken in
    	// onSizeChanged.
    	canvas.drawText(text1, temp - step, y, paint);
    	
    	// The next string's x is temp2 - step + sizeLength. It becomes visible once that x is at
    	// most viewWidth, which is this condition rearranged.
    	if (step >= temp2 + sizeLength - viewWidth)
    	{
    		canvas.drawText(text2, temp2 - step + sizeLength, y, paint);
    	}

        if (isStarting)
        {
            step+=3; 
            
        	if (step > temp2)
            {
        		setText1(text2, temp2 - step + sizeLength);
            }
        	
        	invalidate();
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean flag = true;
		
		// Without data, normal TextView touch handling applies. With data, every event is consumed
		// because flag stays true.
		if (mList == null ||mList.size() == 0)
		{
			flag = super.onTouchEvent(event);
		}
		else
		{
			switch (event.getAction()) 
			{	
				case MotionEvent.ACTION_DOWN:
					System.out.println("ACTION_DOWN");
					starTime = System.currentTimeMillis();
					this.stopScroll();
					break;
				case MotionEvent.ACTION_MOVE: 
					break;
		        case MotionEvent.ACTION_UP: 
		        	if (System.currentTimeMillis() - starTime <= TIME_SLOP)
		        	{
						if (mItemClick != null)
						{
							// offset1 is how far the current string reaches into the view. offset2
							// is the width from the next string's start to the right edge. For
							// example, with width 480, temp2 680 and step 600, the values are 80
							// and 200, so the next item is reported.
							float offset1 = temp2 - step;
							float offset2 = viewWidth - temp2 + step - sizeLength;
							
							// the item occupying more of the visible area gets the click
							if (offset1 >= offset2)
							{
								mItemClick.onItemClick(mList.get(currentItem), currentItem);
							}
							else
							{
								mItemClick.onItemClick(mList.get(nextItem), nextItem);
							}
						}
		        	}

		        	// Scrolling resumes on every release, whether it counted as a click or not.
		        	this.startScroll();
		            break;
		    }
		}
		
		return flag;
	}

	/**
	 * Data is ignored and scrolling stops when the list is empty or when no size has been measured
	 * yet, because paint is still null. An accepted list restarts from item 0 at x = 0.
	 */
	public void setData(List<Map<String, Object>> data)
	{
		if (data != null && data.size() != 0 && paint != null)
		{
			mList = data;
			text1 = (String) mList.get(0).get("name");
			
			textLength = paint.measureText(text1);
			currentItem = 0;
			step = viewWidth + textLength;
			temp = viewWidth + textLength;
			temp2 = viewWidth + textLength * 2;
			
			setText2();
			startScroll();
		}
		else
		{
			isStarting = false;
		}
	}
	
    /*
     *点击事件监听
     */
    public interface OnItemClickListener 
    {
    	 void onItemClick(Map<String, Object> item, int index);
    }

    public void setOnItemClickListener(OnItemClickListener itemclick)
    {
    	mItemClick = itemclick;
    }
}
