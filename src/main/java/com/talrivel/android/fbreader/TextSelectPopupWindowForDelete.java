/*
 * Shows an action popup for a selection that is already stored with an id under booknotes_id,
 * offering copy, share, bookmark, delete and notes. setSelectionMap stores a map describing that
 * selection and reads its text once from the text view. The click handlers do nothing until that
 * map is set; after that they pass the cached text, a stored position or the id to the named
 * reader action and close the popup. move places and recolors the popup with the same rules as
 * TextSelectPopupWindow, and both getColor and setSelectionMap fill the fbreader field that the
 * handlers use.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.ColorProfile;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.util.ZLColor;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

import java.util.Map;

public class TextSelectPopupWindowForDelete {
	private TextView copy,share,bookmark,notes,delete;
	private TextView xian1,xian2,xian3,xian4;
	private FBReaderApp fbreader;
	android.widget.PopupWindow textSelectPopup;
	LayoutInflater inflater;
	int screenWidth = -1;
	int screenHeight = 0;
	Activity activity;
	/**
	 * Null until setSelectionMap runs; every handler checks it, so taps before then are ignored
	 * and leave the popup open.
	 */
	private Map<String, Object> selectionMap = null;
	/**
	 * Holds the text between the stored start and end positions, read once so later clicks reuse
	 * it instead of reading the view again.
	 */
	private String selectionText = "";
	/**
	 * Expects ZLTextPosition values under starPosition and endPosition, a Long under booknotes_id
	 * and a String under content; it also resets fbreader from the application singleton,
	 * replacing whatever getColor stored.
	 */
	public void setSelectionMap(Map<String, Object> selectionMap) {
		this.selectionMap = selectionMap;
		fbreader = (FBReaderApp)ZLApplication.Instance();
		selectionText = fbreader.getTextView().getSelectedText((ZLTextPosition)selectionMap.get("starPosition"), (ZLTextPosition)selectionMap.get("endPosition"));
	} 
	public TextSelectPopupWindowForDelete(Activity activity){
		this.activity = activity;
		init();
	}
	public void init(){
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);  
		View textSelectPopupView1 = inflater.inflate(R.layout.text_selection_popup1, null); //自定义布局
		textSelectPopup = new android.widget.PopupWindow(textSelectPopupView1,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
	        // getColor runs before any handler can fire and fills fbreader, which the handlers
	        // read directly without a null check.
	        int colorout = getColor(); 
	    	xian1 = (TextView) textSelectPopupView1.findViewById(R.id.activity_selection_popup_xian1);  
	    	xian2 = (TextView) textSelectPopupView1.findViewById(R.id.activity_selection_popup_xian2);  
	    	xian3 = (TextView) textSelectPopupView1.findViewById(R.id.activity_selection_popup_xian3);  
	    	xian4 = (TextView) textSelectPopupView1.findViewById(R.id.activity_selection_popup_xian4);  
	    	copy = (TextView) textSelectPopupView1.findViewById(R.id.text_select_popup_copy1);  
	    	copy.setTextColor(colorout);
	    	copy.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(selectionMap!=null){
						fbreader.doAction("selectionCopyToClipboard",selectionText);
		    			textSelectPopup.dismiss();
					}
				}
			});
	    	share = (TextView) textSelectPopupView1.findViewById(R.id.text_select_popup_share1);  
			share.setTextColor(colorout);
			share.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(selectionMap!=null){
						fbreader.doAction("selectionShare",selectionText);
						textSelectPopup.dismiss();
					}
				}
			});
		    bookmark = (TextView) textSelectPopupView1.findViewById(R.id.text_select_popup_bookmark1);  
		    bookmark.setTextColor(colorout);
		    bookmark.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(selectionMap!=null){
						// The bookmark action also receives the stored start position, passed as
						// an untyped object.
						fbreader.doAction("selectionBookmark",selectionText,selectionMap.get("starPosition"));
					    textSelectPopup.dismiss();
					}
				}
			});
		    delete = (TextView) textSelectPopupView1.findViewById(R.id.text_select_popup_delete);  
		    delete.setTextColor(colorout);
		    delete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(selectionMap!=null){
						// The cast unboxes the value directly, so a missing booknotes_id entry
						// throws NullPointerException here and the popup stays open.
						long bookNotesId = (Long)selectionMap.get("booknotes_id");
						fbreader.doAction("selectionDelete",bookNotesId);
						textSelectPopup.dismiss();
					}
				}
			});
		    notes = (TextView) textSelectPopupView1.findViewById(R.id.text_select_popup_notes1);  
			notes.setTextColor(colorout);
			notes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(selectionMap!=null){
						// The content entry is passed as the last argument, after the id and the
						// cached text.
						String sparePosition= (String)selectionMap.get("content");
						long bookNotesId = (Long)selectionMap.get("booknotes_id");
						fbreader.doAction("selectionnotes",bookNotesId,selectionText,sparePosition);
					    textSelectPopup.dismiss();
					}
				}
			});
	}
	/**
	 * Uses the same recoloring and placement rules as TextSelectPopupWindow.move. For example,
	 * with the 72 pixel fallback, topY 50 and bottomY 120 fall into the near-top case and give 120
	 * + 36 = 156.
	 */
	public void move(int topY,int bottomY){
		int colorout = getColor(); 
	    copy.setTextColor(colorout);
	    share.setTextColor(colorout);
	    bookmark.setTextColor(colorout);
		delete.setTextColor(colorout);
	    notes.setTextColor(colorout);
	    xian1.setBackgroundColor(colorout);
	    xian2.setBackgroundColor(colorout);
	    xian3.setBackgroundColor(colorout);
	    xian4.setBackgroundColor(colorout);
		int popupwidth = 0;
		int popupheight = 0;
		// A content view that has not been laid out yet reports a size of 0, which triggers the
		// fallback height below.
		popupheight = textSelectPopup.getContentView().getHeight();
		popupwidth = textSelectPopup.getContentView().getWidth();
        if(popupheight<1 || popupwidth<1){
        	popupheight = 72;
        }
        // Tall selection: center on it; near the top: below it; otherwise above it
        int locapopupheight = 0;
        if(bottomY-topY>popupheight*3){
        	locapopupheight = topY/2+bottomY/2-popupheight; 
        }else if(topY<popupheight*2){
        	locapopupheight = bottomY+popupheight/2; 
        }else{ 
        	locapopupheight = topY-popupheight*3/2; 
        }
        if(textSelectPopup.isShowing()){
        	// Passing -1 keeps the current width and height, so only the y offset moves; the
        	// update() call afterwards applies the current state.
        	textSelectPopup.update(0, locapopupheight, -1, -1);
        }else{
        	// Anchors on the root view of the popup's own content view rather than the activity
        	// window; the y value is still an offset from the top.
        	textSelectPopup.showAtLocation(textSelectPopup.getContentView().getRootView(), Gravity.TOP, 0, locapopupheight);
        }
        textSelectPopup.update();
	}
	 /**
	  * Returns light gray for defaultLight, the profile's regular text color for defaultDark, and
	  * 0 (fully transparent) for any other profile name; it also fills fbreader if it is still
	  * unset.
	  */
	 private int getColor(){
	    	int colorout = 0;
	    	if(fbreader==null){
	    		fbreader = (FBReaderApp)FBReaderApp.Instance();
	    	}
	        String themStr = fbreader.getColorProfileName(); 
		    if(themStr=="defaultLight"|themStr.equals("defaultLight")){
		    	colorout = Color.rgb(0xe6, 0xe6, 0xe6); 
		    }else if(themStr=="defaultDark"|themStr.equals("defaultDark")){
		    	ColorProfile colorProfile = ColorProfile.get(fbreader.getColorProfileName());
		        ZLColor zlColor = colorProfile.RegularTextOption.getValue();
		        int r = zlColor.getRed();
		        int g = zlColor.getGreen();
		        int b = zlColor.getBlue();
		        colorout = Color.rgb(r, g, b); 
		    }
			return colorout;
	    }
	 /**
	  * When the popup is hidden this does nothing.
	  */
	 public void dismiss(){
		 if(textSelectPopup.isShowing()){
			 textSelectPopup.dismiss();
		 }
	  }
}
