/*
 * Builds a signed request for one API endpoint, sends it with OkHttpUtils, and routes the outcome
 * to a CPHttpResultListener through CPStringCallBack. The constructor runs initData. initData
 * turns the caller's map into a JSON param string, adds the client key, timestamp, domain, method,
 * a random state and the auth code, and signs their joined text with HMAC-SHA1 into a signature
 * field. If building the JSON or signing fails, the error is stored, and doPostRequest or
 * doGetRequest report it to the listener instead of sending. setListener must come before either
 * send method, since the listener is read at send time.
 */
package com.evrevex.njsw.cputil.network;

import com.talrivel.android.util.HMACSHA1;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CPHttp {
    private static final String KEY_CLIENT_KEY = "client_key";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_METHOD = "method";
    private static final String KEY_PARAM = "param";
    private static final String KEY_STATE = "state";
    private static final String KEY_AUTH_CODE = "auth_code";
    private static final String KEY_SIGNATURE = "signature";

    private static final String CLIENT_KEY = "1";
    private static final String BASE_URL = "http://api.reader.example/interface/interface.php";
    private static final String HASH_KEY = "YOUR_HASH_KEY";

    private static final String ENCODING = "UTF-8";

    private String domain;
    private String method;
    private HashMap<String, String> reqParams;
    private CPHttpResultListener listener;
    private boolean isHmacError;
    private String hmacErrorMsg;

    /**
     * The form fields that are sent. initData fills them once, in the constructor.
     */
    Map<String, String> params = new HashMap<>();

    /**
     * The caller's reqParams map is changed: initData removes its auth_code entry.
     */
    public CPHttp(String domain, String method, HashMap<String, String> reqParams) {
        this.domain = domain;
        this.method = method;
        this.isHmacError = false;
        this.reqParams = reqParams;
        initData();
    }

    public CPHttp setListener(CPHttpResultListener listener) {
        this.listener = listener;
        return this;
    }

    public CPHttp doPostRequest() {
        // A stored build or signing error is reported at once with an empty code. No request is
        // made and onStart is never called.
        if(isHmacError) {
            if (listener != null) {
                listener.onError(this.hmacErrorMsg, "");
            }
        } else {
            // Each call makes a fresh callback. Repeated calls resend the same timestamp, state
            // and signature built in the constructor.
            CPStringCallBack callBack = new CPStringCallBack();
            callBack.setListener(listener);
            OkHttpUtils.post()
                    .url(BASE_URL)
                    .params(params)
                    .build()
                    .execute(callBack);
        }
        return this;
    }

    public CPHttp doGetRequest() {
        if(isHmacError) {
            if (listener != null) {
                listener.onError(this.hmacErrorMsg, "");
            }
        } else {
            CPStringCallBack callBack = new CPStringCallBack();
            callBack.setListener(listener);
            OkHttpUtils.get()
                    .url(BASE_URL)
                    .params(params)
                    .build()
                    .execute(callBack);
        }
        return this;
    }

    private void initData() {
        JSONObject json = null;
        String authCode = "";

        if (reqParams != null) {
            json = new JSONObject();
            // 如果包含authCode，需要拿出来，该参数不是param的子参数
            if (reqParams.containsKey(KEY_AUTH_CODE)) {
                authCode = reqParams.get(KEY_AUTH_CODE);
                // auth_code is pulled out so it goes as its own signed field rather than inside
                // the JSON param.
                reqParams.remove(KEY_AUTH_CODE);
            }
            for (Map.Entry<String, String> entry : reqParams.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.isHmacError = true;
                    this.hmacErrorMsg = e.getMessage();
                    // Stops building at once. isHmacError is set, so no request will be sent.
                    return;
                }
            }
        }

        // With null reqParams the param field is "{}".
        if (json == null) {
            json = new JSONObject();
        }

        // 清除如果之前调用过，有存在Params的情况
        params.clear();

        StringBuilder hashStr = new StringBuilder();

        // nextInt(9000) returns 0 to 8999, so adding 1000 gives a four-digit state from 1000 to
        // 9999.
        String state = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
        // Milliseconds divided by 1000 gives whole seconds, for example 12,345,678 ms gives
        // "12345".
        String strTimeStamp = String.valueOf((new Date().getTime()) / 1000);

        // 拼接待加密的前缀格式
        appendItem(hashStr, params, KEY_CLIENT_KEY, CLIENT_KEY);
        appendItem(hashStr, params, KEY_TIMESTAMP, strTimeStamp);
        appendItem(hashStr, params, KEY_DOMAIN, domain);
        appendItem(hashStr, params, KEY_METHOD, method);
        appendItem(hashStr, params, KEY_PARAM, json.toString());
        appendItem(hashStr, params, KEY_STATE, state);
        appendItem(hashStr, params, KEY_AUTH_CODE, authCode);

        String signature = null;

        try {
            // The signature is HmacSHA1Encrypt over hashStr keyed with HASH_KEY, passed through
            // byte2hex.
            signature = HMACSHA1.byte2hex(HMACSHA1.HmacSHA1Encrypt(hashStr.toString(), HASH_KEY));
        } catch (UnsupportedEncodingException e) {
            this.isHmacError = true;
            this.hmacErrorMsg = e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            this.isHmacError = true;
            this.hmacErrorMsg = e.getMessage();
        } catch (InvalidKeyException e) {
            this.isHmacError = true;
            this.hmacErrorMsg = e.getMessage();
        }
        // If signing failed, the signature field is null, but the request is never sent because
        // isHmacError is set.
        appendItem(hashStr, params, KEY_SIGNATURE, signature);
    }

    /**
     * A null value adds only its key to the signed text, yet the key is still put into params. An
     * empty authCode contributes just "auth_code".
     */
    private void appendItem(StringBuilder hashStr, Map<String, String> params, String key, String value) {
        hashStr.append(key);

        if(value != null)
            hashStr.append(value);

        params.put(key, value);
    }

}
