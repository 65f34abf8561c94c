package com.talrivel.zlibrary.core.network;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request for {@link ZLNetworkManager#perform}: a GET, or a POST when it has post data or
 * post parameters. The response body goes to {@link #handleStream}.
 */
public abstract class ZLNetworkRequest {
	public final String URL;
	/** A certificate the caller names for https; no caller names one, so the JVM trust store is used. */
	public final String SSLCertificate;
	/** The raw body of a POST, or null. */
	public final String PostData;
	/** A quiet request does not log its failures. */
	public final boolean Quiet;

	private final Map<String, String> myPostParameters = new LinkedHashMap<String, String>();
	private boolean myIsGzip = true;

	protected ZLNetworkRequest(String url) {
		this(url, null, null, false);
	}

	protected ZLNetworkRequest(String url, boolean quiet) {
		this(url, null, null, quiet);
	}

	protected ZLNetworkRequest(String url, String sslCertificate, String postData) {
		this(url, sslCertificate, postData, false);
	}

	protected ZLNetworkRequest(String url, String sslCertificate, String postData, boolean quiet) {
		URL = url;
		SSLCertificate = sslCertificate;
		PostData = postData;
		Quiet = quiet;
	}

	public String getURL() {
		return URL;
	}

	/** Adds a form field; the request is then posted as application/x-www-form-urlencoded. */
	public void addPostParameter(String name, String value) {
		myPostParameters.put(name, value);
	}

	public Map<String, String> getPostParameters() {
		return myPostParameters;
	}

	/** Whether to ask for a gzip-compressed response (the default); it is unpacked before handleStream. */
	public void setIsGzip(boolean isGzip) {
		myIsGzip = isGzip;
	}

	public boolean isGzip() {
		return myIsGzip;
	}

	/** How many more times a request that fails to connect is tried. */
	public int getRetryCount() {
		return 1;
	}

	/** Called before the request is sent; a hook may change the client, the request or the context. */
	public void doBefore(DefaultHttpClient httpClient, HttpRequestBase request, HttpContext context) throws ZLNetworkException {
	}

	/** Reads the response body; length is the announced length, or -1. */
	public abstract void handleStream(InputStream inputStream, int length) throws IOException, ZLNetworkException;

	/** Called after the request, with whether it succeeded. */
	public void doAfter(boolean success) throws ZLNetworkException {
	}
}
