/*
 * Draws a vertical page turn in which the screen folds along its horizontal middle line. The drag
 * distance times 1.5 sets where the fold reaches. doStep moves the touch point, either from the
 * raw drag end or from a Scroller once the turn finishes on its own. Each drawInternal call fills
 * the background, then draws the squeezed folding half, the revealed strip of the next page, the
 * rest of the current page and a shadow band. isUp and the src/dst arrays are shared state that
 * carries values between these draw steps.
 */
package com.evrevex.njsw.util.fbreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.widget.Scroller;

import com.talrivel.android.util.GLUtil;
import com.talrivel.fbreader.fbreader.ScrollingPreferences;
import com.talrivel.zlibrary.core.view.ZLView;

import javax.microedition.khronos.opengles.GL10;

public class UpDownSlide extends AnimationProvider {
	
	private Bitmap mCurPageBitmap = null;
	private Bitmap mNextPageBitmap = null;

	/**
	 * Dragged point, copied from myEndX/myEndY in doStep; every draw step measures its distance
	 * from myStartY.
	 */
	private PointF mTouch = new PointF(); // 拖拽点

	/**
	 * Set by setupInternal so that the first frame of each turn picks the fold direction from the
	 * actual drag, overriding the guess made in setupAnimatedScrollingStart.
	 */
	private boolean isFrist = true;
	private boolean isUp = true;
	/**
	 * Fold offset in pixels, rewritten by drawRufflePage, drawNextPage and drawCurrentPage, each
	 * with its own clamping.
	 */
	private float mDistance;
	private static final int delayMillisMax = 800;
	private static final int delayMillisMin = 200;
	private float mMiddleH;
	
	public UpDownSlide(BitmapManager bitmapManager) {
		super(bitmapManager);
		mTouch.x = 0.01f;
		mTouch.y = 0.01f;
		mFrontShadowColors = new int[] { 0x40111111, 0x111111 };
		mFrontShadowDrawableHTB = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,mFrontShadowColors);
		mFrontShadowDrawableHTB.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		mFrontShadowDrawableHBT = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,mFrontShadowColors);
		mFrontShadowDrawableHBT.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}

	/**
	 * Re-arms the first-frame direction check for the next turn.
	 */
	@Override
	protected void setupInternal() {
		isFrist = true;
	}

	@Override
	protected void startManualScrollingInternal(int x, int y) {
		
	}

	@Override
	protected void scrollToInternal(int x, int y) {
		
	}

	
	/**
	 * Finishes a released turn by scrolling the touch point far enough that the fold reaches the
	 * far edge. For example, with myHeight 1000, myStartY 100 and touch y 400, dy = 1000 - 300 =
	 * 700. The speed option 1..10 maps linearly to a full-turn time of 800..200 ms: speed 5 gives
	 * 800 - 4*600/9 = 534. If 40% is already scrolled, the duration is 60*534/100 = 320 ms.
	 */
	@Override
	protected void startAnimatedScrollingInternal(int speed) {
		mTouch.x = myEndX;
		mTouch.y = myEndY;
		int dx = 0;
		int dy = 0;
		if(isUp){
			dy = (int) (this.myHeight - (mTouch.y - myStartY));
			// Clamping keeps the scroll from moving back toward the start when the drag has
			// already overshot.
			if(dy<0)dy = 0;
		}else{
			dy = (int) (myStartY - mTouch.y - this.myHeight);
			if(dy>0)dy = 0;
		}
		int animationSpeed = ScrollingPreferences.Instance().AnimationSpeedOption.getValue();
		int theDelayMillis = delayMillisMax - (animationSpeed-1)*(delayMillisMax-delayMillisMin)/(10-1);
		final int duration = (100-getScrolledPercent()) * theDelayMillis / 100;
		mScroller.startScroll((int)mTouch.x,(int)mTouch.y, dx,dy,duration);
		doStep();
	}

	@Override
	protected void setupAnimatedScrollingStart(Integer x, Integer y) {
		final ZLView.Direction dir = myDirection;
		// Without a real touch point, a synthetic start 3 px from the edge picked by the speed
		// sign is used.
		if(x==null||y==null){
			if (dir.IsHorizontal) {
				x = mySpeed < 0 ? myWidth - 3 : 3;
				y = 1;
			} else {
				x = 1;
				y = mySpeed < 0 ? myHeight - 3 : 3;
			}
		}
		myEndX = myStartX = x;
		myEndY = myStartY = y;
		// Provisional direction from the horizontal position. drawRufflePage replaces it on the
		// first frame when the touch y differs from the start.
		if(x<=myWidth/2){
			isUp = true;
		}else{
			isUp = false;
		}
	}

	/**
	 * Must be declared above mScroller, because field initializers run in textual order and the
	 * Scroller takes this interpolator.
	 */
	HorizontalAnimationProvider.MyXInterpolator myInterpolator = new HorizontalAnimationProvider.MyXInterpolator();
	private int[] mFrontShadowColors;

	
	private GradientDrawable mFrontShadowDrawableHTB;

	
	private GradientDrawable mFrontShadowDrawableHBT;

	

	private Scroller mScroller = new Scroller(getContext(), myInterpolator);
	
    @Override
    void doStep() {
    
        if (!getMode().Auto) {
        	mTouch.x = myEndX;
    		mTouch.y = myEndY;
        } else if (mScroller.computeScrollOffset()) {
			myEndX =  mScroller.getCurrX();
			myEndY =  mScroller.getCurrY();
			mTouch.x = myEndX;
    		mTouch.y = myEndY;
        } else {
            terminate();
        }
       
    }
    
private Path mPath0 = new Path();    

private Matrix mMatrix=new Matrix();
GradientDrawable mCurrentPageShadow;
	@Override
	protected void drawInternal(Canvas canvas) {
		mCurPageBitmap = getBitmapFrom(); 
		mNextPageBitmap= getBitmapTo();
		
		mMiddleH = myHeight / 2;
		// The background takes the average colour of the current page's top-left corner, so
		// uncovered areas blend with the page.
		canvas.drawColor( ZLAndroidColorUtil.rgb( ZLAndroidColorUtil.getAverageColor(mCurPageBitmap)));

		drawRufflePage(canvas, mCurPageBitmap, mNextPageBitmap);
		drawNextPage(canvas, mNextPageBitmap);
		drawCurrentPage(canvas, mCurPageBitmap);
		drawPageShadow(canvas);

		mCurPageBitmap = null;
        mNextPageBitmap = null;

	}
	int shadowup;
	int shadowdown;
	/**
	 * Corner pairs for setPolyToPoly. drawRufflePage overwrites all eight values before each use,
	 * so the values set at construction do not matter.
	 */
	float src[] = { 
			0,0,
			myWidth,0,
			0,myHeight/2,
			myWidth,myHeight/2
			};
	float dst[] = {
			0,mDistance,
			myWidth,mDistance,
			0,myHeight/2,
			myWidth,myHeight/2
			};
	//涟漪片
	private void drawRufflePage(Canvas canvas, Bitmap curbitmap, Bitmap nextbitmap) {
							// Draws the folding half as a perspective-free squeeze: four source
							// corners of a half page are mapped onto the band between the fold and
							// the middle line.
							mPath0.reset();
							Bitmap bitmap = curbitmap;
							// On the first frame, moving below the start means an upward fold and
							// moving above it means a downward one. Equal y keeps the earlier
							// guess.
							if (isFrist) {
								isFrist = false;
								if (mTouch.y > myStartY) {
									isUp = true;
								} else if (mTouch.y < myStartY) {
									isUp = false;
								}
							}
							if (isUp) {
								if (mTouch.y < myStartY) {
									// Dragging against the fold direction collapses the band to
									// almost zero height instead of a negative one.
									mDistance = 0.001f;
								} else {
									mDistance = mTouch.y - myStartY;
									mDistance*=1.5;
									// The fold stays one pixel inside the page.
									if(mDistance>=myHeight-1)mDistance = myHeight-1;
								}
								// Before the fold passes the middle, the current page's top half
								// is squeezed into mDistance..middle. With myHeight 1000, myStartY
								// 200 and touch 400, mDistance is 300, so rows 0..500 are drawn
								// into rows 300..500.
								if (mDistance < mMiddleH) {
									mPath0.moveTo(0, mDistance);
									mPath0.lineTo(0,  myHeight / 2);
									mPath0.lineTo(myWidth, myHeight / 2);
									mPath0.lineTo(myWidth, mDistance);
									mPath0.lineTo(0, mDistance);
									// A 27 px shadow sits just above the fold edge, darkest at the
									// edge because the gradient runs bottom to top.
									shadowup = (int) (mDistance-27);
									shadowdown = (int) mDistance;
									mCurrentPageShadow = mFrontShadowDrawableHBT;
									
									src[0]=0;
									src[1]=0;
									
									src[2]=myWidth;
									src[3]=0;
									
									src[4]=0;
									src[5]=myHeight/2;
									
									src[6]=myWidth;
									src[7]=myHeight/2;
									
									dst[0]=0;
									dst[1]=mDistance;
									
									dst[2]=myWidth;
									dst[3]=mDistance;
									
									dst[4]=0;
									dst[5]=myHeight/2;
									
									dst[6]=myWidth;
									dst[7]=myHeight/2;
								} else {
									mPath0.moveTo(0, myHeight / 2);
									mPath0.lineTo(0, mDistance);
									mPath0.lineTo(myWidth, mDistance);
									mPath0.lineTo(myWidth, myHeight / 2);
									mPath0.lineTo(0, myHeight / 2);
									 bitmap=nextbitmap;
									shadowup = (int) mDistance;
									shadowdown = (int) (mDistance+35);
									
									
									mCurrentPageShadow = mFrontShadowDrawableHTB;
									 
									src[0]=0;
									src[1]=myHeight/2;
									
									src[2]=myWidth;
									src[3]=myHeight/2;
									
									src[4]=0;
									src[5]=myHeight;
									
									src[6]=myWidth;
									src[7]=myHeight;
									
									dst[0]=0;
									dst[1]=myHeight/2;
									
									dst[2]=myWidth;
									dst[3]=myHeight/2;
									
									dst[4]=0;
									dst[5]=mDistance;
									
									dst[6]=myWidth;
									dst[7]=mDistance;
								}
							} else {
								// Mirror of the upward case, measured from the bottom edge.
								if (mTouch.y > myStartY) {
									mDistance = 0.001f;
								} else {
									mDistance = myStartY - mTouch.y;
									mDistance*=1.5;
									if(mDistance>=myHeight-1)mDistance = myHeight-1;
								}
								if (mDistance < mMiddleH) {
									mPath0.moveTo(0, myHeight - mDistance);
									mPath0.lineTo(myWidth, myHeight - mDistance);
									mPath0.lineTo(myWidth, myHeight / 2);
									mPath0.lineTo(0, myHeight / 2);
									mPath0.lineTo(0, myHeight - mDistance);
									bitmap = curbitmap;
									shadowup = (int) (myHeight - mDistance);
									shadowdown = (int) (myHeight - mDistance+35);
									mCurrentPageShadow = mFrontShadowDrawableHTB;
									src[0]=0;
									src[1]=myHeight/2;
									
									src[2]=myWidth;
									src[3]=myHeight/2;
									
									src[4]=0;
									src[5]=myHeight;
									
									src[6]=myWidth;
									src[7]=myHeight;
									
									dst[0]=0;
									dst[1]=myHeight/2;
									
									dst[2]=myWidth;
									dst[3]=myHeight/2;
									
									dst[4]=0;
									dst[5]=myHeight - mDistance;
									
									dst[6]=myWidth;
									dst[7]=myHeight - mDistance;
								} else {
									mPath0.moveTo(0, myHeight - mDistance);
									mPath0.lineTo(0, myHeight / 2 + 1);
									mPath0.lineTo(myWidth, myHeight / 2 + 1);
									mPath0.lineTo(myWidth, myHeight - mDistance);
									mPath0.lineTo(0, myHeight - mDistance);
									bitmap = nextbitmap;
									shadowup = (int) (myHeight - mDistance-35);
									shadowdown = (int) (myHeight - mDistance);
									mCurrentPageShadow = mFrontShadowDrawableHBT;
									  
									 

									src[0]=0;
									src[1]=0;
									
									src[2]=myWidth;
									src[3]=0;
									
									src[4]=0;
									src[5]=myHeight/2;
									
									src[6]=myWidth;
									src[7]=myHeight/2;
									
									dst[0]=0;
									dst[1]=myHeight - mDistance;
									
									dst[2]=myWidth;
									dst[3]=myHeight - mDistance;
									
									dst[4]=0;
									dst[5]=myHeight/2;
									
									dst[6]=myWidth;
									dst[7]=myHeight/2;

								}
							}
							mPath0.close();
							canvas.restore();
							canvas.save();
							canvas.clipPath(mPath0, Region.Op.REPLACE);
							

							// Four point pairs (src.length / 2) give a full perspective mapping
							// between the two quadrilaterals.
							mMatrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
							
							if (bitmap != null) {
								canvas.drawBitmap(bitmap, mMatrix, null);
							}
							canvas.restore();
	}
	
	// 绘制下一页
		private void drawNextPage(Canvas canvas, Bitmap bitmap) {
			mPath0.reset();

			if (isUp) {
				this.mDistance = mTouch.y - myStartY;
				mDistance*=1.5;
				if(mDistance>myHeight/2)mDistance = myHeight/2;
				mPath0.moveTo(0, 0);
				mPath0.lineTo(0, mDistance);
				mPath0.lineTo(myWidth, mDistance);
				mPath0.lineTo(myWidth, 0);
				mPath0.lineTo(0, 0);
				
			} else {
				float distance = myStartY - mTouch.y;
				distance*=1.5;
				if(distance>myHeight/2)distance = myHeight/2;
				mPath0.moveTo(0, myHeight);
				mPath0.lineTo(myWidth, myHeight);
				mPath0.lineTo(myWidth, myHeight - distance);
				mPath0.lineTo(0, myHeight - distance);
				mPath0.lineTo(0, myHeight);
			}
			
			canvas.save();
			canvas.clipPath(mPath0, Region.Op.REPLACE);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.restore();
		
		}

		// 绘制当前页动画
	private void drawCurrentPage(Canvas canvas, Bitmap bitmap) {
		mPath0.reset();

		// 当前页动画Region
		if (isUp) {
			mDistance = mTouch.y - myStartY;
			mDistance*=1.5;
			if (mDistance < mMiddleH) {
				mPath0.moveTo(0, myHeight / 2);
				mPath0.lineTo(0, myHeight);
				mPath0.lineTo(myWidth, myHeight);
				mPath0.lineTo(myWidth, myHeight / 2);
				mPath0.lineTo(0, myHeight / 2);
			} else {
				mPath0.moveTo(0, mDistance);
				mPath0.lineTo(0, myHeight);
				mPath0.lineTo(myWidth, myHeight);
				mPath0.lineTo(myWidth, mDistance);
				mPath0.lineTo(0, mDistance);
			}
		} else {
			this.mDistance = myStartY - mTouch.y;
			mDistance*=1.5;
			if (mDistance < mMiddleH) {
				mPath0.moveTo(0, 0);
				mPath0.lineTo(0, myHeight / 2);
				mPath0.lineTo(myWidth, myHeight / 2);
				mPath0.lineTo(myWidth, 0);
				mPath0.lineTo(0, 0);
			} else {
				mPath0.moveTo(0, 0);
				mPath0.lineTo(0, myHeight - mDistance);
				mPath0.lineTo(myWidth, myHeight - mDistance);
				mPath0.lineTo(myWidth, 0);
				mPath0.lineTo(0, 0);
			}
		}

		canvas.save();
		canvas.clipPath(mPath0, Region.Op.REPLACE);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.restore();
		
	}

	/**
	 * The path is not reset here, so it adds to the region left by drawCurrentPage. setBounds
	 * limits the gradient itself to shadowup..shadowdown.
	 */
	private void drawPageShadow(Canvas canvas) {
		mPath0.moveTo(0, shadowup);
		mPath0.lineTo(0, shadowdown);
		mPath0.lineTo(myWidth, shadowdown);
		mPath0.lineTo(myWidth, shadowup);
		mPath0.lineTo(0, shadowup);

		// 在截取的区域绘制阴影
		canvas.save();
		canvas.clipPath(mPath0, Region.Op.REPLACE);
		mCurrentPageShadow.setBounds(0, shadowup, myWidth, shadowdown);
		mCurrentPageShadow.draw(canvas);
		canvas.restore();
	}
	
	@Override
	ZLView.PageIndex getPageToScrollTo(int x, int y) {
		if(myDirection == null){
			return ZLView.PageIndex.current;
		}
		return  myStartY < y ? ZLView.PageIndex.previous : ZLView.PageIndex.next;
	}
	
	@Override
	protected void drawGLFrame(GL10 gl) {
		if(myWidth<=0||myHeight<=0){
			return;
		}
		if(myBitmap==null||oldWidth!=myWidth||oldHeight!=myHeight){
			myBitmap = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.ARGB_8888);
			oldWidth = myWidth;
			oldHeight = myHeight;
		}
		if(myBitmap!=null){
			if(inProgress()){
				Canvas canvas = new Canvas(myBitmap);
				draw(canvas);
				GLUtil.drawBitmap(gl, myBitmap,myWidth,myHeight);
			}else{
				Bitmap bitmap = getBitmapFrom();
				
				GLUtil.drawBitmap(gl, bitmap,myWidth,myHeight);
			}
		}
	}
	
	Bitmap myBitmap;
	int oldWidth;
	int oldHeight;
}
