/*
 * Writes messages to a WebView page's JavaScript console by loading a javascript: URL, with
 * encodeString escaping the text to fit a single-quoted literal.
 */
package com.talrivel.android.util.readerwebkit;

import android.app.Activity;
import android.webkit.WebView;

public abstract class JSUtil {
  /**
   * Backslash-escapes ', \ and ", and line breaks as \n and \r, so the text can sit inside a
   * single-quoted JavaScript literal, e.g. it's becomes it\'s.
   */
  public static String encodeString(String s) {
    return s.replaceAll(JS_STRING_ENCODING_PATTERN, JS_STRING_ENCODING_REPLACEMENT)
        .replace("\n", "\\n").replace("\r", "\\r");
  }

  public static void log(WebView v, String message) {
    log(v, message, "log");
  }

  public static void error(WebView v, String message) {
    log(v, message, "error");
  }

  /**
   * The WebView's context must be an Activity, as the load is posted with runOnUiThread so loadUrl
   * runs on the UI thread; the script's try/catch keeps a missing console method from raising a
   * page error.
   */
  static void log(final WebView v, final String message, final String type) {
    ((Activity)v.getContext()).runOnUiThread(new Runnable() {
      public void run() {
    	  v.loadUrl(new StringBuilder(100).
    	        append("javascript:try{console.").
    	            append(type).
    	            append("('").
    	            append(encodeString(message)).
    	            append("');}catch(e){}").
    	            toString());
        
      }
    });
  }
  
  private static final String JS_STRING_ENCODING_PATTERN = "'|\\\\|\"";
  /**
   * $0 is the whole match, so each quote or backslash gains one backslash before it.
   */
  private static final String JS_STRING_ENCODING_REPLACEMENT = "\\\\$0";
}
