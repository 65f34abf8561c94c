/*
 * Stand-in for the Weibo open API's status list (sina.weibo.sdk.openapi.StatusList): the statuses of a
 * {"statuses": [...], "total_number": n} answer.
 */
package sina.weibo.sdk.openapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StatusList {
    public ArrayList<JSONObject> statusList = new ArrayList<>();
    public int total_number;

    public static StatusList parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            StatusList list = new StatusList();
            JSONArray a = o.optJSONArray("statuses");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject s = a.optJSONObject(i);
                if (s != null) {
                    list.statusList.add(s);
                }
            }
            // A missing total_number gives the parsed status count in this stub, where Weibo's
            // sample gives 0.
            list.total_number = o.optInt("total_number", list.statusList.size());
            return list;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
