/*
 * Stand-in for the Weibo open API's user (sina.weibo.sdk.openapi.WBUser; in the old SDK this package came
 * as sample source, not in a served artifact): the fields of a user JSON the app reads.
 */
package sina.weibo.sdk.openapi;

import org.json.JSONException;
import org.json.JSONObject;

public class WBUser {
    public String id;
    public String screen_name;
    public String gender;
    public String profile_image_url;
    public String avatar_large;
    public String avatar_hd;

    /** The user in a JSON text, or null when it isn't one. */
    public static WBUser parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            WBUser u = new WBUser();
            u.id = o.optString("id", o.optString("idstr", ""));
            u.screen_name = o.optString("screen_name", "");
            u.gender = o.optString("gender", "n");
            u.profile_image_url = o.optString("profile_image_url", "");
            u.avatar_large = o.optString("avatar_large", "");
            u.avatar_hd = o.optString("avatar_hd", "");
            return u;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
