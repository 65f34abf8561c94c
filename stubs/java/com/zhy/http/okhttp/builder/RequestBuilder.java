/*
 * Stand-in for okhttputils' request builders (com.zhy.http.okhttp.builder): url, headers and
 * parameters of one request, built into a RequestCall.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

@SuppressWarnings("unchecked")
public abstract class RequestBuilder<B extends RequestBuilder<B>> {
    protected String url;
    protected int id;
    protected final Headers.Builder headers = new Headers.Builder();
    protected final Map<String, String> params = new LinkedHashMap<>();

    public B url(String url) {
        this.url = url;
        return (B) this;
    }

    public B id(int id) {
        this.id = id;
        return (B) this;
    }

    /**
     * A repeated name sends both headers here, while the library keeps headers in a map, where the
     * later value replaces the earlier.
     */
    public B addHeader(String name, String value) {
        headers.add(name, value);
        return (B) this;
    }

    /**
     * This merges into the params added before, while the library replaces the whole map.
     */
    public B params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return (B) this;
    }

    public B addParams(String key, String value) {
        params.put(key, value);
        return (B) this;
    }

    protected abstract Request buildRequest();

    public RequestCall build() {
        return new RequestCall(this, id);
    }

    /** The okhttp3 request; a missing or bad url throws. */
    public Request request() {
        return buildRequest();
    }
}
