/*
 * A JSON request that keeps the response in public fields: json holds the whole object, and msg
 * holds its "msg" value. Any response that reaches handleJson is marked as a success.
 */
package com.talrivel.android.util;

import org.json.JSONObject;

public class DefaultNetworkJsonRequest extends NetworkJsonRequest {

	public String msg;
	public JSONObject json;
	
	public DefaultNetworkJsonRequest(String url, boolean quiet) {
		super(url, quiet);
	}

	public DefaultNetworkJsonRequest(String url, String sslCertificate,
			String postData, boolean quiet) {
		super(url, sslCertificate, postData, quiet);
	}

	public DefaultNetworkJsonRequest(String url, String sslCertificate,
			String postData) {
		super(url, sslCertificate, postData);
	}

	public DefaultNetworkJsonRequest(String url) {
		super(url);
	}

	@Override
	protected void handleJson(JSONObject json) {
		this.json = json;
		try {
			// A missing "msg" leaves msg as it was. The exception is swallowed so that setSuccess
			// still runs.
			msg = json.getString("msg");
		} catch (Exception e) {
		}
		this.setSuccess(true);
	}

}
