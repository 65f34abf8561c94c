/*
 * Turns an "openBook" request into an Intent for FBReader: the JSON "bookId" loses an optional
 * preview prefix, must be a bare file name, and is resolved by DownloadUtil to a stored book path
 * sent as the "BookPath" extra. Malformed JSON or an unsafe id yields null.
 */
package com.talrivel.android.util.readerwebkit;

import android.content.Context;
import android.content.Intent;

import com.evrevex.njsw.util.DownloadUtil;
import com.talrivel.android.fbreader.FBReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

final class FBReaderOpenViewHandler implements ReaderJSClass.OpenViewHandler {
	static{
		ReaderJSClass.registerOpenViewHandler(new FBReaderOpenViewHandler());
	}
	
	public String getViewName(){
		return "openBook";
	}
	public Intent getIntentByParam(Context context, String paramJson) {
		Intent questionDetailIntent = null;
		try {
			questionDetailIntent = new Intent(context,FBReader.class);
			JSONObject param = new JSONObject(paramJson);
			// getString throws JSONException when "bookId" is absent, which the catch below turns
			// into a null result.
			String bookPath = param.getString("bookId");
			boolean preview=false;
			// a leading "p" marks a preview copy of the book
			if(bookPath.startsWith("p")) {
				bookPath = bookPath.substring(1);
				preview=true;
			}
			if(!isPlainName(bookPath)) {
				return null;
			}
			questionDetailIntent.putExtra("BookPath", DownloadUtil.getBookStoreFile(bookPath, preview).getPath());
			// The untouched JSON, prefix included, travels too.
			questionDetailIntent.putExtra("paramJson", paramJson);
		} catch( JSONException e){
			questionDetailIntent = null;
			e.printStackTrace();
		}
		return questionDetailIntent;
	}

	/**
	 * True only when the id has no slash, backslash or platform separator and is not "." or "..",
	 * so "p../x" becomes "../x" and is rejected.
	 */
	private static boolean isPlainName(String name) {
		return name.indexOf('/') < 0
				&& name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0
				&& !name.equals(".")
				&& !name.equals("..");
	}
}
