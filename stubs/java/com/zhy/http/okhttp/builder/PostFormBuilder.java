/*
 * Stand-in for okhttputils' PostFormBuilder (com.zhy.http.okhttp.builder): a POST of the parameters as
 * an application/x-www-form-urlencoded body.
 */
package com.zhy.http.okhttp.builder;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostFormBuilder extends RequestBuilder<PostFormBuilder> {
    @Override
    protected Request buildRequest() {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // a null value is sent as an empty one, as the form has no other way to carry it
            body.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return new Request.Builder().url(url).headers(headers.build()).post(body.build()).build();
    }
}
