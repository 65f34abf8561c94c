/*
 * Layout that draws its child views first and then paints the foreground bitmap over them. A
 * vertical band from x 0 to distance is cut out of the foreground, letting the children show
 * through. setForeground and setBackground store the bitmaps and also write each non-null one to
 * external storage as a PNG. Drawing happens only once both bitmaps are set. The band moves with
 * setDistance and shows on the next redraw.
 */
package com.talrivel.android.fbreader.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BookListAnimation extends RelativeLayout{
	/**
	 * The background is only checked for null before drawing; only the foreground is painted.
	 */
	private Bitmap foreground,background;//前景和背景图片。
	private int width;//视图宽度。
	private int height;//视图高度。
	private Path myPath;//在画布中截图的路径。
	private boolean isDrawBitmap=false;//是否绘画Bitmap。
	
	private int distance;//X轴上的偏移量。
	
	public BookListAnimation(Context context) {
		super(context);
		init();
	}

	public BookListAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BookListAnimation(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		myPath=new Path();
		
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// isDrawBitmap is printed but does not change what is drawn.
		System.out.println("isDrawBitmap:"+isDrawBitmap);
		System.out.println("刷新画面");
	
		if(foreground==null||background==null){
			System.out.println("foreground is null or background is null");
			return;
		}
		
    	drawAnimation(canvas);

	}
	
	/**
	 * 
	 * 函数名：setForeground
	 * 功能：设置前景図片。前景図片其实就是原图片加上X轴方向上的位移
	 * 输入参数：Bitmap foreground：前景图片
	 * 返回值说明：无
	 */
	public void setForeground(Bitmap foreground) {
		
		// The bitmap is written out every time it is set. A failed write is ignored, and the
		// bitmap is still kept.
		this.foreground = foreground;
		try {
			saveMyBitmap(foreground,System.currentTimeMillis());
		} catch (IOException e) {
		}
		
	}
	
	/**
	 * 
	 * 函数名：setBackground
	 * 功能：设置背景図片
	 * 输入参数：Bitmap background：背景图片
	 * 返回值说明：
	 */
	public void setBackground(Bitmap background) {
		this.background = background;
		if(background!=null){
			try {
				saveMyBitmap(background,System.currentTimeMillis());
			} catch (IOException e) {
			}
		}
		
	}
	
	/**
	 * 
	 * 函数名：setIsDrawBitmap
	 * 功能：设置是否绘画Bitmap
	 * 输入参数：boolean isDrawBitmap:是否绘画
	 * 返回值说明：无
	 */
	public void setIsDrawBitmap(boolean isDrawBitmap) {
		this.isDrawBitmap = isDrawBitmap;
	}
	
	/**
	 * 
	 * 函数名：setDistance
	 * 功能：设置X轴上的偏移量
	 * 输入参数：int distance：偏移量
	 * 返回值说明：无。
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}


	
	/**
	 * 
	 * 函数名：drawAnimation
	 * 功能：绘画具体动画效果画面，内其实就是在Canvas中挖了一个洞，这个洞有前景
	 * 的第一屏图片，总之无论偏移量等于多少，这个洞都显示的是前景的第一屏图片。
	 * 内外的画面就得靠具体的去在xml中去添加View了，这个方法作为一个自定义View
	 * 点睛之处，就描述了上面说的这些。
	 * 输入参数：Canvas canvas：画布。
	 * 返回值说明：无。
	 */
	private void drawAnimation(Canvas canvas) {
		width=getWidth();
		height=getHeight();
		
		// Clamps the band to the view width, so for a width of 480 a distance of 600 becomes 480.
		if(distance>=width){
			distance=width;
		}
		if(distance<=-width){
			distance=-width;
		}
		
		// Rectangle from x 0 to distance over the full height. A negative distance puts it left of
		// the view.
		myPath.reset();
		myPath.moveTo(0, 0);
		myPath.lineTo(distance, 0);
		myPath.lineTo(distance, height);
		myPath.lineTo(0, height);
		myPath.lineTo(0, 0);
		
		canvas.save();//保存画布
		// XOR with the full-view clip leaves everything outside the band. With a width of 480 and
		// a distance of 120, the foreground shows from x 120 to 480.
		canvas.clipPath(myPath,Region.Op.XOR);//在画布中绘画截图路径，画布进行“XOR”操作后只绘画不在myPath中的部分
		canvas.drawBitmap(foreground, 0, 0, null);
		canvas.restore();//恢复画布
		
	}

	
	/** 
	 * 将Bitmap转化成PNG图片保存在手机的SD卡中 
	 * @param mBitmap 
	 * @param time 
	 * @throws IOException
	 */  
	public void saveMyBitmap(Bitmap mBitmap,long time) throws IOException{  
		
		// The name is a fixed prefix plus the millisecond time, so each call writes a new file.
		File f = new File("/sdcard/测试"+time+".png");  
		f.createNewFile();  
		FileOutputStream fOut = null;  
		try {  
			fOut = new FileOutputStream(f);  
		} catch (FileNotFoundException e) {  
			e.printStackTrace();  
		}  
		// PNG is lossless, so the quality argument 50 has no effect on the output.
		mBitmap.compress(Bitmap.CompressFormat.PNG,50, fOut);  
		try {  
			fOut.flush();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		try {  
			fOut.close();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
	}



}
