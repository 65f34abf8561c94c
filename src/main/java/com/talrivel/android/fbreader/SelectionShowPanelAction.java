/*
 * Forwards a selection-panel request to the reader activity. The first two parameters are read
 * through toString and parseInt, so either Integer or String values work.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

import java.util.Map;

class SelectionShowPanelAction extends FBAndroidAction {
	SelectionShowPanelAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void run(Object... params) {
		
		// A third parameter, when present, must be a String-keyed map and picks the
		// showSelectionPanel overload that takes it. Both branches need at least two parameters.
		if (params.length > 2) {
			Map<String,Object> map = (Map<String,Object>)params[2];
			BaseActivity.showSelectionPanel(Integer.parseInt(params[0].toString()),Integer.parseInt(params[1].toString()), map );	
		}else {
			BaseActivity.showSelectionPanel(Integer.parseInt(params[0].toString()),Integer.parseInt(params[1].toString()));
		}
	
		
	}

}
