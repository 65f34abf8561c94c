/*
 * Opens SelectionError for the current selection or for text passed in params. The action finds
 * the last table-of-contents entry whose paragraph index is at or before the view's start cursor.
 * It collects that entry's title and those of its named ancestors and joins them with '@' into the
 * path extra. The selection is cleared before the activity starts, and the book id comes from the
 * activity.
 */
package com.talrivel.android.fbreader;

import android.content.Intent;
import android.text.TextUtils;

import com.talrivel.fbreader.bookmodel.TOCTree;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.FBView;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.text.view.ZLTextWordCursor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 页面内容纠错
 */
public class SelectionErrorAction extends FBAndroidAction {

	SelectionErrorAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}
	
	
	@SuppressWarnings("unused")
	@Override
	protected void run(Object... params) {
		long textStar = 0;
		String textAll;
		String errorText;

		final FBView fbView = Reader.getTextView();
		// With three or more params, params[0] must be a Long, params[1] the error text and
		// params[2] the full text; with fewer, the view's current selection is used.
		if (params.length > 2) {
			textStar = (Long) params[0];
			errorText = (String) params[1];
			textAll = (String) params[2];
		} else {
			// 获取选中的文本
			errorText = fbView.getSelectedText();
		}
		
		FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		// 获取当前的目录
		TOCTree root = fbreader.Model.TOCTree;
		ZLTextWordCursor wordCurSor = fbView.getStartCursor();
		// 光标位置
		int index = wordCurSor.getParagraphIndex(); 
		// A cursor at the end of a paragraph counts as the next paragraph.
		if (wordCurSor.isEndOfParagraph()) {
			++index;
		}

		TOCTree treeToSelect = null;
		// Stops at the first reference past index, so it relies on references rising in iteration
		// order: chapters at paragraphs 0, 40 and 90 with index 55 select the one at 40. Entries
		// without a reference are never chosen.
		Iterator iterator = root.iterator();
		while (iterator.hasNext()) {
			TOCTree tree = (TOCTree) iterator.next();
			TOCTree.Reference ref = tree.getReference();
			// 该目录不包含引用
			if (ref == null) {
				continue;
			}
			// 目录章节位置的下标大于当前文本的起始下标
			if (ref.ParagraphIndex > index) {
				break;
			}
			treeToSelect = tree;
		}
		
		ArrayList<String> strList = new ArrayList<String>();
		// No matching entry leaves the path empty.
		if (treeToSelect != null) {
			strList.add(treeToSelect.getText());
			getText(strList,treeToSelect);
		}
		
		long star = wordCurSor.getElementIndex(); // 获取选中文本开始的下标
		fbView.getSelectionEndPosition(); // 获取结束位置
		fbView.clearSelection(); // 清空选中的文本
	
		StringBuffer sBuffer = new StringBuffer();
		
		// Order is innermost first, so section, chapter and part give "section@chapter@part", with
		// no trailing separator.
		for (int i = 0; i < strList.size(); i++) {
			if (i >= (strList.size() - 1)) {
				sBuffer.append(strList.get(i));
			} else {
				sBuffer.append(strList.get(i)).append("@");
			}
		}
		
		Intent intent = new Intent();
		intent.setClass(BaseActivity, SelectionError.class);
	
		intent.putExtra(SelectionError.ELEMTS, sBuffer.toString());
		intent.putExtra(SelectionError.CONTENT, errorText);
		intent.putExtra(SelectionError.BOOKID, BaseActivity.getBookId());
		BaseActivity.startActivity(intent);
	}
	
	/**
	 * Walks up through Parent adding each title, and stops at the root or at the first ancestor
	 * whose title is null or empty, leaving out any titles above it.
	 */
	public void getText(ArrayList<String> strList , TOCTree toc){
		TOCTree parent = toc.Parent;
		if(parent != null && !TextUtils.isEmpty(parent.getText())){
			strList.add(parent.getText());
			getText(strList, parent);
		}
	}
}
