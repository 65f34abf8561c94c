/*
 * Records viewed books as string maps in the shared BooksDatabase and reads them back.
 */
package com.evrevex.njsw.model;

import com.talrivel.fbreader.library.BooksDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FootPrintModel {
	public void saveFootPrint(BookDetailInfo bookDetailInfo){
		Map<String,String> print  =new HashMap<String,String>();
		print.put("book_id", bookDetailInfo.getBookId());
		print.put("book_name", bookDetailInfo.getBookName());
		print.put("book_desc", bookDetailInfo.getBookSummary());
		print.put("book_author", bookDetailInfo.getAuthorName());
		// updated_at is the save time in milliseconds as text; when no database instance exists
		// the record is dropped without notice.
		print.put("updated_at", System.currentTimeMillis()+"");
		
		BooksDatabase db  = BooksDatabase.Instance();
		if(db!=null){		
			db.saveFootPrint(print);
		}
	}
	
	public List<Map<String,String>> loadFootPrints(){
		BooksDatabase db = BooksDatabase.Instance();
		return db.loadFootPrints();
	}
	
}
