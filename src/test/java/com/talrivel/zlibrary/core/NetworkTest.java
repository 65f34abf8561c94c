/*
 * Runs the app's update check against a local HttpServer, reached because http.proxyHost and
 * http.proxyPort send the JVM's HTTP requests there, so the checker's own host name still appears
 * in the Host header while no outside network is used. The server records host plus path of each
 * request and answers 200 with a version JSON only for paths ending in /version.json, 404 for all
 * others. startServer sets the proxy properties only once the server is running, and stopServer
 * clears them because system properties outlive a test.
 */
package com.talrivel.zlibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrivel.android.util.CheckUpdateUtil;
import com.talrivel.android.util.CheckUpdateUtilBase.CheckResult;
import com.talrivel.zlibrary.core.network.ZLNetworkException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's update check reaches its host through the JVM proxy setting, here a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private HttpServer server;
	private final List<String> requested = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
			final boolean found = exchange.getRequestURI().getPath().endsWith("/version.json");
			final byte[] body = (found ? "{\"versionCode\":\"7\",\"versionName\":\"2.1\"}" : "none").getBytes("UTF-8");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Test
	public void updateCheckFindsTheNewerVersionOnTheServer() throws Exception {
		final CheckUpdateUtil checker = new CheckUpdateUtil(RuntimeEnvironment.getApplication());
		assertEquals(CheckResult.hasNewer, checker.checkVersion());
		assertEquals("2.1", checker.newVersionName);
		// Exactly one request was made, through the proxy, for the checker's version.json path.
		assertEquals("[www.reader-cloud.example/files/update/njsw/version.json]", requested.toString());
	}

	@Test
	public void missingFileIsANetworkError() throws Exception {
		// Renaming the file means the path no longer ends in /version.json, so the server answers
		// 404.
		final CheckUpdateUtil checker = new CheckUpdateUtil(RuntimeEnvironment.getApplication()) {
			@Override
			protected String getVersionPartName() {
				return "gone.json";
			}
		};
		assertEquals(CheckResult.failed, checker.checkVersion());
		assertTrue(checker.lastError instanceof ZLNetworkException);
		// The network error's message carries the 404 status code.
		assertTrue(checker.lastError.getMessage().contains("404"));
	}
}
