/*
 * Stand-in for okhttputils' PersistentCookieStore (com.zhy.http.okhttp.cookie.store): cookies kept in
 * the app's SharedPreferences, one entry per host holding the cookies' Set-Cookie forms, so that they
 * outlive the process. Expired cookies are dropped; a cookie replaces one of the same name, domain and
 * path.
 */
package com.zhy.http.okhttp.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieStore implements CookieStore {
    private static final String PREFS = "CookiePrefsFile";

    private final SharedPreferences prefs;
    private final Map<String, List<Cookie>> byHost = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String host = e.getKey();
            HttpUrl url = HttpUrl.parse("http://" + host + "/");
            if (url == null || !(e.getValue() instanceof String)) {
                continue;
            }
            List<Cookie> list = new ArrayList<>();
            for (String line : ((String) e.getValue()).split("\n")) {
                Cookie c = line.isEmpty() ? null : Cookie.parse(url, line);
                if (c != null) {
                    list.add(c);
                }
            }
            byHost.put(host, list);
        }
    }

    private static boolean expired(Cookie c) {
        return c.expiresAt() < System.currentTimeMillis();
    }

    /**
     * Keys a cookie by name, domain and path, while the library keys it by name and domain only,
     * so there one path replaces another.
     */
    private static boolean sameKey(Cookie a, Cookie b) {
        return a.name().equals(b.name()) && a.domain().equals(b.domain()) && a.path().equals(b.path());
    }

    @Override
    public synchronized void add(HttpUrl url, List<Cookie> cookies) {
        String host = url.host();
        List<Cookie> list = byHost.get(host);
        if (list == null) {
            list = new ArrayList<>();
            byHost.put(host, list);
        }
        for (Cookie c : cookies) {
            for (Iterator<Cookie> it = list.iterator(); it.hasNext(); ) {
                if (sameKey(it.next(), c)) {
                    it.remove();
                }
            }
            if (!expired(c)) {
                list.add(c);
            }
        }
        save(host, list);
    }

    /**
     * Returns each unexpired stored cookie, from any host, that matches url, while the library
     * returns every unexpired cookie kept under url's own host without matching path or secure.
     */
    @Override
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Map.Entry<String, List<Cookie>> e : byHost.entrySet()) {
            boolean changed = false;
            for (Iterator<Cookie> it = e.getValue().iterator(); it.hasNext(); ) {
                Cookie c = it.next();
                if (expired(c)) {
                    it.remove();
                    changed = true;
                } else if (c.matches(url)) {
                    result.add(c);
                }
            }
            if (changed) {
                save(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    @Override
    public synchronized boolean removeAll() {
        byHost.clear();
        prefs.edit().clear().apply();
        return true;
    }

    private void save(String host, List<Cookie> list) {
        if (list.isEmpty()) {
            prefs.edit().remove(host).apply();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Cookie c : list) {
            sb.append(c.toString()).append('\n');
        }
        prefs.edit().putString(host, sb.toString()).apply();
    }
}
