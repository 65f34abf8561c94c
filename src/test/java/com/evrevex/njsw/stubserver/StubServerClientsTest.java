/*
 * Checks that the app's own HTTP clients reach a StubServer started before each test: the
 * listener-based CPHttp, the signed interface client and the licence check. Before points the JVM
 * proxy at the server, and After clears the proxy first, so a later test never routes to a stopped
 * port. Each test checks that a good reply is parsed and that a refused one takes the client's
 * error path.
 */
package com.evrevex.njsw.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.talrivel.android.util.CheckSerialUtil;
import com.talrivel.android.util.DuzheInterfaceUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own clients reach the stand-in server through the JVM proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class StubServerClientsTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        StubServer.useProxy(server.start());
    }

    @After
    public void stop() {
        StubServer.clearProxy();
        server.stop();
    }

    /** What a CPHttp call handed its listener; the reply arrives on the main looper. */
    private static class Reply implements CPHttpResultListener {
        JSONObject json;
        String error;
        String code;
        boolean done;

        public void onStart() {
        }

        public void onSuccess(JSONObject json) {
            this.json = json;
            done = true;
        }

        public void onError(String error, String code) {
            this.error = error;
            this.code = code;
            done = true;
        }
    }

    private static Reply post(String domain, String method, HashMap<String, String> params) throws InterruptedException {
        Reply r = new Reply();
        // The reply is delivered on the main looper, so the loop idles it every 10 ms for up to 10
        // seconds; the Reply is returned even if neither callback ran.
        new CPHttp(domain, method, params).setListener(r).doPostRequest();
        for (long end = System.currentTimeMillis() + 10000; !r.done && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return r;
    }

    @Test
    public void cpHttpCallComesBackParsed_errorCodeTakesTheErrorPath() throws Exception {
        HashMap<String, String> p = new HashMap<>();
        p.put("parent_name", "农家书屋");
        p.put("level", "2");
        Reply ok = post("book", "getcategory", p);
        JSONObject first = ok.json.getJSONArray("data").getJSONObject(0);
        assertEquals("种植技术", first.getString("book_catalog_name"));
        // Categories nest: each carries children with a data array of its own, whose first
        // full_code is 100101.
        assertEquals(100101, first.getJSONObject("children").getJSONArray("data").getJSONObject(0).getInt("full_code"));

        HashMap<String, String> auth = new HashMap<>();
        auth.put("auth_code", "not issued");
        Reply err = post("user", "getmyinfo", auth);
        assertNull(err.json);
        // An auth code the server never issued gets code 71; json stays null, and the error text
        // starts with the code followed by a msg part.
        assertEquals("71", err.code);
        assertTrue(err.error, err.error.startsWith("code:71;msg:"));
    }

    @Test
    public void duzheInterfaceCallComesBackParsed_refusalTakesTheErrorPath() throws Exception {
        JSONArray catalogs = DuzheInterfaceUtil.Instance().getCategoryList("100101");
        assertEquals("水稻", catalogs.getJSONObject(0).getString("book_catalog_name"));
        // the rights file is never issued: code 93, so no bytes
        assertNull(DuzheInterfaceUtil.Instance().getBookRo("1004"));
    }

    @Test
    public void checkSerialSeesTheLicenceRefused() throws Exception {
        // The licence server refuses every serial, so the check returns false.
        assertFalse(CheckSerialUtil.CheckSerial(RuntimeEnvironment.getApplication()));
    }
}
