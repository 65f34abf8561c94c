/*
 * Reads a network response body as UTF-8 text, parses it as a JSON object, and hands the result to
 * the subclass through handleJson. Reading stops early when interrupt() has been called or the
 * thread is interrupted. In that case the cancel flag is set and the method returns normally
 * instead of throwing. Malformed JSON is reported as an IOException.
 */
package com.talrivel.android.util;

import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.ClosedByInterruptException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkJsonRequest extends ZLNetworkRequest {

	private boolean isCancel = false;
	private boolean isSuccess = false;
	private boolean isInterrupted = false;
	

	protected NetworkJsonRequest(String url) {
		super(url);
	}

	protected NetworkJsonRequest(String url, boolean quiet) {
		super(url, quiet);
	}

	protected NetworkJsonRequest(String url, String sslCertificate,
			String postData, boolean quiet) {
		super(url, sslCertificate, postData, quiet);
	}

	protected NetworkJsonRequest(String url, String sslCertificate,
			String postData) {
		super(url, sslCertificate, postData);
	}

	public boolean isCancel() {return isCancel;}
	public void setCancel(boolean isCancel) {this.isCancel = isCancel;}
	public boolean isSuccess() {return isSuccess;}
	public void setSuccess(boolean isSuccess) {this.isSuccess = isSuccess;}
	
	@Override
	public void handleStream(InputStream inputStream, int length)
			throws IOException, ZLNetworkException {
		try {
			InputStreamReader ir = new InputStreamReader(inputStream, "UTF-8");
			StringBuilder strBuild = new StringBuilder(100);
			char[] buff = new char[100];

			for (int len = 0; (len = ir.read(buff)) != -1; ) {
				// The check runs after each read of up to 100 characters, so a read that is
				// blocked waiting for data is not cut short by the flag.
				if (isInterrupted() || Thread.currentThread().isInterrupted()) {
					throw new ClosedByInterruptException();
				}
				strBuild.append(buff, 0, len);
			}
			String str = strBuild.toString();
			// An empty body skips handleJson entirely.
			if (str.length()>0)
				handleJson(new JSONObject(str));
		} catch (ClosedByInterruptException e1) {
			e1.printStackTrace();
			// The stop is absorbed here, so callers learn about it only through isCancel().
			isCancel = true;
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Wrapped because the signature allows only IOException and ZLNetworkException.
			throw new IOException("jsonException: " + e1.getMessage());
		}
	}
	
	public boolean isInterrupted() {
		return isInterrupted;
	}

	public void interrupt() {
		isInterrupted = true;
	}

	protected abstract void handleJson(JSONObject json);

}
