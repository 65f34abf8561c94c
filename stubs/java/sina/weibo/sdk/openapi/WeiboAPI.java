/*
 * Stand-in base of the Weibo open API classes (sina.weibo.sdk.openapi): there is no Weibo server here,
 * so requests are answered on this device, on the main thread; without a valid token they fail as
 * Weibo does (error 21327, expired token).
 */
package sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

abstract class WeiboAPI {
    protected final Context context;
    protected final String appKey;
    protected final Oauth2AccessToken token;
    private final Handler main = new Handler(Looper.getMainLooper());

    WeiboAPI(Context context, String appKey, Oauth2AccessToken token) {
        this.context = context;
        this.appKey = appKey;
        this.token = token;
    }

    static String error(int code, String error, String request) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", error);
            o.put("error_code", code);
            o.put("request", request);
        } catch (JSONException e) {
            // fixed keys
        }
        return o.toString();
    }

    /** Answers later on the main thread: the response, or with error set, the exception. */
    void answer(final RequestListener listener, final String response, final String error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onWeiboException(new WeiboException(error));
                } else {
                    listener.onComplete(response);
                }
            }
        });
    }

    boolean signedIn(RequestListener listener, String request) {
        if (token == null || !token.isSessionValid()) {
            answer(listener, null, error(21327, "expired_token", request));
            return false;
        }
        return true;
    }
}
