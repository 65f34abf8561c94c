/*
 * Turns crash stack traces into JSON reports and uploads them to the "/cpi/crash" endpoint. When
 * the device is offline, the upload fails or the server rejects it, the report is saved locally
 * instead. The volatile reported flag is shared state: sendReport or ReportThread sets it,
 * reportCrashSync polls it, and uncaughtException checks it to avoid reporting twice.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.model.CrashReport;
import com.testin.agent.model.ReportCache;
import com.testin.agent.base.Logger;
import com.testin.agent.data.ReportData;
import com.testin.agent.util.ExceptionUtil;
import com.testin.agent.util.NetworkUtil;
import com.testin.agent.util.ReportHelper;
import com.testin.agent.util.SystemInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private ReportSender reportSender;
	Context context;
	/**
	 * Volatile so that a write from the report thread is seen by the thread spinning in
	 * reportCrashSync.
	 */
	volatile boolean reported = false;
	boolean exceptionReported = false;

	private CrashHandler(Context ctx) {
		context = ctx;
		init();
	}

	/**
	 * Lazily creates one shared instance; only the context from the first call is kept.
	 */
	public static CrashHandler getInstance(Context ctx) {
		if (instance == null) {
			instance = new CrashHandler(ctx);
		}
		return instance;
	}

	private void init() {
		if (null == reportSender) {
			reportSender = new ReportSender();
		}
		// The earlier default handler is stored so uncaughtException can pass the crash on after
		// reporting.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	void sendReport(CrashReport crReport) {
		ReportData reportData = new ReportData();
		ReportCache ca = new ReportCache(context);
		ReportData cacheData = ca.loadCachedData();
		if (!NetworkUtil.isConnected(context)) {
			// Offline: keep the report locally for a later upload
			ReportHelper.saveReport(context, crReport);
			Logger.info("AgentCrashHandler",
					"Current network is disconnected or disabled");
			reported = true;
			return;
		} else {
			// Type 10 builds a "submit" entry and type 11 an "exception" entry; any other type
			// leaves reportData without a type or content.
			switch (crReport.getType()) {
			case 10:
				reportData.setType("submit");
				reportData.setContent(ReportHelper.buildSubmitContent(crReport));
				break;
			case 11:
				reportData.setType("exception");
				reportData.setContent(ReportHelper.buildExceptionContent(crReport));
				break;
			default:
				break;
			}

			JSONArray jo = new JSONArray();
			jo.put(reportData.toJson());
			// A previously cached report goes in the same array, so one request can carry two
			// entries.
			if (null != cacheData) {
				jo.put(cacheData.toJson());
			}

			String result = "";
			try {
				ExceptionUtil.reset(null);
				int readTimeout = SystemInfo.getReadTimeout(context);
				String data = jo.toString();
				result = reportSender
						.send(NetworkUtil.getUrl("/cpi/crash"),
								data, "submore",
								readTimeout);

				// An empty response counts as a failure, so the report is saved for later; the
				// finally block still sets reported.
				if (TextUtils.isEmpty(result)) {
					ReportHelper.saveReport(context, crReport);
					return;
				}
				JSONObject reObj = new JSONObject(result);
				// If "en" is 0, the cached entry gets status -1; any other value saves the new
				// report and marks the cached entry as failed.
				int rlt = reObj.getInt("en");
				switch (rlt) {
				case 0:
					if (null != cacheData) {
						ca.updateStatus(-1);
					}
					break;
				default:
					ReportHelper.saveReport(context, crReport);
					if (null != cacheData) {
						ca.updateFailure(-1);
					}
					break;
				}
			} catch (Exception e) {
				ReportHelper.saveReport(context, crReport);
				reportException(e);
			} finally {
				// This runs after a normal send, an empty response or an exception, so the waiting
				// loop in reportCrashSync can end.
				reported = true;
			}
		}
	}

	/**
	 * Sends the stack trace of an internal failure under "et" with a 30000 read timeout; its own
	 * errors are only logged, so callers never see them.
	 */
	public static void reportException(Exception e) {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			String et = ExceptionUtil.getStackTrace(e);
			jo.put("et", et);

			ReportSender sender = new ReportSender();
			String data = jo.toString();
			sender.send(NetworkUtil.getUrl("/cpi/crash"), data,
					"sdkcatch", 30000);
		} catch (Exception e1) {
			Logger.warn("AgentCrashHandler", "Exception: " + e1.toString());
		}
	}

	public void reportCrashSync(int crashType, String stack, String logger) {
		if (context == null) {
			reportException(new Exception("mContext is null"));
			return;
		} else {
			ExceptionUtil.reset(null);
			new ReportThread(this, crashType, stack, logger).start();
			// Block until the report thread has finished handling the crash
			while (!reported) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					reportException(e);
				}
			}
		}
	}

	public void reportCrashAsync(int crashType, String stack, String logger) {
		if (context == null) {
			return;
		} else {
			// Once exceptionReported is true, further async reports are dropped with a warning.
			if (exceptionReported) {
				Logger.warn("AgentCrashHandler", "Exception info is reported");
				return;
			}
			ExceptionUtil.reset(null);
			new AsyncReportThread(this, crashType, stack, logger).start();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// When a report has already finished, this kills the process directly, without reporting
		// again or calling the earlier handler.
		if (reported) {
			Logger.warn("AgentCrashHandler", "Crash info is reported");
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			reportCrashSync(0, ExceptionUtil.getStackTrace(ex), "");
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
