/*
 * Shows a floating action bar over a text selection in the reader. init inflates the layout once,
 * colors its labels from the current color profile, and wires each label to a named reader action
 * that runs and then closes the popup. move is called with the selection's vertical bounds; it
 * recolors every view in case the profile changed, picks a y offset, and either shows the popup or
 * shifts the one already on screen. getColor serves both methods and lazily stores the application
 * instance in the fbreader field.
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

public class TextSelectPopupWindow {
	
	TextView highlighting;
	TextView copy;
	TextView share;
	TextView bookmark;
	TextView notes;
	TextView error;
	private TextView xian1,xian2,xian3,xian4,xian5;
	private FBReaderApp fbreader;
	/**
	 * Created non-focusable (last constructor argument false), so it floats over the reader
	 * without taking input focus from it.
	 */
	android.widget.PopupWindow textSelectPopup;
	LayoutInflater inflater;
	int screenWidth = -1;
	int screenHeight = 0;
	Activity activity;
	public TextSelectPopupWindow(Activity activity){
		this.activity = activity;
		init();
	}
	public void init(){
		 
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);  
		View textSelectPopupView = inflater.inflate(R.layout.text_select_popupwindow, null); //自定义布局
		textSelectPopup = new android.widget.PopupWindow(textSelectPopupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		 
	        // The color is read once here for the initial label colors; move reads it again on
	        // every call.
	        int colorout = getColor(); 
	    	xian1 = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_xian1);  
	    	xian2 = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_xian2);  
	    	xian3 = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_xian3);  
	    	xian4 = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_xian4);  
	    	xian5 = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_xian5); 
	    	copy = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_copy); 
	    	copy.setTextColor(colorout);
	    	copy.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
	    			// Each handler looks up the application singleton at click time rather than
	    			// using the fbreader field, then dismisses the popup once the action call
	    			// returns.
	    			final FBReaderApp fbr = (FBReaderApp)ZLApplication.Instance();
	    			fbr.doAction("selectionCopyToClipboard");
	    			textSelectPopup.dismiss();
	    		}
	    	});
	    	share = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_share); 
	    	share.setTextColor(colorout);
			share.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final FBReaderApp fbr = (FBReaderApp)ZLApplication.Instance();
					fbr.doAction("selectionShare");
					textSelectPopup.dismiss();
				}
			});
			bookmark = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_bookmark); 
			bookmark.setTextColor(colorout);
			bookmark.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final FBReaderApp fbr = (FBReaderApp)ZLApplication.Instance();
					fbr.doAction("selectionBookmark");
					textSelectPopup.dismiss();
				}
			});
			highlighting = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_highlighting); 
			highlighting.setTextColor(colorout);
			highlighting.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final FBReaderApp fbr = (FBReaderApp)ZLApplication.Instance();
					fbr.doAction("selectionhighlighting");
					textSelectPopup.dismiss();
				}
			});
			notes = (TextView) textSelectPopupView.findViewById(R.id.text_select_popup_notes); 
			notes.setTextColor(colorout);
			notes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final FBReaderApp fbr = (FBReaderApp)ZLApplication.Instance();
					fbr.doAction("selectionnotes");
					textSelectPopup.dismiss();
				}
			});
			error = (TextView) textSelectPopupView.findViewById(R.id.tv_select_popu_error); 
			error.setTextColor(colorout);
			error.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final FBReaderApp fbr = (FBReaderApp)ZLApplication.Instance();
					fbr.doAction("selectionError");
					textSelectPopup.dismiss();
				}
			});
			
	}
	
	/**
	 * topY and bottomY are used directly as y offsets for the popup, so they must share its
	 * coordinates; colors are reapplied first because the profile may have changed since init or
	 * the last move.
	 */
	public void move(int topY,int bottomY){
		int colorout = getColor(); 
		highlighting.setTextColor(colorout);
		copy.setTextColor(colorout);
	    share.setTextColor(colorout);
	    bookmark.setTextColor(colorout);
	    notes.setTextColor(colorout);
	    error.setTextColor(colorout);
	    xian1.setBackgroundColor(colorout);
	    xian2.setBackgroundColor(colorout);
	    xian3.setBackgroundColor(colorout);
	    xian4.setBackgroundColor(colorout);
		xian5.setBackgroundColor(colorout);
		int popupwidth = 0;
		int popupheight = 0;
		// Before the popup has been laid out its content view reports a size of 0, so a height of
		// 72 pixels is assumed; the width only serves to detect that case.
		popupheight = textSelectPopup.getContentView().getHeight();
		popupwidth = textSelectPopup.getContentView().getWidth();
        if(popupheight<1 || popupwidth<1){
        	popupheight = 72;
        }
        // Tall selection: center on it; near the top: below it; otherwise above it
        int locapopupheight = 0;
        // With height 72: topY 100 and bottomY 500 span more than 216, giving 50 + 250 - 72 = 228;
        // topY 100 and bottomY 200 fall under 144 at the top, giving 200 + 36 = 236; topY 400 and
        // bottomY 450 give 400 - 108 = 292. Each half is divided separately, so odd values lose up
        // to 1.
        if(bottomY-topY>popupheight*3){
        	locapopupheight = topY/2+bottomY/2-popupheight; 
        }else if(topY<popupheight*2){
        	locapopupheight = bottomY+popupheight/2; 
        }else{ 
        	locapopupheight = topY-popupheight*3/2; 
        }
        // Passing -1 for width and height makes update keep the current size, so only the y
        // position changes.
        if(textSelectPopup.isShowing()){
        	textSelectPopup.update(0, locapopupheight, -1, -1);
        }else{
        	// Anchored to the activity's decor view with TOP gravity, so locapopupheight is an
        	// offset from the top of the window.
        	textSelectPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, locapopupheight);
        }
        textSelectPopup.update();
	}
	 /**
	  * Returns light gray for the defaultLight profile, the profile's regular text color for
	  * defaultDark, and 0 (fully transparent) for any other profile name.
	  */
	 private int getColor(){
	    	int colorout = 0;
	    	if(fbreader==null){
	    		fbreader = (FBReaderApp)FBReaderApp.Instance();
	    	}
	        String themStr = fbreader.getColorProfileName(); 
		    // The | operator evaluates both sides, so the equals call is what decides the match.
		    if(themStr=="defaultLight"|themStr.equals("defaultLight")){
		    	colorout = Color.rgb(0xe6, 0xe6, 0xe6); 
		    }else if(themStr=="defaultDark"|themStr.equals("defaultDark")){
		    	// Looks the profile up again by name and converts its regular text ZLColor into an
		    	// Android color int.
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
