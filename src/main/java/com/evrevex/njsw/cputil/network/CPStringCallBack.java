/*
 * Adapts OkHttpUtils' string callback to a CPHttpResultListener and does nothing while no listener
 * is set. Transport failures become onError with an empty code. Responses are parsed as JSON and
 * passed to onSuccess only when the "code" field equals "100".
 */
package com.evrevex.njsw.cputil.network;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class CPStringCallBack extends StringCallback {
    private CPHttpResultListener listener;

    public void setListener(CPHttpResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBefore(Request request, int id) {
        if (this.listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        if (listener != null) {
            listener.onError(e.getMessage(), "");
        }
    }

    @Override
    public void onResponse(String response, int id) {
        if (listener != null) {
            try {
                JSONObject j = new JSONObject(response);
                String code = j.getString("code");
                // code返回100表示服务器返回成功
                if (code.equals("100")) {
                    listener.onSuccess(j);
                } else {
                    String msg = j.getString("msg");
                    listener.onError("code:" + code + ";msg:" + msg, code);
                }
            } catch (JSONException e) {
                // A body that is not JSON, or that lacks "code" (or "msg" on failure), ends up
                // here with an empty code.
                listener.onError(e.getMessage(), "");
            }
        }
    }
}
