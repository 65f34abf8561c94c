/*
 * Stand-in for the Testin crash-report SDK's CrashReport (com.testin.agent.model): one crash or caught
 * exception, with its report type (10 a crash to submit, 11 an exception).
 */
package com.testin.agent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReport {
    public static final int TYPE_SUBMIT = 10;
    public static final int TYPE_EXCEPTION = 11;

    private final int crashType;
    private final int type;
    private final String message;
    private final String stack;
    private final String logger;
    private final long time;
    private final JSONObject device;

    public CrashReport(int crashType, int type, String message, String stack, String logger, long time,
            JSONObject device) {
        this.crashType = crashType;
        this.type = type;
        this.message = message;
        this.stack = stack;
        this.logger = logger;
        this.time = time;
        this.device = device;
    }

    public int getType() {
        return type;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("crashType", crashType);
            jo.put("type", type);
            jo.put("message", message);
            jo.put("stack", stack);
            jo.put("logger", logger);
            jo.put("time", time);
            jo.put("device", device);
        } catch (JSONException e) {
            // keys are fixed strings: put cannot fail on them
        }
        return jo;
    }
}
