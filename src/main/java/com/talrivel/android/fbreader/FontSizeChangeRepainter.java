/*
 * Changes the base font size and repaints, merging requests that arrive while a repaint is in
 * progress. repaintFontSize applies a value at once when idle, and otherwise keeps it in
 * newProgress. run ends the painting state and applies the kept value if it differs from the one
 * last painted.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.options.ZLIntegerRangeOption;

class FontSizeChangeRepainter implements Runnable{
	private FBReaderApp myFbReaderApp;
	public int newProgress = -1;
	public int paintingProgress = -1;
	private boolean isPainting;
	@Override
	public void run() {
		isPainting = false;
		if (newProgress != -1 && newProgress != paintingProgress) {
			//只有当待绘页参数和正在绘的对比发生变化的时候才准备再绘
			paintingProgress = newProgress;
			newProgress = -1;
			repaintFontSize(paintingProgress);
		} 
	}
	/**
     * 重新绘制 
	 */
	public void repaintFontSize(int progress) {
		if (!isPainting) {
			isPainting = true;
			paintingProgress = progress;
			myFbReaderApp = (FBReaderApp) FBReaderApp.Instance();
			final ZLIntegerRangeOption option = myFbReaderApp.getTextStyleCollection().getBaseStyle().FontSizeOption;
			// Progress counts up from the option's minimum: progress 4 sets MinValue + 4.
			option.setValue(option.MinValue + progress);
			myFbReaderApp.clearTextCaches();
			myFbReaderApp.getViewWidget().repaint();
		} else {
			// Only the latest deferred value survives: calls with 3, 4 and 5 during one paint
			// leave 5.
			newProgress = progress;
		}
	}
	
}
