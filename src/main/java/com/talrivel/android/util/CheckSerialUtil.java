/*
 * Asks a remote service whether this device is valid, sending model, serial number, IMEI, app
 * version and a timestamp as query parameters signed through HashParamsUtil. An answer counts only
 * if the response's own hash verifies; then the result is true or false. Otherwise, including
 * network and crypto errors, which are logged, CheckSerial throws NoResponseException.
 * NetworkRequest stores the parsed outcome in two flags that CheckSerial reads after perform
 * returns.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckSerialUtil {
	private static final String BASE_URL = "http://www.reader-cloud.example/checkSerial.php";
	private static final String HASH_PARAM = "HASH_SECRET_PLACEHOLDER";
	
	
	public static boolean CheckSerial (Context context) throws NoResponseException {
		try{
			// TreeMap keeps the parameters in key order, so the same values always reach
			// HashParamsUtil in the same sequence.
			TreeMap<String, String> param = new TreeMap<String, String>();
			param.put( "model", AndroidSerialNumbers.getModel() );
			param.put( "serial", AndroidSerialNumbers.getSerialNumber() );
			param.put( "imei", AndroidSerialNumbers.getIMEI(context) );
			try {
				// If the version name cannot be found, appversion is left out of the request.
				param.put( "appversion", CheckUpdateUtilBase.getVersionName(context) );
			} catch (PackageManager.NameNotFoundException e) {
			}
			// Seconds since the epoch, e.g. 12345678 ms becomes "12345".
			param.put( "t", String.valueOf(new Date().getTime()/1000) );
			
			Pair<String, String> pair = HashParamsUtil.calcHashUrlParamString (param, HASH_PARAM);
			
			// The two strings of the returned pair are joined with "&" after the base URL;
			// certificate and post data are null and the request is quiet.
			NetworkRequest req = new NetworkRequest(BASE_URL + "?" + pair.first + "&" + pair.second, null, null, true);
			
			ZLNetworkManager.Instance().perform(req);
			
			if (req.hasResponse) return req.isValid;
		} catch (ZLNetworkException e1) {
			e1.printStackTrace();
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		
		throw new NoResponseException();
	}
	
	
	/**
	 * Means no verified answer was obtained, which differs from a negative result returned as
	 * false.
	 */
	public static class NoResponseException extends Exception {
		private static final long serialVersionUID = -8214537886379522422L;

		public NoResponseException() {
			super();
		}

		public NoResponseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public NoResponseException(String detailMessage) {
			super(detailMessage);
		}

		public NoResponseException(Throwable throwable) {
			super(throwable);
		}
	}
	
	private static class NetworkRequest extends NetworkJsonRequest {
		public boolean isValid = false;
		public boolean hasResponse = false;
		
		private NetworkRequest(String url, String sslCertificate, String postData, boolean quiet) {
			super(url, sslCertificate, postData, quiet);
		}

		@Override
		public void doBefore(DefaultHttpClient httpClient, HttpRequestBase request, HttpContext context) throws ZLNetworkException {
		}
		
		/**
		 * Only t, hash and a non-null ret are checked against the hash. After a match, ret "1"
		 * gives true and "0" gives false. A missing or null ret makes Integer.valueOf throw
		 * NumberFormatException, which is ignored, so hasResponse stays false; a missing t or hash
		 * is logged as JSONException.
		 */
		@Override
		protected void handleJson(JSONObject jsonRoot) {
			TreeMap<String, String> valueMap = new TreeMap<String, String>();
			try {
				valueMap.put("t", jsonRoot.getString("t"));
				if (!jsonRoot.isNull("ret")) {
					valueMap.put("ret", jsonRoot.getString("ret"));
				}
				valueMap.put("hash", jsonRoot.getString("hash"));
				
				if (HashParamsUtil.checkHash(valueMap, HASH_PARAM, "hash")) {
					isValid = Integer.valueOf(valueMap.get("ret")) != 0;
					
					hasResponse = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
			}
		}
	
		@Override
		public int getRetryCount() {
			return super.getRetryCount();
		}
    }
}
