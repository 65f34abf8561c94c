/*
 * Tests the Wi-Fi transfer screen's built-in HTTP server by talking to it as a browser would, over
 * loopback. The njsw.httpd.host property is set to loopback before the screen is built, and the
 * base URL takes the port from the end of the address the screen shows. call sends requests with
 * no proxy and requires status 200, and upload builds the multipart form the page posts. The first
 * test covers the page, upload, progress, listing, download, a refused name outside the folder and
 * delete, then checks that back stops the server. The second checks that destroying the screen
 * stops it as well.
 */
package com.evrevex.njsw.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.WifiTransmitActivity;
import com.evrevex.njsw.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Wi-Fi transfer: a browser gets the upload page from the screen's server and uploads a book. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransmitTest {
    /**
     * Base URL of the screen's server, set at the start of each test before any call.
     */
    private String base;

    private String call(String method, String path, String type, byte[] body) throws Exception {
        // NO_PROXY sends the request straight to the screen's server on loopback.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection(java.net.Proxy.NO_PROXY);
        c.setRequestMethod(method);
        // A body makes this an output request with its content type; GET calls pass null.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        // Every call must answer 200, so a refused upload still returns normally and is judged by
        // what lands on disk.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // Decoded as UTF-8 so the Chinese book text compares equal.
            return out.toString("UTF-8");
        }
    }

    private String upload(String fileName, String content) throws Exception {
        // The book's lines start with the same two dashes as a boundary line, so the parser must
        // split only on the full boundary.
        String b = "----njswBoundary7";
        // One file part under the field newfile, closed by the boundary followed by two dashes.
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"newfile\"; filename=\"" + fileName
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
        return call("POST", "/files", "multipart/form-data; boundary=" + b, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void browserUploadsABookIntoTheWifiFolder() throws Exception {
        // Set before the screen is built, since its server already answers right after setup.
        System.setProperty("njsw.httpd.host", "127.0.0.1");
        ActivityController<WifiTransmitActivity> screen = Robolectric.buildActivity(WifiTransmitActivity.class).setup();
        WifiTransmitActivity activity = screen.get();
        String shown = ((TextView) activity.findViewById(R.id.wifi_transmit_book_ip)).getText().toString();
        // The shown address ends in a colon and the port; only the port is kept, with loopback as
        // the host.
        base = "http://127.0.0.1:" + shown.substring(shown.lastIndexOf(':') + 1);
        assertEquals(activity.getString(R.string.wifiserverstar),
                ((TextView) activity.findViewById(R.id.wifi_transmit_book_text1)).getText().toString());

        assertTrue(call("GET", "/", null, null).contains("action=\"/files\""));
        String book = "第一章 春耕\r\n--不是分隔行\r\n".repeat(2000);
        upload("spring.txt", book);
        File saved = new File(Constants.BOOK_WIFI_PATH, "spring.txt");
        // The file must come back byte for byte, CRLFs and dash lines included.
        assertEquals(book, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        JSONObject progress = new JSONObject(call("GET", "/progress/spring.txt", null, null));
        // After the upload, progress for the file reads 1.0 with the saved file's size.
        assertEquals(1.0, progress.getDouble("progress"), 0);
        assertEquals(saved.length(), progress.getLong("size"));
        JSONArray files = new JSONArray(call("GET", "/files", null, null));
        // The listing is a JSON array of objects with a name field.
        assertEquals("spring.txt", files.getJSONObject(0).getString("name"));
        assertEquals(book, call("GET", "/files/spring.txt", null, null));

        // a name that leaves the transfer folder is refused
        upload("../escape.txt", "x");
        // The dotted name points one level up into the book home folder, and nothing may be
        // written there.
        assertFalse(new File(Constants.BOOK_HOME_PATH, "escape.txt").exists());
        // the page's delete button
        call("POST", "/files/spring.txt", "application/x-www-form-urlencoded", "_method=delete".getBytes());
        assertFalse(saved.exists());

        // Back ends the screen with result code 1 and stops the server, so a new connection is
        // refused.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        try {
            call("GET", "/", null, null);
            throw new AssertionError("server still running");
        } catch (java.net.ConnectException expected) {
        }
    }

    /** The screen destroyed other than by back (e.g. rotation) stops its server and lets the screen sleep. */
    @Test
    public void serverStopsWhenTheScreenIsDestroyed() throws Exception {
        System.setProperty("njsw.httpd.host", "127.0.0.1");
        ActivityController<WifiTransmitActivity> screen = Robolectric.buildActivity(WifiTransmitActivity.class).setup();
        String shown = ((TextView) screen.get().findViewById(R.id.wifi_transmit_book_ip)).getText().toString();
        base = "http://127.0.0.1:" + shown.substring(shown.lastIndexOf(':') + 1);
        // Confirms the server answers before the screen goes away.
        assertTrue(call("GET", "/", null, null).contains("action=\"/files\""));

        screen.pause().stop().destroy();
        // The wake lock held while serving must be released on destroy.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        try {
            call("GET", "/", null, null);
            throw new AssertionError("server still running");
        } catch (java.net.ConnectException expected) {
        }
    }
}
