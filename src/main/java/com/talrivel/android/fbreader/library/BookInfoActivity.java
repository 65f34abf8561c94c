/*
 * Builds a read-only page of one book's stored details from the path passed in the intent, and
 * returns that path as its result. The path is resolved through ZLFile and Book.getByFile. Without
 * a path, or without a book matching it, the screen closes at once. Otherwise it joins lines for
 * the title, each author, the language and encoding when present, and the file path into one
 * scrollable TextView.
 */
package com.talrivel.android.fbreader.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrivel.fbreader.library.Author;
import com.talrivel.fbreader.library.Book;
import com.talrivel.zlibrary.core.filesystem.ZLFile;

/**
 * Shows what the library knows of a local book (extra CurrentBookPath: the book's file) and hands
 * the path back, so that the caller refreshes its entry.
 */
public class BookInfoActivity extends Activity {
	public static final String CURRENT_BOOK_PATH_KEY = "CurrentBookPath";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String path = getIntent().getStringExtra(CURRENT_BOOK_PATH_KEY);
		// A missing extra and a file the library can't match both end in a null book.
		final Book book = path != null ? Book.getByFile(ZLFile.createFileByPath(path)) : null;
		if (book == null) {
			finish();
			return;
		}
		final StringBuilder text = new StringBuilder();
		text.append("书名：").append(book.getTitle()).append('\n');
		for (Author author : book.authors()) {
			text.append("作者：").append(author.DisplayName).append('\n');
		}
		if (book.getLanguage() != null) {
			text.append("语言：").append(book.getLanguage()).append('\n');
		}
		if (book.getEncoding() != null) {
			text.append("编码：").append(book.getEncoding()).append('\n');
		}
		// The path line comes last, so it has no trailing newline.
		text.append("文件：").append(path);
		final TextView view = new TextView(this);
		view.setPadding(24, 24, 24, 24);
		view.setText(text);
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		setContentView(scroll);
		// The result is set only once the page is built, so callers get RESULT_OK with the same
		// path only when the book was found; the early finish above leaves the default
		// RESULT_CANCELED.
		setResult(RESULT_OK, new Intent().putExtra(CURRENT_BOOK_PATH_KEY, path));
	}
}
