/*
 * Stand-in for the Weibo open API's statuses API (sina.weibo.sdk.openapi.StatusesAPI). Sharing is a
 * service that is not rebuilt: upload posts nowhere and answers the new status as Weibo would
 * (created_at, id, text, whether it had a picture), once signed in.
 */
package sina.weibo.sdk.openapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatusesAPI extends WeiboAPI {
    public StatusesAPI(Context context, String appKey, Oauth2AccessToken token) {
        super(context, appKey, token);
    }

    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        if (!signedIn(listener, "/2/statuses/upload.json")) {
            return;
        }
        long now = System.currentTimeMillis();
        String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(now));
        // built by hand so that created_at comes first, as in Weibo's answers
        String response = "{\"created_at\":" + JSONObject.quote(created) + ",\"id\":" + now
                + ",\"text\":" + JSONObject.quote(content == null ? "" : content)
                + ",\"has_picture\":" + (bitmap != null) + "}";
        answer(listener, response, null);
    }
}
