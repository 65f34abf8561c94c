package com.talrivel.android.fbreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.FBHyperlinkType;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.text.view.ZLTextHyperlink;

/**
 * Follows a link tapped in the text: a link inside the book jumps to its label (the cancel action
 * comes back), a link outside opens in the browser.
 */
class ProcessHyperlinkAction extends FBAndroidAction {
	ProcessHyperlinkAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		if (params.length == 0 || !(params[0] instanceof ZLTextHyperlink) || Reader.Model == null) {
			return;
		}
		final ZLTextHyperlink hyperlink = (ZLTextHyperlink) params[0];
		if (hyperlink.Type == FBHyperlinkType.INTERNAL) {
			final BookModel.Label label = Reader.Model.getLabel(hyperlink.Id);
			if (label != null && label.Model == Reader.BookTextView.getModel()) {
				Reader.addInvisibleBookmark();
				Reader.BookTextView.gotoPosition(label.ParagraphIndex, 0, 0);
				Reader.showBookTextView();
			}
		} else if (hyperlink.Type == FBHyperlinkType.EXTERNAL) {
			try {
				BaseActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hyperlink.Id)));
			} catch (ActivityNotFoundException e) {
			}
		}
	}
}
