package com.talrivel.android.util.readerwebkit;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web pages' client: links stay in the same WebView, and a page that fails to load is reported
 * on the page's console (through the activity's handler), where the console view shows it.
 */
public class MyWebViewClient extends WebViewClient {
	private final Handler handler;

	public MyWebViewClient(Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onReceivedError(final WebView view, int errorCode, final String description, final String failingUrl) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSUtil.error(view, failingUrl + ": " + description);
			}
		});
	}
}
