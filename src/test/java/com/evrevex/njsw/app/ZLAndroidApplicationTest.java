/*
 * Checks what the application object sets up when it starts: the instance it registers, its option
 * values, the push tag and the shared HTTP client with its timeouts and cookie jar, and the iwxapi
 * field.
 */
package com.evrevex.njsw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.cookie.CookieJarImpl;

import cn.jpush.android.api.JPushInterface;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ZLAndroidApplicationTest {

    @Test
    public void applicationStartsWithOptionsPushTagsAndHttpClient() {
        ZLAndroidApplication app = (ZLAndroidApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ZLAndroidApplication.Instance());

        app.ScreenBrightnessLevelOption.setValue(40);
        assertEquals(40, app.ScreenBrightnessLevelOption.getValue());
        // 50 is the battery level option's starting value; nothing in the test sets it.
        assertEquals(50, app.BatteryLevelToTurnScreenOffOption.getValue());

        Set<String> tags = app.getSharedPreferences(JPushInterface.PREFS, Context.MODE_PRIVATE)
                .getStringSet(JPushInterface.KEY_TAGS, null);
        // The tags are read from the push library's own preferences, where the njsw tag is present
        // after start.
        assertTrue(tags.contains("njsw"));

        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        // 10 seconds to connect and 30 seconds to read.
        assertEquals(10000, client.connectTimeoutMillis());
        assertEquals(30000, client.readTimeoutMillis());
        assertTrue(client.cookieJar() instanceof CookieJarImpl);
        assertNotNull(app.iwxapi);
    }
}
