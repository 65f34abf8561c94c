/*
 * Background thread that builds a crash report and sends it, stores it or drops it according to
 * the configured report mode. Each branch ends with the handler's reported flag set, so the
 * synchronous caller stops waiting.
 */
package com.testin.agent.crash;

import com.testin.agent.model.CrashReport;
import com.testin.agent.util.ReportHelper;
import com.testin.agent.util.SystemInfo;

class ReportThread extends Thread {
	private final int code;
	private final String summary;
	private final String detail;
	final CrashHandler keeper;

	ReportThread(CrashHandler aroundCrash, int crashType, String stack,
			String logger) {
		keeper = aroundCrash;
		code = crashType;
		summary = stack;
		detail = logger;
	}

	@Override
	public void run() {
		CrashReport crReport = ReportHelper.createReport(keeper.context, code,
				10, "", summary, detail);
		// Mode 0 sends the report and mode 1 only saves it locally; any other mode discards the
		// report.
		switch (SystemInfo.getReportMode(keeper.context)) {
		case 0:
			// Send right away
			keeper.sendReport(crReport);
			break;
		case 1:
			// Only store locally
			try {
				ReportHelper.saveReport(keeper.context, crReport);
			} catch (Exception e) {
				CrashHandler.reportException(e);
			} finally {
				keeper.reported = true;
			}
			break;
		default:
			keeper.reported = true;
			break;
		}
		super.run();
	}
}
