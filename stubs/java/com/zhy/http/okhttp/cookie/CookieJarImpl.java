/*
 * Stand-in for okhttputils' CookieJarImpl (com.zhy.http.okhttp.cookie): the okhttp3 CookieJar over a
 * CookieStore.
 */
package com.zhy.http.okhttp.cookie;

import com.zhy.http.okhttp.cookie.store.CookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieJarImpl implements CookieJar {
    private final CookieStore store;

    public CookieJarImpl(CookieStore store) {
        if (store == null) {
            throw new IllegalArgumentException("cookieStore can not be null");
        }
        this.store = store;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        store.add(url, cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        return store.get(url);
    }

    public CookieStore getCookieStore() {
        return store;
    }
}
