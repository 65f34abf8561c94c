package com.evrevex.njsw.util.fbreader;

import android.content.Context;
import android.graphics.Bitmap;

import com.evrevex.njsw.app.ZLAndroidWidget;
import com.talrivel.zlibrary.core.view.ZLView;

/**
 * The page images of the text widget: up to three bitmaps of the widget's size, each holding
 * the view's previous, current or next page, drawn on first demand.
 */
public class BitmapManager {
	private final ZLAndroidWidget myWidget;
	private final Bitmap[] myBitmaps = new Bitmap[3];
	private final ZLView.PageIndex[] myIndexes = new ZLView.PageIndex[3];
	private int myWidth;
	private int myHeight;

	public BitmapManager(ZLAndroidWidget widget) {
		myWidget = widget;
	}

	Context getContext() {
		return myWidget.getContext();
	}

	public void setSize(int width, int height) {
		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			for (int i = 0; i < 3; ++i) {
				myBitmaps[i] = null;
				myIndexes[i] = null;
			}
		}
	}

	/** Forgets what the bitmaps show, so each is drawn again. */
	public void reset() {
		for (int i = 0; i < 3; ++i) {
			myIndexes[i] = null;
		}
	}

	public Bitmap getBitmap(ZLView.PageIndex index) {
		for (int i = 0; i < 3; ++i) {
			if (myIndexes[i] == index) {
				return myBitmaps[i];
			}
		}
		int slot = 0;
		for (int i = 0; i < 3; ++i) {
			if (myIndexes[i] == null) {
				slot = i;
				break;
			}
			if (myIndexes[i] != ZLView.PageIndex.current) {
				slot = i;
			}
		}
		if (myBitmaps[slot] == null) {
			myBitmaps[slot] = Bitmap.createBitmap(Math.max(1, myWidth), Math.max(1, myHeight), Bitmap.Config.RGB_565);
		}
		myIndexes[slot] = index;
		myWidget.drawOnBitmap(myBitmaps[slot], index);
		return myBitmaps[slot];
	}

	/** After a turn to the next (or previous) page the images move one place. */
	public void shift(boolean forward) {
		for (int i = 0; i < 3; ++i) {
			if (myIndexes[i] == null) {
				continue;
			}
			if (forward) {
				myIndexes[i] = myIndexes[i] == ZLView.PageIndex.previous ? null : myIndexes[i].getPrevious();
			} else {
				myIndexes[i] = myIndexes[i] == ZLView.PageIndex.next ? null : myIndexes[i].getNext();
			}
		}
	}
}
