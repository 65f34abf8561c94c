/*
 * Stand-in for the Testin crash-report SDK's ReportHelper (com.testin.agent.util): makes a CrashReport
 * with the device's description, builds the upload contents, and keeps a report on the device
 * (ReportCache's file).
 */
package com.testin.agent.util;

import android.content.Context;
import android.os.Build;

import com.testin.agent.base.Logger;
import com.testin.agent.data.ReportData;
import com.testin.agent.model.CrashReport;
import com.testin.agent.model.ReportCache;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class ReportHelper {
    public static CrashReport createReport(Context context, int crashType, int type, String message,
            String stack, String logger) {
        JSONObject device = new JSONObject();
        try {
            device.put("package", context.getPackageName());
            device.put("model", Build.MODEL);
            device.put("sdk", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            // fixed keys
        }
        return new CrashReport(crashType, type, message, stack, logger, System.currentTimeMillis(), device);
    }

    public static JSONObject buildSubmitContent(CrashReport report) {
        return report.toJson();
    }

    public static JSONObject buildExceptionContent(CrashReport report) {
        return report.toJson();
    }

    public static void saveReport(Context context, CrashReport report) {
        ReportData data = new ReportData();
        data.setType(report.getType() == CrashReport.TYPE_EXCEPTION ? "exception" : "submit");
        data.setContent(report.toJson());
        try {
            new ReportCache(context).add(data);
        } catch (IOException e) {
            Logger.warn("ReportHelper", "report not kept: " + e);
        }
    }
}
