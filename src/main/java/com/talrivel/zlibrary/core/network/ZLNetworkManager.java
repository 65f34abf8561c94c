/*
 * Runs one HTTP exchange per perform call on a new client. The request decides GET or POST, may
 * adjust the client in doBefore, and reads the body in handleStream. doAfter runs last, told
 * whether everything succeeded. Connection failures are retried; bad statuses and read errors
 * become ZLNetworkException. The shared instance holds no state, since each call builds and shuts
 * down its own client.
 */
package com.talrivel.zlibrary.core.network;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Performs {@link ZLNetworkRequest}s with Apache HttpClient. Routes follow the JVM's proxy
 * selector, so the http.proxyHost/http.proxyPort properties (or the device's proxy) apply.
 */
public class ZLNetworkManager {
	/**
	 * In milliseconds, used both for connecting and for waiting on socket reads.
	 */
	private static final int TIMEOUT = 30000;

	private static ZLNetworkManager ourManager;

	/**
	 * Synchronized so that concurrent first calls make only one instance.
	 */
	public static synchronized ZLNetworkManager Instance() {
		if (ourManager == null) {
			ourManager = new ZLNetworkManager();
		}
		return ourManager;
	}

	@SuppressWarnings("deprecation")
	private DefaultHttpClient createClient() {
		final DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
			client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()
		));
		return client;
	}

	private static HttpRequestBase createHttpRequest(ZLNetworkRequest request) throws IOException {
		final Map<String, String> parameters = request.getPostParameters();
		// GET is used only when there is neither raw data nor form fields. Raw PostData wins over
		// parameters when both are set.
		if (request.PostData == null && parameters.isEmpty()) {
			return new HttpGet(request.URL);
		}
		final HttpPost post = new HttpPost(request.URL);
		if (request.PostData != null) {
			post.setEntity(new StringEntity(request.PostData, "UTF-8"));
		} else {
			final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		}
		return post;
	}

	/**
	 * Sends the request and hands a successful (2xx) response body to its handleStream.
	 * A failure to connect is tried again getRetryCount() times.
	 */
	@SuppressWarnings("deprecation")
	public void perform(ZLNetworkRequest request) throws ZLNetworkException {
		// Thrown before the try, so a null URL is never logged and doAfter is not called.
		if (request.URL == null) {
			throw new ZLNetworkException("No URL");
		}
		boolean success = false;
		final DefaultHttpClient client = createClient();
		try {
			final HttpRequestBase httpRequest;
			try {
				httpRequest = createHttpRequest(request);
			} catch (IllegalArgumentException e) {
				throw new ZLNetworkException("Invalid URL: " + request.URL, e);
			} catch (IOException e) {
				throw new ZLNetworkException("Cannot encode the request to " + request.URL, e);
			}
			if (request.isGzip()) {
				httpRequest.setHeader("Accept-Encoding", "gzip");
			}
			final HttpContext context = new BasicHttpContext();
			// A ZLNetworkException from this hook is logged and rethrown, and doAfter(false) still
			// runs.
			request.doBefore(client, httpRequest, context);

			HttpResponse response = null;
			// attempt 0 is the first try, so the default getRetryCount of 1 means two tries in
			// all. Only an IOException is retried.
			for (int attempt = 0; response == null; ++attempt) {
				try {
					response = client.execute(httpRequest, context);
				} catch (IOException e) {
					if (attempt >= request.getRetryCount()) {
						throw new ZLNetworkException("Cannot connect to " + request.URL + ": " + e.getMessage(), e);
					}
				}
			}

			final int status = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			// The status is checked before the body is read; a non-2xx body is never passed to
			// handleStream.
			if (status < 200 || status >= 300) {
				throw new ZLNetworkException("HTTP " + status + " for " + request.URL);
			}
			if (entity != null) {
				InputStream stream = null;
				try {
					stream = entity.getContent();
					// The body is unpacked whenever the server marks it gzip, even when isGzip()
					// is false.
					if (entity.getContentEncoding() != null
							&& "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
						stream = new GZIPInputStream(stream);
					}
					// The length is -1 when unknown. For gzip it is the compressed length, not the
					// unpacked one.
					request.handleStream(stream, (int) entity.getContentLength());
				} catch (IOException e) {
					throw new ZLNetworkException("Cannot read " + request.URL + ": " + e.getMessage(), e);
				} finally {
					// Close errors are ignored so they do not replace the result or the real
					// error.
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
						}
					}
				}
			}
			// Set only after the body has been fully handled.
			success = true;
		} catch (ZLNetworkException e) {
			// Quiet only suppresses the trace; the exception is still thrown.
			if (!request.Quiet) {
				e.printStackTrace();
			}
			throw e;
		} finally {
			// Runs on every path after the try. If doAfter throws, its exception replaces any
			// pending one.
			client.getConnectionManager().shutdown();
			request.doAfter(success);
		}
	}

	/** Saves the body at url to outFile, making its folder first. */
	public void downloadToFile(String url, final File outFile) throws ZLNetworkException {
		perform(new ZLNetworkRequest(url) {
			@Override
			public void handleStream(InputStream inputStream, int length) throws IOException {
				// The folder is made inside handleStream, so a request that fails before the body
				// is read creates nothing.
				final File parent = outFile.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				final OutputStream out = new FileOutputStream(outFile);
				try {
					final byte[] buffer = new byte[8192];
					for (int n; (n = inputStream.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		});
	}
}
