/*
 * Opens BookDetailActivity for a book, either with the whole BookDetailInfo or with just its id,
 * and the intent action tells the two cases apart.
 */
package com.evrevex.njsw.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrevex.njsw.activity.BookDetailActivity;

public class BookModel {
	public void bookClicked(Context context, BookDetailInfo book) {
		Intent intent = new Intent(context,BookDetailActivity.class);
		intent.setAction("ACTION_SHOW_BOOK_DETAIL_INFO_BY_OBJECT");
		Bundle bundle = new Bundle();  
		bundle.putSerializable("KEY_BOOK_DETAIL_INFO_BY_OBJECT", book);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * The action and the extra key, spelled as shown, must match the ones used in
	 * bookClickedForJpush and MyJpushReceiver.getPushPendingIntent.
	 */
	public void bookClicked(Context context, int bookId) {
		Intent intent = new Intent(context,BookDetailActivity.class);
		intent.setAction("ACTION_SHOW_BOOK_DETAIL_INFO_BY_ID");
		intent.putExtra("KEY_BOOK_DETAINL_INFO_BY_ID", bookId);
		context.startActivity(intent);
	}

	public void bookClickedForJpush(Context context, int BookId){
		Intent intent = new Intent(context,BookDetailActivity.class);
		intent.setAction("ACTION_SHOW_BOOK_DETAIL_INFO_BY_ID");
		intent.putExtra("KEY_BOOK_DETAINL_INFO_BY_ID", BookId);
		// NEW_TASK lets this start from a context that is not an Activity; CLEAR_TOP closes
		// activities above an existing instance in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
