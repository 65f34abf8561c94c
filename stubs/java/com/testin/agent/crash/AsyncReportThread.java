/*
 * Stand-in for the Testin crash-report SDK's AsyncReportThread (com.testin.agent.crash): reports a
 * caught exception (type 11) in the background; while it runs, CrashHandler refuses another.
 */
package com.testin.agent.crash;

import com.testin.agent.model.CrashReport;
import com.testin.agent.util.ReportHelper;

class AsyncReportThread extends Thread {
    private final CrashHandler keeper;
    private final int code;
    private final String summary;
    private final String detail;

    AsyncReportThread(CrashHandler keeper, int crashType, String stack, String logger) {
        this.keeper = keeper;
        this.code = crashType;
        this.summary = stack;
        this.detail = logger;
    }

    @Override
    public void run() {
        keeper.exceptionReported = true;
        try {
            CrashReport report = ReportHelper.createReport(keeper.context, code, CrashReport.TYPE_EXCEPTION,
                    detail, summary, detail);
            keeper.sendReport(report);
        } finally {
            keeper.exceptionReported = false;
        }
    }
}
