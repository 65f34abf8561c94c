/*
 * Sends GET requests to a weather web service through OkHttpUtils. Each public lookup puts its
 * arguments into a query map, appends a fixed path segment to a shared URL prefix, and adds an
 * apikey header. Replies reach the single listener set with setListener. That field is read each
 * time a callback fires, so replacing the listener mid-request redirects that request's callbacks.
 * getCityId builds its query by hand and only logs the reply.
 */
package com.evrevex.njsw.cputil.weather;

import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

public class CPWeatherUtil {
    private static final String URL_PREFIX = "http://apis.baidu.com/apistore/weatherservice/";
    private static final String apiKey = "YOUR_API_KEY";
    /**
     * This may be null, and every callback in sendGetRequest checks it before use.
     */
    private CPWeatherListener listener;

    /**
     * Returning this lets a lookup be chained directly, as in new
     * CPWeatherUtil().setListener(l).getCityList(name).
     */
    public CPWeatherUtil setListener(CPWeatherListener listener) {
        this.listener = listener;
        return this;
    }

    //获取最近天气    其中cityid为城市编码
    public void getRecentweathers(String cityname, String cityid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cityname", cityname);
        params.put("cityid", cityid);
        sendGetRequest("recentweathers", params);
    }

    //通过城市名称获取城市信息
    public void getCityInfo(String cityname) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cityname", cityname);
        sendGetRequest("cityinfo", params);
    }

    //通过城市名称获取天气信息
    public void getWeatherByCityName(String cityname) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cityname", cityname);
        sendGetRequest("cityname", params);
    }

    //通过城市拼音获取天气信息
    public void getWeatherByPinyin(String citypinyin) {
        HashMap<String, String> params = new HashMap<>();
        params.put("citypinyin", citypinyin);
        sendGetRequest("weather", params);
    }

    //通过城市id查询获取天气信息
    public void getWeatherByCityId(String cityid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cityid", cityid);
        sendGetRequest("cityid", params);
    }

    //获取城市列表
    public void getCityList(String cityName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cityname", cityName);
        sendGetRequest("citylist", params);
    }

    /**
     * The listener gets onStart before the request goes out, then either the exception's message
     * or the raw body. getMessage can be null for some exceptions. The body is also printed to
     * standard output.
     */
    private void sendGetRequest(String url, HashMap<String, String> params) {
        OkHttpUtils.get().url(URL_PREFIX + url).addHeader("apikey", apiKey).params(params).build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                if (listener != null) {listener.onStart();}
            }
            @Override
            public void onError(Call call, Exception e, int id) {
                if (listener != null) {listener.onError(e.getMessage());}
            }
            @Override
            public void onResponse(String response, int id) {
                if (listener != null) {
                    System.out.println("response:"+response);
                    listener.onSuccess(response);
                }
            }
        });
    }

    public void getCityId(String cityName) {
        String httpUrl = null;
        try {
            // The name is percent-encoded as UTF-8 because it is pasted into the URL text rather
            // than added through params.
            httpUrl = URL_PREFIX + "citylist?cityname=" + URLEncoder.encode(cityName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // No listener callback fires for this request, and the reply goes only to the log under
        // the tag cityJson.
        OkHttpUtils.get().url(httpUrl).addHeader("apikey", apiKey).build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
            }
            @Override
            public void onError(Call call, Exception e, int id) {
            }
            @Override
            public void onResponse(String response, int id) {
                Log.e("cityJson", "cityJson = " + response);
            }
        });
    }
}
