/*
 * Reads the whole response body as UTF-8 and checks it with ReaderJSClass.checkResultSignatureS.
 * The inner retJson goes to handleJson only when "result" is true and the returned "state" equals
 * this request's state field. Any other outcome is replaced by an object with code "97", a message
 * and status false, and that object is passed to handleJson instead.
 */
package com.talrivel.android.util;

import com.talrivel.android.util.readerwebkit.ReaderJSClass;
import com.talrivel.zlibrary.core.network.ZLNetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.ClosedByInterruptException;

import org.json.JSONException;
import org.json.JSONObject;

public class DuzheInterfaceRequest extends DefaultNetworkJsonRequest {
	/**
	 * Compared with the "state" in the response; it is empty unless a subclass sets it.
	 */
	protected String state = "";
	public DuzheInterfaceRequest(String url) {
		super(url);
	}
	

	public DuzheInterfaceRequest(String url, String sslCertificate,
			String postData) {
		super(url, sslCertificate, postData);
	}
	

	public DuzheInterfaceRequest(String url, String sslCertificate,
			String postData, boolean quiet) {
		super(url, sslCertificate, postData, quiet);
	}
	

	public DuzheInterfaceRequest(String url, boolean quiet) {
		super(url, quiet);
	}
	
	@Override
	public void handleStream(InputStream inputStream, int length)
			throws IOException, ZLNetworkException {
		try {
			InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			StringBuilder target = new StringBuilder(100);
			char[] buff = new char[100];
			for (;;) {
				int len = reader.read(buff);
				if (len == -1) {
					break;
				}
				// Interruption is checked after each chunk of up to 100 characters and becomes a
				// cancellation rather than an error.
				if (this.isInterrupted() || Thread.currentThread().isInterrupted()) {
					throw new ClosedByInterruptException();
				}
				target.append(buff,0,len);
			}
			String str = target.toString();
			// An empty body calls no handleJson at all.
			if (str.length() > 0) {
				JSONObject j = ReaderJSClass.checkResultSignatureS(str);
				if (j.getBoolean("result")) {
					if (state.equals(j.getString("state"))) {
						handleJson(new JSONObject(j.getString("retJson")));
					} else {
						JSONObject r = new JSONObject();
						r.put("code", "97");
						r.put("msg", "state与请求时不一致");
						r.put("status", false);
						handleJson(r);
					}
				} else {
					JSONObject r = new JSONObject();
					r.put("code", "97");
					r.put("msg", "返回时校验错误");
					r.put("status", false);
					handleJson(r);
				}
			}
		} catch (ClosedByInterruptException ce) {
			ce.printStackTrace();
			// A cancelled request is marked as cancelled and not rethrown.
			this.setCancel(true);
		} catch (JSONException e) {
			e.printStackTrace();
			// JSON problems, including a missing "result", "state" or "retJson", reach the caller
			// as an IOException.
			throw new IOException("jsonException: " + e.getMessage());
		}
	}


}
