/*
 * Toggles a popup when the menu key action runs: if the chosen popup is showing it hides the
 * active popup, otherwise it shows the chosen one.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

public class MenuKeyAction extends FBAndroidAction {

	private static final String LOG_TAG = "MenuKeyAction";
	FBReader fbReader;

	public MenuKeyAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
		this.fbReader = baseActivity;
	}

	@Override
	protected void run(Object... params) {
		MyPopupPanel popup = null;
		int id = 0;
		if(fbReader.isSpeeking()){
			
			popup = (BaiduPopup) Reader.getPopupById("BaiduPopup");
		}else{
			
			popup = (MenuPopup) Reader.getPopupById("MenuPopup");
		}
		// isReading picks BaiduPopup (id 1) or MenuPopup (id 2); id later decides which one to
		// show.
		if(fbReader.isReading){
			popup = (BaiduPopup) Reader.getPopupById("BaiduPopup");
			id =1;
		}else{
			popup = (MenuPopup) Reader.getPopupById("MenuPopup");
			id =2;
		}
		System.out.println("MenuKeyAction " + popup + " id " + id);
		// Nothing happens when no popup is registered under the chosen ID.
		if (popup != null) {
			if(popup.IsShow()){
				Reader.hideActivePopup();
				return;
			}
			if(id == 1){
				Reader.showPopup("BaiduPopup");
			}else{
				Reader.showPopup("MenuPopup");
			}
		}
	}
}
