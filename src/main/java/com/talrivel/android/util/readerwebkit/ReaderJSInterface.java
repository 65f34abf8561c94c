package com.talrivel.android.util.readerwebkit;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public interface ReaderJSInterface {
	@JavascriptInterface
	void trigger(String eventName, JSONObject params);

	/**
	 * Generate a signature for the data.
	 */
	@JavascriptInterface
	public String genSignature(String data);

	/**
	 * Get the client key used in signatures.
	 *
	 * @return the client key
	 */
	@JavascriptInterface
	public String getClientKey();

	@JavascriptInterface
	public void beginDownload(String downloadId, String dataJSON);

	@JavascriptInterface
	public void beginDownloadBook(String downloadId, String bookId);

	@JavascriptInterface
	public void beginDownloadBook(String downloadId, String bookId, boolean isPreview);

	@JavascriptInterface
	public String getDownloadFileBaseUrl();

	@JavascriptInterface
	public void cancelDownload(String downloadId);

	@JavascriptInterface
	public boolean canDownload();

	/**
	 * Supposes to check the signature within the data.
	 *
	 * @return json containing result: check result, and retJson string with what's left from the
	 *         origin minus the signature item, though with state like that maintained as is.
	 */
	@JavascriptInterface
	public String checkResultSignature(String message);

	/**
	 * Try find a view by name and open it
	 *
	 * @param viewName
	 * @param params
	 *            json serialized parameters for the view
	 * @return true if a handler for the view is found and gives an intent to open
	 */
	@JavascriptInterface
	public boolean openView(String viewName, String params);

	@JavascriptInterface
	public boolean isBookDownloaded(String bookId);

	/**
	 * 得到authCode
	 */
	@JavascriptInterface
	public String getAuthCode();

	@JavascriptInterface
	public void setAuthCode(String auth_code, String user_id);

	/**
	 * 得到userId
	 */
	@JavascriptInterface
	public String getUserId();

	/**
	 * oauth Login
	 *
	 * @param media_type
	 * @param extra_data
	 * @param oauth_data
	 */
	@JavascriptInterface
	public void oauthData(String media_type, String extra_data, String oauth_data);

	/**
	 * Payment callback
	 *
	 * @param out_trade_no
	 *            TradeNo
	 * @param trade_status
	 *            支付状态
	 * @param extra_data
	 */
	@JavascriptInterface
	public void payReturn(String out_trade_no, String trade_status, String extra_data);

}
