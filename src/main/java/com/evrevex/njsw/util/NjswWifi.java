/*
 * Decides whether Wi-Fi use is free by asking the server in two steps. check first reads the
 * APP_NJSW wifi_switch parameter, and if it is "0" the answer is free straight away. Otherwise
 * checkWifiFree sends the current SSID to njsw/iswififree and reports its isfree flag. Results and
 * failures go to the single listener, which must be set before check.
 */
package com.evrevex.njsw.util;

import android.content.Context;

import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.util.wifihttp.InetUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// NJSW wifi免费工具类
public class NjswWifi {

    private static NjswWifi instance = null;

    private Context context;

    private NjswWifiListener listener;

    private NjswWifi(Context context) {
        this.context = context;
    }

    public static NjswWifi Instance() {
        return NjswWifi.init(null);
    }

    /**
     * Only the first call creates the instance and keeps its context. Later calls, including
     * Instance(), return that object and ignore their argument.
     */
    public static NjswWifi init(Context context) {
        if (instance == null) {
            synchronized (NjswWifi.class) {
                if (instance == null) {
                    instance = new NjswWifi(context);
                }
            }
        }
        return instance;
    }

    public NjswWifi setListener(NjswWifiListener listener) {
        this.listener = listener;

        // Returns the singleton so calls can be chained.
        return instance;
    }

    public void check() {

        HashMap<String, String> map = new HashMap<>();
        map.put("module", "APP_NJSW");
        map.put("keyname", "wifi_switch");

        new CPHttp("sys", "params", map).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String code) {

                listener.onCheckFailed(errMsg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    String enable = json.getString("data");
                    // Example: data "0" reports free without the SSID lookup, while "1" or any
                    // other value goes on to the SSID check.
                    if (enable != null && enable.equals("0")) {
                        listener.onCheckSuccess(true);
                    } else {
                        checkWifiFree();
                    }
                } catch (JSONException ex) {
                    listener.onCheckFailed(ex.getMessage());
                }
            }
        }).doPostRequest();
    }

    private void checkWifiFree() {

        String ssid = InetUtil.getSSID(context);

        HashMap<String, String> map = new HashMap<>();
        map.put("wifiname", ssid);

        new CPHttp("njsw", "iswififree", map).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String code) {
                listener.onCheckFailed(errMsg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // Missing or JSON-null data is a failure with a fixed message.
                if (!json.isNull("data")) {
                    try {
                        // data holds JSON text such as {"isfree":true}, which is parsed a second
                        // time to read the flag.
                        String jsonStr = json.getString("data");
                        JSONObject obj = new JSONObject(jsonStr);
                        boolean isFree = obj.getBoolean("isfree");
                        listener.onCheckSuccess(isFree);
                    } catch (JSONException ex) {
                        listener.onCheckFailed(ex.getMessage());
                    }
                } else {
                    listener.onCheckFailed("njsw iswififreeno data");
                }
            }
        }).doPostRequest();

    }


    public interface NjswWifiListener {
        void onCheckSuccess(boolean isFree);

        void onCheckFailed(String errMsg);
    }

}
