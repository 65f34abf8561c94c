/*
 * A RelativeLayout that shows or hides itself and records which one it did last. Callers first
 * call setmHeight once the view has been laid out. After that, startAnimationPushIn and
 * startAnimationPushOut either run a DropDownAnimation or simply change visibility, depending on
 * the stored height. getStatus reports false after a push-in and true after a push-out. It starts
 * as true.
 */
package com.talrivel.android.fbreader.countrysidebookhouse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class AnimationRelativeLayout extends RelativeLayout{
	private Animation animationDown;
	private Animation animationUp;
	private int mHeight = 0;
	private boolean isStatus = true;
	/**
	 * Takes the current laid-out height, so it reads 0 before layout. Heights over 100 get 20
	 * extra pixels. For example, 150 becomes 170, while 80 stays 80 and later selects the plain
	 * visibility path.
	 */
	public void setmHeight() {
		this.mHeight = this.getHeight();
		if(mHeight >100){
			this.mHeight+=20;
		}
	}

	public AnimationRelativeLayout(Context context) {
		super(context);
	}

	public AnimationRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public boolean getStatus(){
		return isStatus;
	}
	public void setStatus(boolean isStatus){
		this.isStatus = isStatus;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	 
	}
	
	/**
	 * Uses the animation only when the stored height is over 100. Both animations are built once,
	 * using the height at the time of their first use, so a later setmHeight call does not change
	 * them.
	 */
	public void startAnimationPushIn(){
		if(mHeight>100){
			this.clearAnimation();
			if(animationDown == null){
				animationDown = new DropDownAnimation(this, mHeight, true);
				animationDown.setDuration(10);
			}
			isStatus = false;
			this.startAnimation(animationDown);
		}else{
			isStatus = false;
			this.setVisibility(View.VISIBLE);
		}
	
		
	}
	
	/**
	 * This mirrors push-in: the upward DropDownAnimation when the height is over 100, otherwise
	 * GONE. In both branches the status becomes true.
	 */
	public void startAnimationPushOut(){
		if(mHeight>100){
			if(animationUp==null){
				
		    	 animationUp =  new DropDownAnimation(this, mHeight, false);
		    	 animationUp.setDuration(10);
			}
			isStatus = true;
			this.startAnimation(animationUp);
		}else{
			isStatus = true;
			this.setVisibility(View.GONE);
		}
	
	}
	

}
