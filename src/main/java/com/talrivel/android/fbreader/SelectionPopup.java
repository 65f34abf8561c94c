/*
 * Control panel of four selection buttons shown in a popup window over the reader, plus placement
 * logic that moves the panel vertically away from the selected text. createControlPanel builds the
 * window once per activity, and move then repositions that same window; move does nothing until a
 * window exists.
 */
package com.talrivel.android.fbreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.FBReaderApp;

class SelectionPopup extends ButtonsPopupPanel {
	final static String ID = "SelectionPopup";
	
	SelectionPopup(FBReaderApp application) {
		super(application);
	}
	
	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public void createControlPanel(FBReader activity, RelativeLayout root, PopupWindow.Location location) {
		// Reusing the window for the same activity keeps the buttons from being added a second
		// time; a different activity gets a fresh window.
		if (myWindow != null && activity == myWindow.getActivity()) {
			return;
		}
				
		myWindow = new PopupWindow(activity, root, location, false);

		// Buttons are added in this order: copy, share, bookmark, clear.
		addButton("selectionCopyToClipboard", true, R.drawable.selection_copy);
        addButton("selectionShare", true, R.drawable.selection_share);
        addButton("selectionBookmark", true, R.drawable.selection_bookmark);
		addButton("selectionClear", true, R.drawable.selection_close);
	}

    public void move(int selectionStartY, int selectionEndY) {
        if (myWindow != null) {
            RelativeLayout.LayoutParams lParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            final int screenHeight = ((View) myWindow.getParent()).getHeight();
            final int panelHeight = myWindow.getHeight();

            final int bottomSpace = screenHeight - selectionEndY;
            final int topSpace = selectionStartY;

            // Put the panel on the side with more free space, or center it if neither side fits
            int verticalRule = RelativeLayout.CENTER_VERTICAL;
            // Example: screen 1000, selection from 100 to 300 and panel 150 give bottomSpace 700
            // and topSpace 100, and 700 > 170, so the panel goes to the bottom. A panel of 800
            // fits neither side and stays centered. When both spaces are equal, the top branch is
            // taken.
            if (bottomSpace > topSpace) {
                if (bottomSpace > panelHeight + 20) {
                    verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                }
            } else {
                if (topSpace > panelHeight + 20) {
                    verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
                }
            }
            lParams.addRule(verticalRule);

            myWindow.setLayoutParams(lParams);
        }
    }

}
