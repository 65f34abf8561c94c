/*
 * Overlay layout for the bookshelf open animation. The caller sets the tapped item's top-left
 * point, its size, two bitmaps and a progress proportion from 0 to 1, then enables drawing. Each
 * redraw first draws the children. It then grows a clip rectangle from the item's bounds toward
 * the full screen. In that rectangle it draws bitmap2 stretched to fill it, then bitmap1 as a
 * panel that swings shut toward the left edge. Screen size is read once at construction.
 */
package com.talrivel.android.fbreader.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class BookShelfAnimationView extends RelativeLayout{
	private int width;//屏幕宽度。
	private int height;//屏幕高度。
	private Path myPath;//在画布中截图的路径。
	private boolean isDrawBitmap=false;//是否绘画图层。

	private Matrix myMatrix;//矩阵。 
	private Point clickItemLTP=null;//点击图片的左上角坐标。
	private int bitmapWidth=0;//具体图標的寬
	private int bitmapHeight=0;//具体图標的高
	private float proportion=0;//比例
	private Bitmap bitmap1=null;//具体图標１
	private Bitmap bitmap2=null;//具体图標２

	/**
	 * Corner arrays for setPolyToPoly, reused on every frame. Each holds four x,y pairs in the
	 * order top-left, top-right, bottom-left, bottom-right.
	 */
	float[] src=new float[]{ 0,0, 0,0,  0, 0,  0, 0};
	float[] dst=new float[]{ 0,0, 0,0,  0, 0,  0, 0};

	public BookShelfAnimationView(Context context) {
		super(context);
		init();
	}

	public BookShelfAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BookShelfAnimationView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		// Uses the display size, not the view size, so the end rectangle is the whole screen.
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();  
		myPath=new Path();
		myMatrix = new Matrix(); 

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(isDrawBitmap){
			// Skips the overlay unless every input is set, both sizes are positive and the
			// proportion lies within 0 to 1.
			if(clickItemLTP==null||proportion<0||proportion>1||bitmap1==null||
					bitmap2==null||bitmapWidth<=0||bitmapHeight<=0){
				System.out.println("bitmap2 is null:"+(bitmap2==null));
				return;
			}

			BookShelfAnimation2(canvas);
		}


	}

	/**
	 * 设置是否绘画图层
	 * @param b
	 */
	public void setIsDrawBitmap(boolean b) {
		isDrawBitmap=b;
	}

	/**
	 * 设置点击图片的左上角坐标。
	 * 
	 * @param clickItemLTP
	 *            左上角坐标。
	 */
	public void setClickItemLTP(Point clickItemLTP) {
		this.clickItemLTP = clickItemLTP;
	}

	/**
	 * 设置点击图片的大小占据全屏幕的大小。
	 * 
	 * @param proportion
	 *            比例。
	 */
	public void setProportion(float proportion){
		this.proportion=proportion;
	}

	/**
	 * 设置具体的图层，注意點擊自身圖像是bitmap1，全屏圖像是bitmap2
	 * @param b1
	 */
	public void setB1(Bitmap b1) {
		this.bitmap1=b1;
	}

	/**
	 * 设置具体的图层，注意點擊自身圖像是bitmap1，全屏圖像是bitmap2
	 * @param b2
	 */
	public void setB2(Bitmap b2){
		this.bitmap2=b2;
	}

	/**
	 * @param bitmapWidth 具体图層的寬
	 */
	public void setBitmapWidth(int bitmapWidth){
		this.bitmapWidth=bitmapWidth;
	}

	/**
	 * @param bitmapHeight 具体图層的高
	 */
	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight=bitmapHeight;
	}

	/**
	 * Each edge is interpolated linearly between the item's bounds and the screen edge. For an
	 * item at (100,200) sized 120x160 on a 480x800 screen with proportion 0.5, this gives left 50,
	 * top 100, right 350 and bottom 580.
	 */
	private void BookShelfAnimation2(Canvas canvas){
		//点击项目图片的矩形信息。
		int left = clickItemLTP.x;
		int top = clickItemLTP.y;
		int right = clickItemLTP.x+bitmapWidth;
		int bottom = clickItemLTP.y+bitmapHeight;


		//按照比例算出点击项目图片变化时的矩形信息。
		int newLeft=(int)(left-left*proportion);
		newLeft=newLeft>0?newLeft:0;
		int newTop=(int)(top-top*proportion);
		newTop=newTop>0?newTop:0;
		int newRight=(int)(right+(width-right)*proportion);
		newRight=newRight<width?newRight:width;
		int newBottom=(int)(bottom+(height-bottom)*proportion);
		newBottom=newBottom<height?newBottom:height;

		//设置矩阵规则，将要变换的点为点击项目图片所在的位置。
		//区域的左上角
		myPath.reset();
		myPath.moveTo(newLeft, newTop);
		//区域的右上角
		myPath.lineTo(newRight, newTop);
		//区域的右下角
		myPath.lineTo(newRight, newBottom);
		//区域的左下角
		myPath.lineTo(newLeft, newBottom);
		//区域的左上角
		myPath.lineTo(newLeft, newTop);


		// Maps bitmap2's full corners onto the rectangle, so it is scaled to fill it exactly.
		src[0]=0;  src[1]=0;//左上角
		src[2]=bitmap2.getWidth();  src[3]=0;//右上角
		src[4]=0;  src[5]=bitmap2.getHeight();//左下角
		src[6]=bitmap2.getWidth();  src[7]=bitmap2.getHeight();//右下角

		dst[0]=newLeft;  dst[1]=newTop;//左上角
		dst[2]=newRight;  dst[3]=newTop;//右上角
		dst[4]=newLeft;  dst[5]=newBottom;//左下角
		dst[6]=newRight;  dst[7]=newBottom;//右下角

		canvas.save();//保存画布
		canvas.clipPath(myPath);//在画布中绘画截图路径

		// src.length>>1 is 4, the number of point pairs, which lets the matrix map any
		// quadrilateral.
		myMatrix.setPolyToPoly(src, 0, dst, 0, src.length>>1);//设置矩阵规则
		canvas.drawBitmap(bitmap2, myMatrix, null);//绘画具具体图片到画布中

		src[0]=0;  src[1]=0;//左上角
		src[2]=bitmap1.getWidth();  src[3]=0;//右上角
		src[4]=0;  src[5]=bitmap1.getHeight();//左下角
		src[6]=bitmap1.getWidth();  src[7]=bitmap1.getHeight();//右下角

		// Keeps the left edge fixed and moves the right edge left by cos(proportion·π/2). In the
		// example above, proportion 0.5 puts it at x ≈ 262; at 1 it meets the left edge.
		float pathWidth = newRight - newLeft;
		float endX = (float) (newLeft + pathWidth * Math.cos(proportion * 3.1415926 / 2));
		dst[0]=newLeft;  dst[1]=newTop;//左上角
		// The right corners spread apart by up to 30 px above and 180 px below, growing with
		// sin(proportion·π/2). The clip cuts off the parts outside the rectangle.
		dst[2]=endX;  dst[3]=(float) newTop - (float) (30 * Math.sin(proportion * 3.1415926 / 2));//右上角
		dst[4]=newLeft;  dst[5]=newBottom;//左下角
		dst[6]=endX;  dst[7]=(float) newBottom + (float) (180 * Math.sin(proportion * 3.1415926 / 2));//右下角

		// The same clip is set again, so bitmap1 is limited to the rectangle and drawn over
		// bitmap2.
		canvas.restore();//恢复画布
		canvas.save();//保存画布
		canvas.clipPath(myPath);//在画布中绘画截图路径

		myMatrix.setPolyToPoly(src, 0, dst, 0, src.length>>1);//设置矩阵规则
		canvas.drawBitmap(bitmap1, myMatrix, null);//绘画具具体图片到画布中

		canvas.restore();//恢复画布

	}
}
