/*
 * Client for a signed JSON web interface that also tracks the reader's login state and caches
 * book, purchase and user data. Every call goes through doRequest, which sends the client_key,
 * timestamp, domain, method, param, state and auth_code items, adds an HMAC signature over them
 * and performs the request through ZLNetworkManager. The public methods wrap doRequest, catch its
 * exceptions and usually return null, or the request itself, on failure. Login state lives in
 * hasLogin, authCode and userId and is mirrored into persistent options so the constructor can
 * restore it; login and logout notify the registered listeners. Book details, the bought-book set
 * and user info are cached in PersistDataCache under the KEY_PREFIX keys.
 */
package com.talrivel.android.util;

import android.util.Base64;

import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkManager;
import com.talrivel.zlibrary.core.network.ZLNetworkRequest;
import com.talrivel.zlibrary.core.options.ZLBooleanOption;
import com.talrivel.zlibrary.core.options.ZLStringOption;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DuzheInterfaceUtil {
	/**
	 * Callback pair fired by setAuthCode and by a successful logout; onLogin is handed the user id
	 * rather than the auth code.
	 */
	public static interface OnLoginListener {
		public void onLogin(String authCode);
		public void onLogout();
	}
	/**
	 * A plain list, so a listener registered twice is called twice and each unregister removes one
	 * occurrence; listeners must not register or unregister from inside a callback, because
	 * setAuthCode and logout iterate this list while calling them.
	 */
	private Collection<OnLoginListener> loginListenerList = new LinkedList<DuzheInterfaceUtil.OnLoginListener>();
	public void registerOnLoginListener(OnLoginListener listener) {
		this.loginListenerList.add(listener);
	}
	
	public void unregisterOnLoginListener(OnLoginListener listener) {
		this.loginListenerList.remove(listener);
	}
	
	/**
	 * In-memory login state: hasLogin is true whenever a non-empty auth code has been restored or
	 * set, and authCode is sent as the auth_code item of every request.
	 */
	private boolean hasLogin = false;
	private String authCode = "";
	private String userId = "";
	/**
	 * Resets only the in-memory login flag and auth code; userId and the persisted options are
	 * left as they are, so callers clear authCodeOption themselves when the logout must survive a
	 * restart.
	 */
	private void clearLogin() {
		hasLogin = false;
		authCode = "";
	}
	
	public static final String SERVER_URL = "http://www.reader-service.example";
	private static final String BASE_URL = SERVER_URL + "/interface/interface.php";
	private static final String BOOK_FACE_URL_PREFIX = SERVER_URL + "/cover.php?book_id=";
	private static final String CLIENT_KEY = "1";
	private static final String HASH_KEY = "YOUR_HASH_KEY";
	private static final String ENCODING = "UTF-8";
	/**
	 * Prefixes of PersistDataCache keys: full book info is keyed by prefix plus book id, the
	 * bought set by prefix plus "list_" plus user id, and user info by prefix plus user id, with
	 * prefix plus "id" holding the last fetched user id.
	 */
	public static final String KEY_PREFIX_BOOK_FULL = "inter_book_full_";
	public static final String KEY_PREFIX_BOOK_BOUGHT = "inter_book_bought_";
	public static final String KEY_PREFIX_USER_INFO = "inter_user_info_";
	public static class Instance {}
	public static class NotLoginExeption extends Exception {
		private static final long serialVersionUID = -233587614887808952L;
		public static String ErrorMssage = "请登录后重试。";
	}
	/**
	 * Persisted copies of the login state, read back by the constructor; userLogin is only ever
	 * written as true, by setAuthCode, and is read by beforeHasLogin.
	 */
	private ZLStringOption userIdOption = new ZLStringOption("userInfo", "userIdOption", "");
	private ZLStringOption authCodeOption = new ZLStringOption("userInfo", "authCodeOption", "");
	private ZLBooleanOption userLogin = new ZLBooleanOption("userInfo","userLogin",false);;
	/**
	 * Restores the login from the stored options: a stored "undefined" auth code counts as empty,
	 * and the user counts as logged in exactly when the restored auth code is non-empty.
	 */
	public DuzheInterfaceUtil() {
		userId = userIdOption.getValue();
		authCode = authCodeOption.getValue();
		if (authCode.equals("undefined") || authCode == "undefined")
			authCode = "";
		hasLogin = authCode.length() > 0;
		
		System.out.println("DuzheInterfaceUtil userId:" + userId);
		
	}

	/**
	 * Message of the last network failure in doRequest; reset to null at the start of each
	 * request, so it is null after a success.
	 */
	private String lastMessage;
	public String getLastMessage() {
		return lastMessage;
	}
	
	/**
	 * Chooses between sending the items as POST parameters and appending them to the URL query
	 * string.
	 */
	private boolean isPost = true;
	/**
	 * Builds, signs and performs one interface call and returns the performed request for the
	 * caller to inspect with isSuccess() and json. The items are added in a fixed order and each
	 * name and value is concatenated, with no separators, into hashString; the signature is
	 * computed from that string before the signature item itself is added. For domain "book",
	 * method "getlist", a null param and an empty auth code, the signed text is
	 * "client_key1timestamp<seconds>domainbookmethodgetlistparam{}state<4 digits>auth_code".
	 * Synchronized, so calls are serialized and lastMessage belongs to the most recent one.
	 */
	public final synchronized DefaultNetworkJsonRequest doRequest(String domain, String method, JSONObject param) 
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, ZLNetworkException {
		// A null param is sent as the empty object "{}", which keeps the signed text and the sent
		// value identical.
		if (param == null)
			param = new JSONObject();
		DuzheInterfaceRequest request;
		//准备参数
		StringBuilder hashString = new StringBuilder();
		// 随机获取4位的十进制数字
		String state = String.valueOf(new Random().nextInt(9000) + 1000);
		if (isPost) {
			request = new DuzheInterfaceRequest(BASE_URL, false);
			appendItem(hashString, request, "client_key", CLIENT_KEY);
			appendItem(hashString, request, "timestamp", String.valueOf(new Date().getTime() / 1000));
			appendItem(hashString, request, "domain", domain);
			appendItem(hashString, request, "method", method);
			appendItem(hashString, request, "param", param.toString());
			appendItem(hashString, request, "state", state);
			appendItem(hashString, request, "auth_code", this.authCode);
			// The mac covers every item appended so far, so adding or reordering items above this
			// line changes what is signed.
			String mac = HMACSHA1.byte2hex(HMACSHA1.HmacSHA1Encrypt(hashString.toString(), HASH_KEY));
			appendItem(hashString, request, "signature", mac);
		}
		else {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?");
			appendItem(hashString, url, "client_key", CLIENT_KEY);
			appendItem(hashString, url, "timestamp", String.valueOf(new Date().getTime() / 1000));
			appendItem(hashString, url, "domain", domain);
			appendItem(hashString, url, "method", method);
			appendItem(hashString, url, "param", param.toString());
			appendItem(hashString, url, "state", state);
			appendItem(hashString, url, "auth_code", this.authCode);
			String mac = HMACSHA1.byte2hex(HMACSHA1.HmacSHA1Encrypt(hashString.toString(), HASH_KEY));
			appendItem(hashString, url, "signature", mac);
			request = new DuzheInterfaceRequest(url.toString(), null, null, false);
		}
		// The random four-digit value (1000 to 9999) is kept on the request as well as being sent
		// and signed.
		request.state = state;
		
		try {
			lastMessage = null;
			
			// ZLNetworkException from the transport is recorded in lastMessage and rethrown, so
			// each public wrapper decides how to handle it.
			ZLNetworkManager.Instance().perform(request);
			return request;
		} catch(ZLNetworkException ex) {
			lastMessage = ex.getMessage();
			throw ex;
		}
	}
	
	/**
	 * Query-string variant: every item is prefixed with '&' and its value is URL-encoded as UTF-8,
	 * while hashString receives the raw value. A null value still appends "name=" to the URL and
	 * only the name to hashString.
	 */
	private void appendItem(StringBuilder hashString, StringBuilder url, String name, String value) throws UnsupportedEncodingException {
		hashString.append(name);
		url.append('&');
		url.append(name);
		url.append('=');
		if (value != null) {
			hashString.append(value);
			url.append(URLEncoder.encode(value, ENCODING));
		}
	}
	/**
	 * POST variant: the raw value goes into both the post parameter and hashString; for a null
	 * value only the name is added to hashString.
	 */
	private void appendItem(StringBuilder hashString, ZLNetworkRequest request, String name, String value) throws UnsupportedEncodingException {
		hashString.append(name);
		request.addPostParameter(name, value);
		if (value != null)
			hashString.append(value);
	}
	private static DuzheInterfaceUtil instance = null;
	/**
	 * Lazily creates the shared object on first call, which is when the stored login is restored.
	 */
	public static DuzheInterfaceUtil Instance() {
		if (instance == null)
			instance = new DuzheInterfaceUtil();
		return instance;
	}
	
	public boolean hasLogin() {
		return hasLogin;
	}
	/**
	 * Reports the persisted flag set by any earlier setAuthCode, independent of the current
	 * hasLogin.
	 */
	public boolean beforeHasLogin() {
		return userLogin.getValue();
	}
	public String getAuthCode() {
		return authCode;
	}
	
	/**
	 * Stores an auth code and user id obtained elsewhere, turning "undefined" into empty and a
	 * null auth code into empty, then persists them, marks the user as logged in and notifies
	 * every listener. hasLogin becomes true even when the resulting auth code is empty.
	 */
	public void setAuthCode(String authCode,String userId) {
		this.authCode = "undefined".equals(authCode)?"":authCode;
		this.userId = "undefined".equals(userId)?"":userId;
		
		if (this.authCode == null)
			this.authCode = "";
		
		authCodeOption.setValue(this.authCode);
		hasLogin = true;
		userLogin.setValue(true);
		userIdOption.setValue(this.userId);
		for (OnLoginListener listener : loginListenerList) {
			listener.onLogin(this.userId);
		}
	}
	
	/**
	 * Requires a current login, otherwise throws NotLoginExeption. Only when the server reports
	 * success are the in-memory state and the stored auth code cleared and the listeners told; the
	 * stored user id and userLogin flag keep their values. Returns the request whatever its
	 * outcome, or null if doRequest threw.
	 */
	public DefaultNetworkJsonRequest logout() throws NotLoginExeption {
		if (!hasLogin)
			throw new NotLoginExeption();
		DefaultNetworkJsonRequest req = null;
		try {
			req = doRequest("user", "logout", null);
			if (req.isSuccess()) {
				clearLogin();
				authCodeOption.setValue("");
				for (OnLoginListener listener : loginListenerList) {
					listener.onLogout();
				}
			}
			
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		}
		return req;
	}
	
	/**
	 * Returns the "data" array of a successful getlist call, or null on a network, signing or JSON
	 * failure or when the request is not successful.
	 */
	public JSONArray getBookList(JSONObject param) {
		try {
			DefaultNetworkJsonRequest req = doRequest("book", "getlist", param);
			if (req.isSuccess())
				return req.json.getJSONArray("data");
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the cover address by appending the id to the cover prefix; the two-argument form adds
	 * "&type=" and the type, so id "12" with type "s" ends in "book_id=12&type=s".
	 */
	public static String getBookImageUrl(String bookId) {
		return BOOK_FACE_URL_PREFIX + bookId;
	}
	public static String getBookImageUrl(String bookId,String type) {
		return BOOK_FACE_URL_PREFIX + bookId+"&type="+type;
	}
	
	/**
	 * Sends parent_code and returns the "data" array of the catalog, or null on any failure.
	 */
	public JSONArray getCategoryList(String parentCode) {
		try {
			JSONObject param = new JSONObject();
			param.put("parent_code", parentCode);
			DefaultNetworkJsonRequest req = doRequest("book", "getcatalog", param);
			if (req.isSuccess())
				return req.json.getJSONArray("data");
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public JSONObject getBookFullInfo(String bookId) {
		return getBookFullInfo(bookId, false);
	}
	/**
	 * Unless forceRemote is set, a cached non-empty object is returned without a network call; an
	 * empty cached object counts as a miss. A fetched "data" object replaces the cached one, and
	 * when logged in its book_bought flag adds the id to, or removes it from, the cached bought
	 * set. Returns null when there is no usable cache entry and the fetch fails.
	 */
	public JSONObject getBookFullInfo(String bookId, boolean forceRemote) {
		String cacheKey = KEY_PREFIX_BOOK_FULL + bookId;
		JSONObject ret = null;
		PersistDataCache persistInstance = PersistDataCache.getInstance();
		if (!forceRemote) {
			ret = (JSONObject)persistInstance.get(cacheKey);
			if (ret != null && ret.length() != 0)
				return ret;
			else
				ret = null;
		}
		try {
			JSONObject param = new JSONObject();
			param.put("book_id", bookId);
			DefaultNetworkJsonRequest req = doRequest("book", "getfullinfo", param);
			
			if (req.isSuccess()) {
				ret = req.json.getJSONObject("data");
				persistInstance.putPersist(cacheKey, ret);
				if (hasLogin) {
					// 更新购买了的列表
					try {
						if (ret.getBoolean("book_bought")) {
							userBoughtAdd(bookId);
						} else {
							userBoughtRemove(bookId);
						}
					} catch (NotLoginExeption e) {
						e.printStackTrace();
					}
				}	
			}
			
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Returns the request only when isSuccess() holds, else null. On server code "100" the cached
	 * full info, if present, gets the new total_point and mark_people from the response, written
	 * back with put rather than putPersist.
	 */
	public DefaultNetworkJsonRequest bookScore(String bookId,int score) {
		try {
			JSONObject param = new JSONObject();
			param.put("book_id", bookId);
			param.put("book_score", score);
			DefaultNetworkJsonRequest request = doRequest("book","scorebook",param);
			if (request.isSuccess()) {
				// 评分成功，更新图书信息里的值(总评分和总人数)
				if ("100".equals(request.json.getString("code"))) {
					PersistDataCache persistInstance = PersistDataCache.getInstance();
					JSONObject bookInfo = (JSONObject)persistInstance.get(KEY_PREFIX_BOOK_FULL + bookId);
					if (bookInfo != null) {
						try {
							bookInfo.put("total_point", request.json.getLong("total_point"));
							bookInfo.put("mark_people", request.json.getLong("mark_people"));
							persistInstance.put(KEY_PREFIX_BOOK_FULL + bookId, bookInfo);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				return request;
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Requests the download addresses for this device, identified by getModelSerial(), with
	 * content_only true; is_preview selects the preview variant. Returns the "data" array or null.
	 */
	public JSONArray getBookDownloadUrl(String bookId,boolean preview) {
		try {
			JSONObject param = new JSONObject();
			param.put("book_id", bookId);
			param.put("spread_channel_id", 2);
			param.put("content_only", true);
			param.put("is_preview", preview);
			param.put("hardware_id", AndroidSerialNumbers.getModelSerial());
			DefaultNetworkJsonRequest req = doRequest("book", "getdownloadurls", param);
			if (req.isSuccess()) {
				return req.json.getJSONArray("data");
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns a fixed success text on code "100", the server's msg on any other code, and an empty
	 * string when the request fails or throws.
	 */
	public String sendError(JSONObject param){
		String result = "";
		try {
			DefaultNetworkJsonRequest request = doRequest("book","addbookerror",param);
			JSONObject json = request.json;
			if(request.isSuccess()){
				if("100".equals(request.json.getString("code"))){
					result = "提交成功";
				}else{
					result = request.json.getString("msg");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	// 获取jpush的列表
	public JSONArray sendJpushHistory(JSONObject param){
		JSONArray result = null;
		try {
			DefaultNetworkJsonRequest request = doRequest("notice","getlist",param);
			if(request.isSuccess()){
				if("100".equals(request.json.getString("code"))){
					result = request.json.getJSONArray("data");
				}else{
					result = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 获取图书实际文件
	 * @param bookId
	 * @return base64解码的图书数据
	 * @throws NotLoginExeption 
	 */
	public byte[] getBookRo(String bookId) throws NotLoginExeption {
		try {
			JSONObject param = new JSONObject();
			param.put("book_id", bookId);
			param.put("hardware_id", AndroidSerialNumbers.getModelSerial());
			DefaultNetworkJsonRequest req = doRequest("buybook", "getbookro", param);
			if (req.isSuccess() && "100".equals(req.json.getString("code"))) {
				String data = req.json.getString("data");
				return Base64.decode(data, Base64.DEFAULT);
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 购买图书
	 * 如果成功, 返回服务器返回的json, 否则返回null
	 * @param bookId
	 * @throws NotLoginExeption 
	 */
	public JSONObject buyBook(String bookId) throws NotLoginExeption {
		if (!hasLogin)
			throw new NotLoginExeption();
		try {
			JSONObject param= new JSONObject();
			param.put("book_id", bookId);
			DefaultNetworkJsonRequest req = doRequest("buybook", "buybook", param);
			if (req.isSuccess()) {
				userBoughtAdd(bookId);
				return req.json;
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Changes the cached bought set of the current user only if that set already exists, so before
	 * getUserBoughtList has stored one this does nothing. For user id "42" the key is
	 * "inter_book_bought_list_42".
	 */
	protected void userBoughtAdd(String bookId) throws NotLoginExeption {
		if (!hasLogin)
			throw new NotLoginExeption();
		PersistDataCache persistInstance = PersistDataCache.getInstance();
		@SuppressWarnings("unchecked")
		Set<String> list = (Set<String>)persistInstance.get(KEY_PREFIX_BOOK_BOUGHT + "list_" + userId);
		if (list != null) {
			list.add(bookId);
			persistInstance.putPersist(KEY_PREFIX_BOOK_BOUGHT + "list_" + userId, list);
		}
	}
	/**
	 * Mirror of userBoughtAdd: removes the id only from an existing cached set and stores it back
	 * persistently.
	 */
	protected void userBoughtRemove(String bookId) throws NotLoginExeption {
		if (!hasLogin)
			throw new NotLoginExeption();
		PersistDataCache persistInstance = PersistDataCache.getInstance();
		@SuppressWarnings("unchecked")
		Set<String> list = (Set<String>)persistInstance.get(KEY_PREFIX_BOOK_BOUGHT + "list_" + userId);
		if (list != null) {
			list.remove(bookId);
			persistInstance.putPersist(KEY_PREFIX_BOOK_BOUGHT + "list_" + userId, list);
		}
	}
	
	/**
	 * The remote flag only decides whether the cached set is used as the starting value; the
	 * server list is requested either way. On code "100" the set is cleared and refilled from
	 * "data", taking book_id from object entries and the text of string or number entries and
	 * skipping anything else, then persisted. If the request fails the cached set, or an empty set
	 * when remote is true, is returned.
	 */
	public Set<String> getUserBoughtList(boolean remote) throws NotLoginExeption {
		if (!hasLogin)
			throw new NotLoginExeption();
		Set<String> list = new HashSet<String>();
		PersistDataCache persistInstance = PersistDataCache.getInstance();
		if (!remote) {
			@SuppressWarnings("unchecked")
			Set<String> lst = (Set<String>)persistInstance.get(KEY_PREFIX_BOOK_BOUGHT + "list_" + userId);
			if (lst != null)
				list = lst;
		}
		try {
			JSONObject param = new JSONObject();
			DefaultNetworkJsonRequest req = doRequest("buybook", "getlist", param);
			if (req.isSuccess() && "100".equals(req.json.getString("code"))) {
				list.clear();
				JSONArray arr = req.json.getJSONArray("data");
				for (int i = 0; i < arr.length(); ++i) {
					Object item = arr.get(i);
					if (item instanceof JSONObject) {
						list.add(((JSONObject)item).getString("book_id"));
					} else if (item instanceof String || item instanceof Number) {
						list.add(item.toString());
					}
				}
				persistInstance.putPersist(KEY_PREFIX_BOOK_BOUGHT + "list_" + userId, list);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public JSONObject getUserInfo() throws NotLoginExeption {
		return getUserInfo(false);
	}
	/**
	 * Without remote, looks up the last stored user id and returns its cached info, which works
	 * even when logged out. Only the remote path needs a login; that NotLoginExeption is not among
	 * the catch clauses, so it reaches the caller. On success the info is cached by its user_id,
	 * and a missing user_id skips caching but still returns the data.
	 */
	public JSONObject getUserInfo(boolean remote) throws NotLoginExeption {
		PersistDataCache persistInstance = PersistDataCache.getInstance();
		JSONObject ret; 
		if (!remote) {
			String userId = (String)persistInstance.get(KEY_PREFIX_USER_INFO + "id");
			if (userId != null && userId.length() > 0) {
				ret = (JSONObject)persistInstance.get(KEY_PREFIX_USER_INFO + userId);
				if (ret != null)
					return ret;
			}
		}
		try {
			if (!hasLogin)
				throw new NotLoginExeption();
			JSONObject param= new JSONObject();
			DefaultNetworkJsonRequest req = doRequest("user", "getmyfullinfo", param);
			if (req.isSuccess()) {
				ret = req.json.getJSONObject("data");
				try {
					String userid = ret.getString("user_id");
					persistInstance.putPersist(KEY_PREFIX_USER_INFO + userid, ret);
					persistInstance.putPersist(KEY_PREFIX_USER_INFO + "id", userid);
				} catch(Exception e) {
					e.printStackTrace();
				}
				return ret;
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getUserId() {
		return userId;
	}

	//buybooks
	public JSONObject buyBooks(JSONArray arr) throws NotLoginExeption {
		PersistDataCache persistCache = PersistDataCache.getInstance();
		try {
			if (!hasLogin)
				throw new NotLoginExeption();
			if (arr == null || arr.length() == 0)
				return null;
			// 准备要发送的参数
			JSONObject param = new JSONObject()
				.accumulate("data", (JSONArray)arr)
				.accumulate("keepOrderWhenFailed", false);
			DefaultNetworkJsonRequest req = doRequest("buybook", "buybooks", param);
			if (req.isSuccess()) {
				JSONObject json = req.json;
				for(int i = 0; i < arr.length(); ++i) {
					JSONObject data = arr.getJSONObject(i);
					if (data != null) {
						try {
							String bookId = data.getString("book_id");
							// 将持久缓存中该book的bought值置为true
							String key = KEY_PREFIX_BOOK_FULL + bookId;
							JSONObject c = (JSONObject)persistCache.get(key);
							if (c != null) {
								c.put("book_bought", true);
								persistCache.putPersist(key, c);
							}
							userBoughtAdd(bookId);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NotLoginExeption e) {
							e.printStackTrace();
						}
					}
				}
				return json;
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	//getorderlist
	public JSONArray getOrderList(JSONObject param) throws NotLoginExeption {
		if (!hasLogin)
			throw new NotLoginExeption();
		try {
			DefaultNetworkJsonRequest req = doRequest("userorder", "getorderlist", param);
			if (req.isSuccess()) {
				return req.json.getJSONArray("data");
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	//登陆
	public DefaultNetworkJsonRequest updateTokenData(JSONObject data,String  media_type) {
		JSONObject json = new JSONObject();
		try {
			json.put("toke_data", data.toString());
			json.put("media_type", media_type);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		DefaultNetworkJsonRequest request = null;
		try {
			clearLogin();
			request = doRequest("user",  "updateTokenData",json);
			if (request.isSuccess()) {
				if ("100".equals(request.json.getString("code"))) {
					// 修改认证字符串
					authCode = request.json.getJSONObject("data").getString("auth_code");
					if (authCode == null || authCode.equals("undefined") || authCode == "undefined")
						authCode = "";
					authCodeOption.setValue(authCode);
					// 设置登陆状态
					hasLogin = true;
					try {
						JSONObject info = getUserInfo(true);
						if (info != null) {
							userId = info.getString("user_id");
							if (userId != null && !userId.equals("undefined") && userId != "undefined")
								userIdOption.setValue(userId);
						}
					} catch (NotLoginExeption e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	//向服务器上传头像
	public DefaultNetworkJsonRequest updateAvatar(String avatar,String avatar_url){
		JSONObject json = new JSONObject();
		try {
			json.put("avatar", avatar);
			json.put("avatar_url", avatar_url);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		DefaultNetworkJsonRequest request = null;
		try {
			request = doRequest("user",  "updatemyavatar",json);
			if (request.isSuccess() && !"100".equals(request.json.getString("code"))) {
				System.out.println(request.json.toString());
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	//获取指定广告位在时间范围内的广告
	public DefaultNetworkJsonRequest getDateBitmap(String ad_position_name,String start_time,String end_time) {
		JSONObject json = new JSONObject();
		try {
			json.put("ad_position_name", ad_position_name);
			json.put("start_time", start_time);
			json.put("end_time", end_time);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		DefaultNetworkJsonRequest request = null;
		try {
			request = doRequest("ad",  "getlistbypositiontimerange",json);
			if (request.isSuccess() && !"100".equals(request.json.getString("code"))) {
				System.out.println(request.json.toString());
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}

	//第三方登录
	public DefaultNetworkJsonRequest RequestAuthCode(JSONObject json) {
		DefaultNetworkJsonRequest request = null;
		try {
			request = doRequest("user",  "oauthlogin",json);
			if (request.isSuccess() && !"100".equals(request.json.getString("code"))) {
				System.out.println(request.json.toString());
			}
		} catch (ZLNetworkException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
}
