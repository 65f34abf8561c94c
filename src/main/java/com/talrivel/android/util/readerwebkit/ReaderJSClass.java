/*
 * Bridges a WebView page to native reader features: page script calls the annotated methods, and
 * native code answers by loading javascript: URLs that fire jQuery document events named
 * readerJS.*. Downloads are tracked through three maps: JS download id to book id when a download
 * starts, the downloader's handle object to that id once DownloadUtil reports it, and book id to
 * last progress, so later status, progress and cancel calls can be matched up. Signatures are
 * HMAC-SHA1 over a fixed key order, written as lower-case hex. Named views open through a static
 * handler registry, and the newest instance is reachable through a static weak reference. The
 * constructor registers a login listener that close() removes, and the WebView's context must be
 * an Activity for the UI-thread posts.
 */
package com.talrivel.android.util.readerwebkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.evrevex.njsw.util.Constants;
import com.evrevex.njsw.util.DownloadUtil;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.fbreader.Paths;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReaderJSClass implements DownloadUtil.OnDownloadProgressListener, ReaderJSInterface,
		DuzheInterfaceUtil.OnLoginListener, Closeable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Registry of view handlers keyed by view name; registering the same name again replaces the
	 * earlier handler.
	 */
	private static final Map<String, OpenViewHandler> viewClassMap = new ArrayMap<String, OpenViewHandler>();

	// 预加载这些Class, 提前注册OpenView Handler
	static {
		// All five loads share one try, so a missing class silently skips every load after it;
		// Class.forName also runs each loaded class's static initializer.
		try {
			Class.forName("com.talrivel.android.util.readerwebkit.FBReaderOpenViewHandler");
			Class.forName("com.talrivel.android.util.readerwebkit.AvatarOpenHandler");
			Class.forName("com.talrivel.android.util.readerwebkit.PayOpenHandler");

			// 添加消息历史列表
			Class.forName("com.talrivel.android.util.readerwebkit.JpushHistortHandler");
			// 登陆页面
			Class.forName("com.talrivel.android.util.readerwebkit.LoginOpenHandler");
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * 处理JSClass发来的Open请求(readerJS.openView('name','paramJson'))
	 */
	public interface OpenViewHandler {
		String getViewName();

		/**
		 * A null intent makes openView return false without starting anything.
		 */
		Intent getIntentByParam(Context context, String paramJson);
	}

	public interface ProgressDialogHandler {
		public void launchFinished();

		public void launchStar();
	}

	/**
	 * Holds the most recently constructed instance; each new instance replaces it.
	 */
	private static WeakReference<ReaderJSInterface> outInstance = null;


	private static final char[] HEXDIGITALS = "0123456789abcdef".toCharArray();

	private static final String UTF_8 = "UTF-8";
	private static final String client_secret = "CLIENT_SECRET_PLACEHOLDER";
	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * Key for checkResultSignatureS, built lazily on first use and then shared by all calls.
	 */
	private static SecretKeySpec SK;

	public static final String EXTRA_PARAM_JSON = "paramJson";

	/**
	 * Group 1 captures the lower-case hex digits plus the closing quote, which
	 * JSONTokener.nextString then strips; upper-case hex does not match.
	 */
	private static final Pattern findSignatureRegex = Pattern.compile(",\"signature\":\"([0-9a-f]*\")");

	private static final Pattern findStateRegex = Pattern.compile(",\"state\":\"([^\"]*\")");

	private VoiceCallBack mVoiceCallBack;

	public interface VoiceCallBack {
		void voiceClick();
	}

	/**
	 * Maps the downloader's handle object to the JS download id; entries are added in
	 * onDownloadObject and removed on a terminal status or cancel.
	 */
	private Map<Object, String> downloadList = new HashMap<Object, String>();

	private Handler myHandler;

	/**
	 * URL reloaded by refresh(); it stays empty until setPUrl is called.
	 */
	private String errorPUrl = "";

	private boolean canGoBack = false;

	public boolean canGoBack() {
		return canGoBack;

	}

	@JavascriptInterface
	public void voiceBtnOnClick() {
		// setVoiceCallBack must be called first; with no callback set this throws
		// NullPointerException.
		mVoiceCallBack.voiceClick();
	}

	@JavascriptInterface
	public static String bin2hex(byte[] b) {
		StringBuilder sb = new StringBuilder(5 * 11);
		for (byte bb : b) {
			// Each byte becomes two hex digits, high nibble first; for example 0xA3 gives (0xA3 &
			// 0xF0) >> 4 = 10, so 'a', then 0x3, so '3'. The mask removes the sign extension of
			// negative bytes.
			int bt = (bb & 0xF0) >> 4;
			sb.append(HEXDIGITALS[bt]);
			bt = bb & 0xf;
			sb.append(HEXDIGITALS[bt]);

		}
		return sb.toString();
	}

	@JavascriptInterface
	protected static Object getObjectField(Object jo, String string) {
		return getObjectField(jo, string, null);
	}

	@JavascriptInterface
	protected static Object getObjectField(Object jo, String string, Object defaultValue) {
		// The default is returned when the key or field is missing, the object is null or access
		// fails; a missing JSONObject key throws JSONException, which is ignored.
		Object ret = defaultValue;
		try {
			if (jo instanceof JSONObject) {
				ret = ((JSONObject) jo).get(string);
			} else {
				// Class.getField only finds public fields, inherited ones included.
				Class clazz = jo.getClass();
				Field field = clazz.getField(string);
				ret = field.get(jo);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
		}
		return ret;
	}

	public ReaderJSClass(WebView webv) {
		// The static reference is weak, so Instance() returns null once this object has been
		// garbage-collected.
		outInstance = new WeakReference<ReaderJSInterface>(this);
		this.webView = webv;
		DuzheInterfaceUtil.Instance().registerOnLoginListener(this);
	}

	/**
	 * Returns the most recently created instance, or null if there is none.
	 */
	public static ReaderJSInterface Instance() {
		return outInstance == null ? null : outInstance.get();
	}

	public void setVoiceCallBack(VoiceCallBack callBack) {
		mVoiceCallBack = callBack;
	}

	@Override
	@JavascriptInterface
	public void trigger(final String name, final JSONObject params) {
		// Builds "'name'" then appends ", {json}" if there are params, giving a call such as
		// trigger('readerJS.downloadStatus', {"downloadId":"7"}).
		final StringBuilder sb = new StringBuilder(100).append('\'').append(JSUtil.encodeString(name))
				.append('\'');
		if (params != null)
			sb.append(", ").append(params.toString());
		sb.insert(0, "javascript:try{$(document).trigger(").append(");}catch(e){console.log(e)}");

		// loadUrl must run on the UI thread, while JavascriptInterface calls arrive on another
		// thread, so the load is posted through the Activity.
		final String url = sb.toString();
		((Activity) webView.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	private WebView webView;

	@JavascriptInterface
	protected void log(String text) {
		log(text, ConsoleMessage.MessageLevel.LOG);
	}

	@JavascriptInterface
	protected void log(String text, ConsoleMessage.MessageLevel level) {
		String logFN = "log";
		switch (level) {
		case LOG:
			logFN = "log";
			break;
		case DEBUG:
			logFN = "debug";
			break;
		case WARNING:
			logFN = "warn";
			break;
		case ERROR:
			logFN = "error";
			break;
		default:
		}

		JSUtil.log(webView, text, logFN);
	}

	@Override
	@JavascriptInterface
	public String getClientKey() {
		return "1";
	}

	/**
	 * Generate a signature for the given data object.
	 *
	 * @param jsonPrm
	 *            json with timestamp, domain, method, param, state and auth_code
	 *
	 * @return the signature
	 */
	@Override
	@JavascriptInterface
	public String genSignature(String jsonPrm) {
		JSONObject data;
		try {
			data = new JSONObject(jsonPrm);
			final StringBuilder sb = new StringBuilder(100);
			// Pairs are appended with no separators in a fixed order; a missing field adds an
			// empty value. For {"timestamp":"100","domain":"d"} the input is
			// "client_key1timestamp100domaindmethodparamstateauth_code".
			sb.append("client_key").append(getClientKey());
			sb.append("timestamp").append(getObjectField(data, "timestamp", ""));
			sb.append("domain").append(getObjectField(data, "domain", ""));
			sb.append("method").append(getObjectField(data, "method", ""));
			sb.append("param").append(getObjectField(data, "param", ""));

			sb.append("state").append(getObjectField(data, "state", ""));

			sb.append("auth_code").append(getObjectField(data, "auth_code", ""));

			SecretKeySpec sk = new SecretKeySpec(client_secret.getBytes(UTF_8), HMAC_SHA1);
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(sk);
			// HMAC-SHA1 yields 20 bytes, so the signature is 40 hex characters.
			byte[] rawHmac = mac.doFinal(sb.toString().getBytes(UTF_8));
			return bin2hex(rawHmac);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An empty string signals any failure, including unparsable JSON.
		return "";
	}

	@Override
	@JavascriptInterface
	public void beginDownloadBook(String downloadId, String bookId) {
		beginDownloadBook(downloadId, bookId, false);
	}

	private Map<String, String> downloadIdBookId = new HashMap<String, String>();

	private Map<String, Float> BookIdProgress = new HashMap<String, Float>();

	long starTime = 0;

	@Override
	@JavascriptInterface
	public void beginDownloadBook(String downloadId, String bookId, boolean isPreview) {
		// Recorded first so that later status and progress events can carry the book id.
		downloadIdBookId.put(downloadId, bookId);
		DownloadUtil.beginDownloadBook(bookId, isPreview, this, downloadId);

	}

	@Override
	@JavascriptInterface
	public void beginDownload(String downloadId, String dataJSON) {
		try {
			// Expects "url" as one string or an array of strings, and "file" as a path relative to
			// the download base directory, such as {"url":["u1","u2"],"file":"books/a.epub"}.
			JSONObject json = new JSONObject(dataJSON);
			Object url = json.get("url");
			String baseDir = getDownloadFileBaseDir();
			String filepath = baseDir + json.getString("file");
			File file = new File(filepath);
			// Canonical paths resolve ".." and links, so a "file" such as "../x" is refused before
			// any download starts.
			if (!isWithinDir(new File(baseDir), file)) {
				this.log("download file outside of download directory", ConsoleMessage.MessageLevel.ERROR);
				return;
			}
			if (url instanceof JSONArray) {
				List<String> urls = new ArrayList<String>();
				for (int i = 0; i < ((JSONArray) url).length(); i++) {
					try {
						// An array entry that cannot be read as a string is skipped and the other
						// URLs are still used.
						urls.add(((JSONArray) url).getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				DownloadUtil.beginDownload(urls, file, this, downloadId);
			} else {
				DownloadUtil.beginDownload(url.toString(), file, this, downloadId);
			}
		} catch (Exception e) {
			// A missing key, a bad JSON string or the canonical-path IOException is only printed;
			// no event reaches the page.
			e.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	public String toString() {
		return "readerJS";
	}

	@Override
	@JavascriptInterface
	public void onDownloadObject(Object downloadObject, Object otherData) {
		try {
			JSONObject data = new JSONObject();
			boolean isOk = false;
			// A null handle means the download could not start, so a failed event is sent with no
			// id.
			if (downloadObject == null) {
				data.put("downloadStatus", "failed");
			} else {
				String downloadId;
				if (otherData == null)
					downloadId = "null";
				else if (otherData instanceof String) {
					downloadId = (String) otherData;
					isOk = true;
				} else
					downloadId = otherData.getClass().getSimpleName();
				if (isOk) {
					downloadList.put(downloadObject, downloadId);
					data.put("downloadId", downloadId);
					data.put("downloadStatus", "pending");
				}
			}
			if (data.length() > 0)
				trigger("readerJS.downloadStatus", data);

		} catch (Exception e) {
			e.printStackTrace();
			this.log("download internal error: " + e.getMessage(), ConsoleMessage.MessageLevel.ERROR);
		}
	}

	@Override
	@JavascriptInterface
	public void onDownloadStatus(Object downloadObject, DownloadUtil.DownloadStatus status, String otherMsg) {
		try {
			String downloadId = downloadList.get(downloadObject);
			String bookId = downloadIdBookId.get(downloadId);
			// Complete, canceled and failed are terminal and drop the handle mapping; other
			// statuses keep it for later events.
			switch (status) {
			case complete:
				downloadList.remove(downloadObject);
				break;
			case canceled:
				downloadList.remove(downloadObject);
				break;
			case failed:
				downloadList.remove(downloadObject);
				break;
			default:
			}
			JSONObject data = new JSONObject();
			// For an unknown handle the id and book id are null, and put with null removes the
			// key, so the event omits them.
			data.put("downloadId", downloadId);
			data.put("bookId", bookId);
			data.put("downloadStatus", status.toString());
			data.put("otherMsg", otherMsg);
			trigger("readerJS.downloadStatus", data);
		} catch (Exception e) {
			e.printStackTrace();
			this.log("download internal error: " + e.getMessage(), ConsoleMessage.MessageLevel.ERROR);
		}
	}

	@Override
	@JavascriptInterface
	public void onDownloadProgress(Object downloadObject, float progress, long total, long current) {
		try {
			String downloadId = downloadList.get(downloadObject);
			String bookId = downloadIdBookId.get(downloadId);
			// Progress is stored even when the event below is throttled, so getDownloadingBook
			// sees the latest value.
			BookIdProgress.put(bookId, progress);
			JSONObject data = new JSONObject();
			data.put("downloadId", downloadId);
			data.put("bookId", bookId);
			data.put("downloadProgress", progress);
			data.put("downloadTotal", total);
			data.put("downloadCurrent", current);
			// One shared timestamp limits events to one per 200 ms across all downloads, except
			// values of 99.9 or more, which always pass; with the last event at 1000 ms, progress
			// 50 at 1150 ms is dropped but 99.95 at 1150 ms is sent.
			long endTime = System.currentTimeMillis();
			/*
			 * 防止进度变化太快 200毫秒更新一次
			 */
			if (endTime - starTime >= 200 || progress >= 99.9f) {
				starTime = endTime;
				trigger("readerJS.downloadProgress", data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.log("download internal error: " + e.getMessage(), ConsoleMessage.MessageLevel.ERROR);
		}
	}

	@Override
	@JavascriptInterface
	public String getDownloadFileBaseUrl() {
		String baseDir = getDownloadFileBaseDir();
		return "file://" + baseDir;
	}

	protected String getDownloadFileBaseDir() {
		// Ends with "/" so relative file names can be appended directly.
		String dir = Paths.cardDirectory() + "/Download/";
		return dir;
	}

	private static boolean isWithinDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			// The trailing separator stops a sibling such as "Download2" from passing as inside
			// "Download", and also rejects the base directory itself.
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	@Override
	@JavascriptInterface
	public void cancelDownload(String downloadId) {
		Object download = null;
		// Only the first handle with this id is cancelled; a null id throws NullPointerException.
		for (Map.Entry<Object, String> entry : downloadList.entrySet()) {
			if (downloadId.equals(entry.getValue())) {
				download = entry.getKey();
				DownloadUtil.cancel(download);
				break;
			}
		}
		if (download != null)
			downloadList.remove(download);
	}

	@Override
	@JavascriptInterface
	public boolean canDownload() {
		return true;
	}

	/**
	 * Checks the signature within the result json string.
	 *
	 * @param jsonStr
	 * @return json string contains the J.O. "result": as a boolean to show whether the signature
	 *         checks out or not, and "retJson" the origin result minus "signature" (the whole item
	 *         including ',' before "signature" also removed, though the state is kept.).
	 */
	@Override
	@JavascriptInterface
	public String checkResultSignature(String jsonStr) {
		final JSONObject result = checkResultSignatureS(jsonStr);
		return result.toString();
	}

	@JavascriptInterface
	public static JSONObject checkResultSignatureS(String jsonStr) {
		// Defaults returned when nothing can be checked: result false and the input unchanged.
		JSONObject ret = new JSONObject();
		try {
			ret.put("result", false);
			ret.put("retJson", jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			Mac mac;
			// The last ",\"state\"" is used, and the regex search starts there so an earlier match
			// is not picked up.
			int pos = jsonStr.lastIndexOf(",\"state\"");
			// Retrieving the state
			if (pos >= 0) {
				final Matcher matcher = findStateRegex.matcher(jsonStr);
				if (matcher.find(pos)) {
					String sg = matcher.group(1);
					// nextString reads up to the captured closing quote and returns the value
					// without it.
					sg = new JSONTokener(sg).nextString('"');
					ret.put("state", sg);
				}
			}

			// verify the signature
			pos = jsonStr.lastIndexOf(",\"signature\"");
			// A signature that is the first member, with no leading comma, is not found and result
			// stays false.
			if (pos >= 0) {
				final Matcher matcher = findSignatureRegex.matcher(jsonStr);
				if (matcher.find(pos)) {
					final StringBuilder sb = new StringBuilder();
					// The whole match, leading comma included, is cut out, so
					// {"a":1,"signature":"ab12"} leaves {"a":1}, whose HMAC is compared with
					// "ab12".
					final String sg = matcher.group(1);
					final String sign1 = new JSONTokener(sg).nextString('"');
					// get jsonStr without the signature
					sb.append(jsonStr, 0, matcher.start());
					sb.append(jsonStr, matcher.end(), jsonStr.length());

					mac = Mac.getInstance(HMAC_SHA1);
					if (SK == null)
						try {
							SK = new SecretKeySpec(client_secret.getBytes(UTF_8), HMAC_SHA1);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					mac.init(SK);
					final String retJson = sb.toString();
					ret.put("retJson", retJson);
					byte[] rawHmac = mac.doFinal(retJson.getBytes(UTF_8));
					final String sign2 = ReaderJSClass.bin2hex(rawHmac);
					// bin2hex gives lower-case hex, matching the only digits the regex accepts.
					ret.put("result", sign1.equals(sign2));
				}
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static void registerOpenViewHandler(OpenViewHandler viewHandler) {
		viewClassMap.put(viewHandler.getViewName(), viewHandler);
	}

	@Override
	@JavascriptInterface
	public boolean openView(String name, final String paramJson) {
		boolean result = false;
		// "close" finishes the hosting Activity instead of looking up a handler.
		if ("close".equals(name)) {
			((Activity) webView.getContext()).finish();
			result = true;
		} else {
			OpenViewHandler openHandler = viewClassMap.get(name);
			if (openHandler != null) {
				final Intent intent = openHandler.getIntentByParam(webView.getContext(), paramJson);
				if (intent != null) {
					// The activity is started later on the UI thread, so true means an intent was
					// found, not that the view is open.
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.getContext().startActivity(intent);
						}
					});
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	@JavascriptInterface
	public boolean isBookDownloaded(String bookId) {
		boolean isPreview = false;
		// A leading "p" marks a preview copy: "p123" checks the preview file of book 123, while
		// "123" checks the full one.
		if (bookId.startsWith("p")) {
			isPreview = true;
			bookId = bookId.substring(1);
		}
		File f = DownloadUtil.getBookStoreFile(bookId, isPreview);
		return f.exists();
	}

	@Override
	@JavascriptInterface
	public String getAuthCode() {
		return DuzheInterfaceUtil.Instance().getAuthCode();
	}

	@Override
	@JavascriptInterface
	public void setAuthCode(String auth_code, String user_id) {
		DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
		inter.setAuthCode(auth_code, user_id);
	}

	@Override
	@JavascriptInterface
	public void onLogin(String userId) {
		DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
		JSONObject params = new JSONObject();
		try {
			// Values are read back from the login singleton rather than taken from the argument.
			params.put("auth_code", inter.getAuthCode());
			params.put("user_id", inter.getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		trigger("readerJS.authCodeChanged", params);
	}

	@Override
	@JavascriptInterface
	public void onLogout() {
		try {
			// After logout the page receives an empty auth code and user id "0".
			JSONObject params = new JSONObject().accumulate("auth_code", "").accumulate("user_id", "0");
			trigger("readerJS.authCodeChanged", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	@JavascriptInterface
	public void close() throws IOException {
		// Pairs with the registration in the constructor; without it the listener stays
		// registered.
		DuzheInterfaceUtil.Instance().unregisterOnLoginListener(this);
	}

	@JavascriptInterface
	public void setCanGoBack(String canGoBack) {

		log(String.format("canGoBack: %s", canGoBack));
		// Only "true", in any case, sets the flag; null or any other text clears it.
		this.canGoBack = Boolean.parseBoolean(canGoBack);
	}

	@Override
	@JavascriptInterface
	public String getUserId() {
		DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
		return inter.getUserId();
	}

	ProgressDialogHandler myPDHandler;

	public void setMyPDHandler(ProgressDialogHandler myPDHandler) {
		this.myPDHandler = myPDHandler;
	}

	@JavascriptInterface
	public void launchFinished() {
		// Both launch methods do nothing until setMyPDHandler has supplied a handler.
		if (myPDHandler != null) {
			myPDHandler.launchFinished();
		}
	}

	@JavascriptInterface
	public void launchStar() {
		if (myPDHandler != null) {
			myPDHandler.launchStar();
		}
	}

	@JavascriptInterface
	public void toSetting() {
		Intent intent2 = new Intent(Settings.ACTION_SETTINGS);
		webView.getContext().startActivity(intent2);
	}

	@JavascriptInterface
	public void refresh() {
		// The reload and launchStar run together on the WebView's thread.
		webView.post(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl(errorPUrl);
				launchStar();
			}
		});
	}

	public void setPUrl(String purl) {
		errorPUrl = purl;
	}

	public void setMyHandler(Handler myHandler) {
		this.myHandler = myHandler;
	}

	/**
	 * 页面出错时执行
	 */
	@JavascriptInterface
	public void errorPage() {
		// The handler must be set through setMyHandler; what 1 with a "message" string in the
		// bundle is the only message sent.
		if (myHandler != null) {
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("message", "网络不给力！");
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 云书店 - 获取正在下载的书的书籍列表以及其进度
	 */
	@JavascriptInterface
	public String getDownloadingBook() {
		JSONObject result = new JSONObject();
		List<String> list = DownloadUtil.getPendingDownload();
		try {
			// Only books strictly between 0 and 100 count as in progress; finished or unstarted
			// entries are left out.
			for (String bookId : BookIdProgress.keySet()) {
				float vaule = BookIdProgress.get(bookId);
				if (vaule > 0 && vaule < 100) {
					result.put(bookId, vaule);
				}
			}
			// Pending downloads are added with 0 after the progress loop, overwriting any progress
			// for the same id; {a:40, b:100} plus pending [c] gives {"a":40,"c":0}.
			for (String s : list) {
				result.put(s, 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * 云书店 - 获取正在下载的书的书籍列表以及其进度 - 带回调函数
	 */
	@JavascriptInterface
	public void getDownloadingBook(final String callback) {
		final String downloading = getDownloadingBook();
		final StringBuilder sb = new StringBuilder();
		// The JSON is passed to the page callback as one single-quoted string argument.
		sb.append("javascript:").append(callback).append("('").append(downloading).append("')");
		final String url = sb.toString();
		((Activity) webView.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * 书单 - 获取本地已下载的所有书IDs
	 */
	@JavascriptInterface
	public String getDownloadId() {
		JSONObject result = new JSONObject();
		String path = Constants.BOOK_DOWNLOAD_PATH;
		File dir = new File(path);
		try {
			if (dir.exists()) {
				String[] names = dir.list();
				for (String s : names) {
					// Names without a dot are skipped; the rest lose their last extension, so
					// "123.epub" becomes key "123" and "a.b.c" becomes "a.b".
					if (s.lastIndexOf(".") < 0)
						continue;
					s = s.substring(0, s.lastIndexOf("."));
					// 100 marks a finished download, matching the progress scale used by
					// getDownloadingBook; files sharing a stem collapse to one key.
					result.put(s, 100);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * 书单 - 获取本地已下载的所有书IDs - 带回调函数
	 */
	@JavascriptInterface
	public void getDownloadId(final String callback) {
		final String ids = getDownloadId();
		final StringBuilder sb = new StringBuilder();
		sb.append("javascript:").append(callback).append("('").append(ids).append("')");
		final String url = sb.toString();
		((Activity) webView.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * oauth
	 */
	@Override
	@JavascriptInterface
	public void oauthData(String media_type, String extra_data, String oauth_data) {

		// values are quoted as JS string literals so quotes in them cannot break out of the script
		String s1 = "media_type:" + JSONObject.quote(String.valueOf(media_type)) + ",";
		String s2 = "extra_data:" + JSONObject.quote(String.valueOf(extra_data)) + ",";
		String s3 = "oauth_data:" + JSONObject.quote(String.valueOf(oauth_data));
		// String.valueOf turns a null argument into the text "null" before quoting.
		String url = "javascript:try{$(document).trigger('readerJS.oauthData',{" + s1 + s2 + s3 + "});}catch(e){}";

		((Activity) webView.getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * 返回
	 */
	@Override
	@JavascriptInterface
	public void payReturn(String out_trade_no, String trade_status, String extra_data) {
		// values are quoted as JS string literals so quotes in them cannot break out of the script
		String s1 = "out_trade_no:" + JSONObject.quote(String.valueOf(out_trade_no)) + ",";
		String s2 = "trade_status:" + JSONObject.quote(String.valueOf(trade_status)) + ",";
		String s3 = "extra_data:" + JSONObject.quote(String.valueOf(extra_data));
		String url = "javascript:try{$(document).trigger('readerJS.payReturn',{" + s1 + s2 + s3 + "});}catch(e){}";
		((Activity) webView.getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});

	}

	/**
	 * 极光推送是否开启
	 */
	@JavascriptInterface
	public boolean isOpenJpush() {
		return !JPushInterface.isPushStopped(webView.getContext().getApplicationContext());
	}

	/**
	 * 切换极光推送的开关
	 */
	@JavascriptInterface
	public void setJpush() {
		// Flips push delivery: a stopped service is resumed, a running one is stopped.
		if (JPushInterface.isPushStopped(webView.getContext().getApplicationContext())) {
			JPushInterface.resumePush(webView.getContext().getApplicationContext());
		} else {
			JPushInterface.stopPush(webView.getContext().getApplicationContext());
		}
	}

}
