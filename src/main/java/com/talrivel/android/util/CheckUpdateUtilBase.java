/*
 * Checks a remote version record against the installed package and can download an update file,
 * then offer it for installation. Subclasses supply a base URL plus a version part and a download
 * part. The static helpers build a checker by reflection, run the blocking network work on a new
 * thread, and post results as messages 0 to 3 to a HandlerWrapper on the main looper, which shows
 * the dialogs. A delayed timeout message, or cancelCheckUpdate, interrupts the check thread.
 * Cancelling the progress dialog interrupts the download thread, and both requests turn that
 * interrupt into a canceled result. Worker threads write checkResult, the version names and
 * downloadedFile on the checker, and the handler reads them after the matching message arrives.
 */
package com.talrivel.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.talrivel.fbreader.Paths;
import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkManager;
import com.talrivel.zlibrary.core.network.ZLNetworkRequest;
import com.talrivel.zlibrary.core.resources.ZLResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.ClosedByInterruptException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses need a public constructor taking a Context, because every static helper creates them
 * with getConstructor(Context.class); if that fails, the helpers return null or report failed.
 */
public abstract class CheckUpdateUtilBase {

	// ===========================
	// Enum
	// ===========================
	public static enum CheckResult {
		/**
		 * hasNewer, hasOlder and same come from comparing version codes; failed means a network
		 * error, and canceled means the response read was interrupted.
		 */
		hasNewer, failed, same, hasOlder, canceled
	}

	public static enum DownloadResult {
		/**
		 * downloadToFile sets processing while it runs; success is only the starting value before
		 * any download.
		 */
		failed, success, canceled, processing
	}


	// ===========================
	// Parameter
	// ===========================
	
	protected static final int DEFAULT_TIMEOUT = 5 * 1000;
	public CheckResult checkResult = CheckResult.same;
	public String oldVersionName;
	public String newVersionName;
	/**
	 * Absolute path of the download target, filled by genDownloadedFile on first use when null or
	 * empty, then reused by later downloads.
	 */
	public String downloadedFile;
	/**
	 * Set only when the version request fails with a network exception.
	 */
	public Exception lastError;
	public boolean isChecking = false;
	/**
	 * Read and written only inside synchronized(this), so two download calls on one instance
	 * cannot both pass the guard.
	 */
	public boolean isDownloading = false;
	public DownloadResult downloadResult = DownloadResult.success;
	
	Context context;
	PackageInfo info;
	ProgressDialog dialogProgress;
	
	/**
	 * The base is concatenated directly with the part names and no separator is inserted, so any
	 * path separator must be part of one of the strings.
	 */
	protected abstract String getBaseUrl();
	protected abstract String getVersionPartName();
	protected abstract String getDownloadPartName();


	/**
	 * @param context
	 * @throws PackageManager.NameNotFoundException
	 *             获取当前版本信息，在子类的构造方法中执行
	 */
	public CheckUpdateUtilBase(Context context) throws PackageManager.NameNotFoundException {
		this.context = context;
		PackageManager pManager = context.getPackageManager();
		// Flags 0 ask for basic package data; versionCode from this info is what
		// checkVersionInternal compares against the remote code.
		info = pManager.getPackageInfo(context.getPackageName(), 0);
		oldVersionName = info.versionName;
	}


	// ===========================
	// Public method
	// ===========================

	public CheckResult checkVersion() {
		// Blocks until the request finishes, so the static helpers call it from their own threads.
		isChecking = true;
		checkResult = checkVersionInternal();
		isChecking = false;
		return checkResult;
	}

	/**
	 * Reads the installed version name without building a checker.
	 */
	public static String getVersionName(Context context)
			throws PackageManager.NameNotFoundException {		
		PackageManager pacManager = context.getPackageManager();
		PackageInfo info = pacManager.getPackageInfo(context.getPackageName(),
				0);
		return info.versionName;
	}

	/** 线程同步的，不要用ui更新方法
	 * @param handler
	 */
	public void downloadToFile(Handler handler, int[] handlerWhat) {
		synchronized (this) {
			// A second call made while a download runs returns here at once, without sending any
			// message or changing downloadResult.
			if (isDownloading)
				return;
			isDownloading = true;
			downloadResult = DownloadResult.processing;
		}

		if(downloadedFile==null || downloadedFile.length()==0) genDownloadedFile();
		try {
			// The String path form of the constructor wraps the path in a File.
			DownloadToFileRequest request = new DownloadToFileRequest(
					getDownloadUrl(), downloadedFile, handler, handlerWhat);
			request.setIsGzip(false);
			ZLNetworkManager.Instance().perform(request);

			synchronized (this) {
				// The request sets isCancel and isSuccess inside handleStream; cancellation is
				// checked first, so an interrupted download is never reported as failed.
				if(request.isCancel){
					downloadResult = DownloadResult.canceled;
				} else {
					downloadResult = request.isSuccess ? DownloadResult.success
							: DownloadResult.failed;
				}
			}

		} catch (ZLNetworkException e) {
			synchronized (this) {
				downloadResult = DownloadResult.failed;
			}
			// The request's own after-download message may not have been sent on this path, so one
			// is sent with arg1 0 and arg2 0, which the handler shows as a failed download with a
			// retry button.
			Message.obtain(handler, handlerWhat[1], 0, 0).sendToTarget();
			e.printStackTrace();
		}finally{

			synchronized (this) {
				// Cleared on every path, so a later call can download again even after an
				// exception.
				isDownloading = false;
			}
		}

	}

	/**
	 * Uses the public Downloads directory when external storage is mounted, otherwise a Download
	 * folder under Paths.cardDirectory(); the file name is the same download part that is appended
	 * to the URL.
	 */
	protected void genDownloadedFile(){
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			downloadedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getDownloadPartName()).getAbsolutePath();
		} else {
			downloadedFile = new StringBuilder(Paths.cardDirectory())
					.append(File.separatorChar).append("Download")
					.append(File.separatorChar).append(getDownloadPartName())
					.toString();
		}		
	}
	// ===========================
	// Private method
	// ===========================

	private CheckResult checkVersionInternal() {
		try {
			VersionRequest vR = new VersionRequest(getCheckVersionUrl());
			ZLNetworkManager.Instance().perform(vR);
			
			// The only way to get canceled is an interrupt seen while reading, as the timeout
			// message causes.
			if(vR.isCancel){
				return CheckResult.canceled;
			} else {
				int oldVersionCode = info.versionCode;
				int newVersionCode = vR.versionCode;
				newVersionName = vR.versionName;
				// Example: installed code 12 with remote 15 gives hasNewer, and remote 10 gives
				// hasOlder. An empty body leaves the remote code at 0, so any installed code above
				// 0 gives hasOlder.
				return newVersionCode == oldVersionCode ? CheckResult.same
						: oldVersionCode > newVersionCode ? CheckResult.hasOlder
								: CheckResult.hasNewer;
			}


		} catch (ZLNetworkException e) {
			// Only ZLNetworkException becomes failed; other exceptions propagate to the caller.
			lastError = e;
			return CheckResult.failed;
		}
	}

	protected String getCheckVersionUrl() {
		StringBuilder sb =  new StringBuilder(getBaseUrl());
		sb.append(getVersionPartName());
		return sb.toString();
	}

	protected String getDownloadUrl() {
		StringBuilder sb =  new StringBuilder(getBaseUrl());
		sb.append(getDownloadPartName());
		return sb.toString();
	}
	
	// ===========================
	// rewrite base request
	// ===========================
	private class VersionRequest extends ZLNetworkRequest {
		/**
		 * Stays 0, and versionName stays null, when the body is empty or versionName is null in
		 * the JSON.
		 */
		public int versionCode;
		public String versionName;
		public JSONObject json;
		boolean isCancel = false;

		public VersionRequest(String url, boolean quiet) {
			super(url, quiet);
		}

		public VersionRequest(String url, String sslCertificate, String postData) {
			super(url, sslCertificate, postData);
		}

		public VersionRequest(String url, String sslCertificate,
				String postData, boolean quiet) {
			super(url, sslCertificate, postData, quiet);
		}

		public VersionRequest(String url) {
			super(url);
		}

		@Override
		public void handleStream(InputStream stream, int contentLength)
				throws IOException, ZLNetworkException {
			// Reads the whole body as UTF-8 text, one line at a time, then parses it as a JSON
			// object.
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream, "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// The interrupt is checked only between lines, so a readLine that is blocked
					// is not cut short by this check.
					if (Thread.currentThread().isInterrupted()) {
						throw new ClosedByInterruptException();
					}
					builder.append(line);
					builder.append("\n");
				}
				String jsonStr = builder.toString();
				// The builder never yields null; an empty body returns here without parsing.
				if (jsonStr == null || jsonStr.length() <= 0)
					return;

				json = new JSONObject(jsonStr);
				// Non-numeric text here raises NumberFormatException, which is rethrown below as
				// an IOException.
				versionCode = Integer.parseInt(json.getString("versionCode"));
				if (!json.isNull("versionName"))
					versionName = json.getString("versionName");
			} 
			catch(java.nio.channels.ClosedByInterruptException e) {
				e.printStackTrace();
				// An interrupt is recorded as a cancel, not an error, so perform completes
				// normally and checkVersionInternal returns canceled.
				isCancel = true;
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				throw new IOException("numberFormatException: " + e.getMessage());
			} 
			catch (JSONException e) {
				e.printStackTrace();
				throw new IOException("jsonException: " + e.getMessage());
			} 
			catch (java.io.IOException e) {
				e.printStackTrace();
				throw e;
			}
			catch (Exception e) {
				// Any other exception is only logged, and the fields keep their defaults.
				e.printStackTrace();
			}
		}

		@Override
		public void doAfter(boolean success) throws ZLNetworkException {
			super.doAfter(success);
		}

	}
	private class DownloadToFileRequest extends ZLNetworkRequest {
		File file;
		Handler handler;
		/**
		 * Index 0 is the progress message code and index 1 the after-download code; the static
		 * helper passes MessageProgress and MessageAfterDownload.
		 */
		int[] handlerWhat;
		boolean isCancel = false;
		boolean isSuccess = false;

		public DownloadToFileRequest(String url, File file, Handler handler,
				int[] handlerWhat) {
			super(url);
			this.file = file;
			this.handler = handler;
			this.handlerWhat = handlerWhat;
		}

		public DownloadToFileRequest(String url, String fileName,
				Handler handler, int[] handlerWhat) {
			this(url, new File(fileName), handler, handlerWhat);
		}

		@Override
		public void handleStream(InputStream stream, int contentLength)
				throws IOException, ZLNetworkException {
			try {
				isSuccess = false;
				if (handler != null) {
					// The first progress message carries 0 bytes and the total length, so the
					// handler learns the size before any data arrives.
					Message.obtain(handler, handlerWhat[0], 0, contentLength)
							.sendToTarget();
					if (Thread.currentThread().isInterrupted()) {
						throw new ClosedByInterruptException();
					}
					Thread.yield();
				}
				File parent = file.getParentFile();
				// Missing parent directories are created before the output stream is opened.
				if (!parent.exists()) {
					parent.mkdirs();
				}

				OutputStream outputStream = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[1024];
					int count = 0;
					for (;;) {
						int length = stream.read(buffer);
						if (length == -1) {
							break;
						}
						count += length;
						outputStream.write(buffer, 0, length);

						// Progress is sent only when the length is known. Example: count 51200 of
						// contentLength 102400 becomes 50 on a dialog whose max is 100.
						if (handler != null && contentLength > 0) {
							Message.obtain(handler, handlerWhat[0], count,
									contentLength).sendToTarget();
							if (Thread.currentThread().isInterrupted()) {
								throw new ClosedByInterruptException();
							}
							Thread.yield();
						}
					}
				} finally {
					// Closing in finally releases the file even when an interrupt is thrown
					// mid-copy.
					outputStream.close();
				}
				isSuccess = true;
			} 
			catch(java.nio.channels.ClosedByInterruptException e) {
				e.printStackTrace();
				try{
					// The partial file is removed on cancel, and isSuccess stays false.
					file.delete();
				} catch(Exception e1) {
					
				}
				isCancel=true;
			}
			catch (java.io.IOException e) {
				// IO errors leave both flags false, which the handler reports as a failed
				// download.
				e.printStackTrace();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void doAfter(boolean success) throws ZLNetworkException {

			if (handler != null) {
				// arg1 is the success flag, arg2 the cancel flag, and obj the File. The handler
				// installs when arg1 is nonzero, offers a retry when both are zero, and finishes
				// quietly on cancel.
				Message.obtain(handler, handlerWhat[1], isSuccess?1:0, isCancel?1:0, file)
						.sendToTarget();
			}
		}
	}

	// ===========================
	// handler wrapper
	// ===========================

	static class HandlerWrapper implements Handler.Callback {

		/**
		 * Code 0 equals the literal 0 that startCheckVersion's worker uses to post the check
		 * result.
		 */
		static final int MessageVersionComplete = 0;
		static final int MessageTimeout = 1;
		static final int MessageProgress = 2;
		static final int MessageAfterDownload = 3;

		/**
		 * Copies the listener before clean() nulls the field, then calls it.
		 */
		final DialogInterface.OnClickListener dismissOnClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				OnFinishListener listener = finishListener;
				clean();
				if (listener != null) {
					listener.onFinish();
				}
			}
		};


		Thread checkUpdateThread;
		Handler handler;
		ProgressDialog progressDialog;
		public Thread downloadThread;
		public OnFinishListener finishListener;
		boolean isUser;
		CheckUpdateUtilBase checker;
		/**
		 * Held weakly so queued messages do not keep the Context alive; once it is collected,
		 * every message ends the flow and triggers clean().
		 */
		WeakReference<Context> contextRef;
		int timeout;
		private final CleanOnCloseListener cleanOnCloseListener = new CleanOnCloseListener();

		public HandlerWrapper(Context context, CheckUpdateUtilBase checker) {
			this(context, checker, null);
		}

		public HandlerWrapper(Context context, CheckUpdateUtilBase checker,
				Thread checkUpdateThread) {
			this.contextRef = new WeakReference<Context>(context);
			this.checker = checker;
			this.checkUpdateThread = checkUpdateThread;
		}

		/**
		 * Leaves contextRef, timeout and isUser as they are.
		 */
		protected void clean() {
			checker = null;
			checkUpdateThread = null;
			handler = null;
			progressDialog = null;
			downloadThread = null;
			finishListener = null;
		}

		@Override
		public boolean handleMessage(Message msg) {
			// A false result from the internal handler means the flow ended, so references are
			// dropped; returning false lets Handler's own handleMessage run afterwards.
			boolean isAlive = handleMessageInternal(msg);
			if (!isAlive)
				clean();
			return false;
		}

		private boolean notifyFinish() {
			if (finishListener != null) {
				finishListener.onFinish();
			}
			// Returns false so callers can return it directly to trigger clean().
			return false;
		}

		private boolean handleMessageInternal(Message msg) {
			ZLResource dialog = ZLResource.resource("dialog");
			Context context = contextRef.get();
			if (context == null)
				return false;

			switch (msg.what) {
			case MessageVersionComplete:
				// Dropped so the still-queued timeout message does not interrupt anything once the
				// check has finished.
				checkUpdateThread = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle(dialog.getResource("checkUpdate")
								.getResource("checkUpdate").getValue());
				builder.setPositiveButton(dialog.getResource("button")
						.getResource("ok").getValue(), dismissOnClickListener);
				builder.setOnCancelListener(cleanOnCloseListener);
				switch (checker.checkResult) {
				case hasNewer:// 有新版本
					builder.setMessage(String.format(
							dialog.getResource("checkUpdate")
									.getResource("newerUpdate").getValue(),
							checker.oldVersionName, checker.newVersionName));

					// Replaces the OK button; the download reuses this wrapper, so its handler and
					// finishListener carry over.
					builder.setPositiveButton(dialog.getResource("checkUpdate")
							.getResource("updateNow").getValue(),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Context context = contextRef.get();
									if (context == null)
										return;

									startDownloadToFile(context, checker,
											timeout, HandlerWrapper.this);

								}
							});
					builder.setNegativeButton(dialog.getResource("checkUpdate")
							.getResource("tryLater").getValue(),
							dismissOnClickListener);

					break;
				case failed:
					// Automatic checks (isUser false) finish silently unless a newer version
					// exists; default covers same and hasOlder.
					if (!isUser)
						return notifyFinish();
					builder.setMessage(dialog.getResource("checkUpdate")
							.getResource("checkUpdateFailed").getValue());
					break;
				case canceled:
					// Canceled checks stay silent even when the user asked.
					return notifyFinish();
				default:
					if (!isUser)
						return notifyFinish();
					builder.setMessage(String.format(dialog
							.getResource("checkUpdate").getResource("isLatest")
							.getValue(), checker.oldVersionName));
					break;
				}

				builder.create().show();
				break;
			case MessageTimeout:
				// Arrives after the delay set in startCheckVersion, or at once from
				// cancelCheckUpdate; the interrupt makes VersionRequest report canceled.
				if (this.checkUpdateThread != null
						&& this.checkUpdateThread.isAlive()) {
					this.checkUpdateThread.interrupt();
				}
				break;
			case MessageProgress:
				if (msg.arg2 > 0) {
					progressDialog.setIndeterminate(false);
					// Widening to long stops overflow for large files. Example: 30,000,000 bytes
					// times max 100 exceeds the int range, and over a 120,000,000-byte total it
					// gives 25.
					int progress = (int) ((long) msg.arg1 * progressDialog.getMax() / msg.arg2);
					progressDialog.setProgress(progress);
				}
				break;
			case MessageAfterDownload:
				// startDownloadToFile sets progressDialog before it starts the download thread.
				progressDialog.dismiss();
				if (msg.arg1 != 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the downloaded file as an Android package archive so the system can
					// install it.
					intent.setDataAndType(Uri.fromFile((File) msg.obj),
							"application/vnd.android.package-archive");
					context.startActivity(intent);
					if (finishListener != null) {
						finishListener.onFinish();
					}
					return false;
				} else if(msg.arg2==0){
					new AlertDialog.Builder(context).setTitle(dialog.getResource("checkUpdate")
							.getResource("checkUpdate").getValue())
							.setMessage(dialog.getResource("checkUpdate").getResource("downloadFailed").getValue())
							.setPositiveButton(dialog.getResource("button").getResource("tryAgain").getValue(), 
									new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
									Context context = contextRef.get();
									if (context == null)
										return;
									
									startDownloadToFile(context, checker, timeout, HandlerWrapper.this);
									
								}
							}).setNegativeButton(dialog.getResource("button").getResource("cancel").getValue(), dismissOnClickListener)
							.setOnCancelListener(cleanOnCloseListener).show();
				}else {
					// A canceled download ends quietly.
					if (finishListener != null) {
						finishListener.onFinish();
					}
					return false;
				}
				break;
			}
			// True keeps the wrapper's references for later messages.
			return true;
		}

		private class CleanOnCloseListener implements
				DialogInterface.OnCancelListener {

			@Override
			public void onCancel(DialogInterface dialog) {
				// A cancelled dialog behaves like the dismiss button: it cleans up, then notifies
				// the listener.
				OnFinishListener listener = finishListener;
				clean();
				if (listener != null) {
					listener.onFinish();
				}
			}

		}

	}
	
	public interface OnFinishListener {

		void onFinish();

	}

	public interface OnCheckVersionListener {
		/**
		 * requester is null when the checker could not be constructed.
		 */
		void onCheckVersion(CheckResult checkResult,
				CheckUpdateUtilBase requester);
	}


	/**
	 * This variant has no handler or timeout. The listener runs on the worker thread, or on the
	 * calling thread with failed when construction fails.
	 */
	public static final void startCheckVersion(final Context context,
			final Class<? extends CheckUpdateUtilBase> checkerCls,
			final OnCheckVersionListener listener) {
		CheckUpdateUtilBase checker = null;
		try {
			checker = checkerCls.getConstructor(Context.class).newInstance(
					context);
		} catch (Exception e1) {
		}

		if (checker == null) {
			listener.onCheckVersion(CheckResult.failed, null);
			return;
		}

		final CheckUpdateUtilBase checker1 = checker;
		Thread thread = new Thread() {
			@Override
			public void run() {
				CheckResult checkResult = checker1.checkVersion();
				listener.onCheckVersion(checkResult, checker1);
			}
		};
		thread.start();
	}
	
	public static Object startCheckVersion(final Context context, final Class<? extends CheckUpdateUtilBase> checkerCls, boolean isUser) {
		return startCheckVersion(context, checkerCls, isUser, null);
	}

	public static Object startCheckVersion(final Context context, final Class<? extends CheckUpdateUtilBase> checkerCls, boolean isUser, OnFinishListener finishListener) {
		// Uses the 5000 ms default timeout.
		return startCheckVersion(context, checkerCls, isUser, finishListener, DEFAULT_TIMEOUT);
	}

	public static Object startCheckVersion(final Context context, final Class<? extends CheckUpdateUtilBase> checkerCls, boolean isUser, OnFinishListener finishListener, int timeout) {
		CheckUpdateUtilBase checker = null;
		try {
			checker = checkerCls.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
		}

		// Returns null when construction fails, and finishListener is not called in that case.
		return (checker == null) ? null : startCheckVersion(context, checker, isUser, finishListener, timeout);
	}
	
	/**
	 * Returns the HandlerWrapper as an opaque token for cancelCheckUpdate.
	 */
	protected static Object startCheckVersion(Context context, CheckUpdateUtilBase checker, boolean isUser, OnFinishListener finishListener, int timeout) {
		final CheckUpdateUtilBase c = checker;
		if(c!=null) {
			HandlerWrapper handlerWrapper = new HandlerWrapper(context, checker);
			handlerWrapper.isUser = isUser;
			// Built on the main looper, so dialogs are created on the UI thread whatever thread
			// calls this.
			Handler handler = new Handler(context.getMainLooper(), handlerWrapper);
			Thread checkUpdateThread =  new Thread(){
				public void run() {
					try{
						c.checkVersion();						
						// Sent after checkResult is set, including on cancel, so the handler
						// decides whether anything is shown.
						Message.obtain(handler, 0, c).sendToTarget();
					} catch(Exception e) {
						e.printStackTrace();
					}
					
				}
			};
			// Fields are set before the thread starts and before any message is queued, so the
			// handler sees them.
			handlerWrapper.checkUpdateThread = checkUpdateThread;
			handlerWrapper .handler=handler;
			handlerWrapper.timeout = timeout;
			handlerWrapper.finishListener = finishListener;
			checkUpdateThread.start();
			// If the check has already completed, checkUpdateThread is null by then and this
			// message does nothing.
			handler.sendEmptyMessageDelayed(HandlerWrapper.MessageTimeout, timeout);
			return handlerWrapper;
		} else {
			return null;
		}
		
	}

	/**
	 * Sends the timeout message immediately, with the same effect as an expired timeout; objects
	 * that are not HandlerWrapper are ignored.
	 */
	public static void cancelCheckUpdate(Object checkObject) {
		if(checkObject instanceof HandlerWrapper){

			HandlerWrapper handlerWrapper = (HandlerWrapper)checkObject;
			if(handlerWrapper!=null && handlerWrapper.handler!=null) {
				Message.obtain(handlerWrapper.handler, HandlerWrapper.MessageTimeout).sendToTarget();
			}
		}
	}
	
	
	
	public static Object startDownloadToFile(final Context context, final Class<? extends CheckUpdateUtilBase> checkerCls) {
		return startDownloadToFile(context, checkerCls, DEFAULT_TIMEOUT);
	}
	
	/**
	 * @param context
	 * @param checkerCls
	 * @param timeout
	 * @return progress dialog is shown immediately, if null is return, the progress dialog will not be shown
	 */
	public static Object startDownloadToFile(final Context context, final Class<? extends CheckUpdateUtilBase> checkerCls, int timeout)
{
		CheckUpdateUtilBase checker = null;
		try {
			checker = checkerCls.getConstructor(Context.class).newInstance(
					context);
		} catch (Exception e1) {
		}
		
		
		// Returns null when the checker cannot be built, in which case no dialog is shown.
		return (checker==null)? null : startDownloadToFile(context, checker, timeout, null);
	}
	
	protected static Object startDownloadToFile(Context context,CheckUpdateUtilBase checker, int timeout, HandlerWrapper handlerWrapper) {
		final CheckUpdateUtilBase c = checker;		
		if(c==null) return null;
		
		// Called from outside the check dialog, a fresh wrapper and handler are made; the dialog
		// buttons pass their own wrapper instead.
		if(handlerWrapper==null) {
			handlerWrapper = new HandlerWrapper(context, checker);
			handlerWrapper.handler = new Handler(context.getMainLooper(), handlerWrapper);
		}
		
		ProgressDialog progressDialog = new ProgressDialog(context);
		handlerWrapper.progressDialog = progressDialog;
		final HandlerWrapper wrapper =handlerWrapper;

		Thread downloadThread = new Thread() {
			public void run() {
				c.downloadToFile(wrapper.handler, 
						new int[] {HandlerWrapper.MessageProgress, HandlerWrapper.MessageAfterDownload});
			}
		};		
		handlerWrapper.downloadThread = downloadThread;
		
		ZLResource dialog = ZLResource.resource("dialog");
		progressDialog.setTitle(dialog.getResource("checkUpdate").getResource("download").getValue());
		progressDialog.setMessage(dialog.getResource("checkUpdate").getResource("isDownloading").getValue());

		// Stays indeterminate until a progress message with a known total arrives.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setMax(100);
		progressDialog.setCanceledOnTouchOutside(false);
		
		DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog interrupts the download thread, which deletes the partial
				// file and reports a cancel.
				if(downloadThread!=null && downloadThread.isAlive()){
					downloadThread.interrupt();
				}
			}};
		progressDialog.setOnCancelListener(progressCancelListener);
		
		// Shown before the thread starts, so the first progress message always finds the dialog in
		// place.
		progressDialog.show();
		downloadThread.start();
		
		
		return handlerWrapper;

	}

}
