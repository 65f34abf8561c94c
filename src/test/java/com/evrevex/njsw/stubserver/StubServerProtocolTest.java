/*
 * Speaks the interface protocol by hand over HttpURLConnection to pin down the StubServer's rules.
 * These cover how requests and replies are signed, how state is echoed, and which codes refuse bad
 * signatures, unknown users, wrong SMS codes and unpaid books. They also cover how the licence
 * endpoint hashes its refusal. The helpers sign a request the way the app's clients do, post it,
 * then strip and verify the reply's signature before parsing. A fresh server runs for each test,
 * with the JVM proxy pointed at it.
 */
package com.evrevex.njsw.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server's protocol rules, through plain HTTP by way of the JVM proxy setting. */
public class StubServerProtocolTest {
    private StubServer server;

    @Before
    public void start() throws IOException {
        server = new StubServer();
        StubServer.useProxy(server.start());
    }

    @After
    public void stop() {
        StubServer.clearProxy();
        server.stop();
    }

    private static String fetch(String url, String post) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With a body the request is a POST; with null it stays a plain GET.
        if (post != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(StubServer.readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    /** A request signed as CPHttp/DuzheInterfaceUtil sign it; a wrong key makes a bad signature. */
    private static String call(String domain, String method, String param, String authCode, String key) throws IOException {
        // Field names and values alternate, and their order matters because the signed string is
        // them concatenated without separators, starting client_key1timestamp1700000000domain.
        String[] f = {"client_key", "1", "timestamp", "1700000000", "domain", domain, "method", method,
                "param", param, "state", "4711", "auth_code", authCode};
        StringBuilder signed = new StringBuilder();
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < f.length; i += 2) {
            signed.append(f[i]).append(f[i + 1]);
            // Values are URL-encoded only in the form, never in the signed string.
            form.append(f[i]).append('=').append(URLEncoder.encode(f[i + 1], "UTF-8")).append('&');
        }
        // The HMAC hex is upper-cased for the request, while replies carry lower-case hex.
        form.append("signature=").append(Api.hmacHex(signed.toString(), key).toUpperCase());
        return fetch("http://www.reader-service.example/interface/interface.php", form.toString());
    }

    private static JsonObject checked(String reply) {
        Matcher m = Pattern.compile(",\"signature\":\"([0-9a-f]*)\"").matcher(reply);
        assertTrue(reply, m.find());
        // The signature is cut out along with its leading comma, and the remaining text, byte for
        // byte, is what the server signed with CLIENT_SECRET.
        String rest = reply.substring(0, m.start()) + reply.substring(m.end());
        assertEquals(Api.hmacHex(rest, Api.CLIENT_SECRET), m.group(1));
        JsonObject json = JsonParser.parseString(rest).getAsJsonObject();
        // The request's state 4711 must come back, tying the reply to that request.
        assertEquals("4711", json.get("state").getAsString());
        return json;
    }

    @Test
    public void signedRequestIsAnsweredWithSignedStateEcho_badSignatureRefused() throws IOException {
        JsonObject ok = checked(call("book", "getlist", "{\"catalog_id\":\"1001\",\"pageSize\":\"2\",\"page\":\"2\"}", "", Api.HASH_KEY));
        assertEquals("100", ok.get("code").getAsString());
        // Page 2 with size 2 returns one row, book 1003, so that catalogue's listing ends partway
        // into that page.
        assertEquals(1, ok.getAsJsonArray("data").size());
        assertEquals("1003", ok.getAsJsonArray("data").get(0).getAsJsonObject().get("book_id").getAsString());

        // Signed with a wrong key, the request is refused with 97, yet the reply is still signed
        // and still echoes state.
        JsonObject bad = checked(call("book", "getlist", "{}", "", "another key"));
        assertEquals("97", bad.get("code").getAsString());
    }

    @Test
    public void loginNeedsRegisteredUserAndIssuedSmsCode_rightsAndPurchasesStayUnpaid() throws IOException {
        String mobile = "13911112222";
        // sendsms with type 1 for an unknown mobile gives 71, while type 0 issues a code to
        // register with.
        assertEquals("71", checked(call("njsw", "sendsms", "{\"mobile\":\"" + mobile + "\",\"type\":\"1\"}", "", Api.HASH_KEY)).get("code").getAsString());
        assertEquals("100", checked(call("njsw", "sendsms", "{\"mobile\":\"" + mobile + "\",\"type\":\"0\"}", "", Api.HASH_KEY)).get("code").getAsString());
        String register = "{\"mobile\":\"" + mobile + "\",\"captcha\":\"%s\",\"coordinate\":\"\",\"area\":\"\"}";
        // Any code other than the issued one gives 73.
        assertEquals("73", checked(call("njsw", "register", String.format(register, "000000x"), "", Api.HASH_KEY)).get("code").getAsString());
        String code = server.smsCode(mobile);
        JsonObject reg = checked(call("njsw", "register", String.format(register, code), "", Api.HASH_KEY));
        String auth = reg.getAsJsonObject("data").get("auth_code").getAsString();
        // the code is used up: login needs a new one
        assertEquals("73", checked(call("njsw", "login", String.format(register, code), "", Api.HASH_KEY)).get("code").getAsString());

        // For the never-bought book 1004, the rights file gives 93, the purchase 91 and the
        // download links 92, so nothing becomes paid.
        assertEquals("93", checked(call("buybook", "getbookro", "{\"book_id\":\"1004\"}", auth, Api.HASH_KEY)).get("code").getAsString());
        JsonObject buy = checked(call("buybook", "buybook", "{\"book_id\":\"1004\"}", auth, Api.HASH_KEY));
        assertEquals("91", buy.get("code").getAsString());
        assertEquals("92", checked(call("book", "getdownloadurls", "{\"book_id\":\"1004\",\"is_preview\":false}", auth, Api.HASH_KEY)).get("code").getAsString());
    }

    @Test
    public void licenceServerAlwaysRefusesWithAWellFormedHashedReply() throws IOException {
        JsonObject r = JsonParser.parseString(fetch("http://www.reader-cloud.example/checkSerial.php?imei=1&model=m&serial=s&t=1&hash=ABCDEF", null)).getAsJsonObject();
        assertEquals(0, r.get("ret").getAsInt());
        // The reply's hash is the upper-case HMAC of ret and t joined as a query string, keyed
        // with SERIAL_KEY.
        assertEquals(Api.hmacHex("ret=0&t=" + r.get("t").getAsString(), StubServer.SERIAL_KEY).toUpperCase(), r.get("hash").getAsString());
    }
}
