/*
 * Stand-in for the Weibo open API's users API (sina.weibo.sdk.openapi.UsersAPI): show(uid) answers the
 * profile Weibo gave with that user's sign-in (kept by com.sina.weibo.sdk.auth.sso.SsoHandler), or
 * error 20003 when there is none.
 */
package sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI extends WeiboAPI {
    public UsersAPI(Context context, String appKey, Oauth2AccessToken token) {
        super(context, appKey, token);
    }

    public void show(long uid, RequestListener listener) {
        String request = "/2/users/show.json";
        if (!signedIn(listener, request)) {
            return;
        }
        String profile = SsoHandler.profileOf(String.valueOf(uid));
        if (profile == null) {
            answer(listener, null, error(20003, "User does not exists!", request));
        } else {
            answer(listener, profile, null);
        }
    }
}
