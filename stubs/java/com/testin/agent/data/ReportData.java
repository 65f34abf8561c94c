/*
 * Stand-in for the Testin crash-report SDK's ReportData (com.testin.agent.data): one entry of an upload,
 * a type ("submit", "exception") and its content.
 */
package com.testin.agent.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportData {
    private String type;
    private Object content;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("content", content);
        } catch (JSONException e) {
            // keys are fixed strings: put cannot fail on them
        }
        return jo;
    }
}
