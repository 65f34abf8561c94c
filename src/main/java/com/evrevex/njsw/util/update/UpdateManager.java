/*
 * Runs an in-app update as a state machine. checkUpdate posts a version query through CPHttp,
 * parses the returned JSON, and tells UpdateListener whether the server's versionCode is higher.
 * The caller then shows a prompt with doNewVersionUpdate, and confirming it starts a background
 * DownloadThread that streams the package into the app's downloads folder. The thread never
 * touches the UI: it posts MSG_ codes to a Handler on the activity's main looper, and dealMsg
 * updates the progress dialog, the state and the listener there. A finished file is installed only
 * if its package name and signature set match the running app, and every callback calls
 * updateListener without a null check, so setUpdateListener must come before checkUpdate.
 */
package com.evrevex.njsw.util.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.app.CPAppManager;
import com.evrevex.njsw.cputil.file.CPFileUtil;
import com.evrevex.njsw.cputil.log.CPLog;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.util.CPDeviceUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	protected static final String TAG = UpdateManager.class.getName();

	/**
	 * Every download fetches this fixed address; the server's version data supplies the size and
	 * version name but not the file location.
	 */
	private static final String DOWN_URL = "http://www.updates.example/statics/attachment/njsw.apk";
	private static final String SAVE_NAME = "duzhenjsw";
	private static final String FILE_EXT = ".apk";
	private static final String DOWNLOAD_FOLDER = "downloads";

	/**
	 * Codes posted to the main-thread handler by the download thread, by needDownLoad and by the
	 * progress dialog's cancel button; dealMsg switches on them and clearHandlerMessages removes
	 * each one.
	 */
	private static final int MSG_DOWNLOADING = 1;
	private static final int MSG_DOWNLOAD_CANCELED = 2;
	private static final int MSG_DOWNLOAD_FINISHED = 3;
	private static final int MSG_DOWNLOAD_FAILED = 4;
	private static final int MSG_DOWNLOADED_FILE_EXISTS = 5;

	/**
	 * apkAbsolutePath is where the package is written and later installed from; apkNoSDPath is the
	 * shorter form shown in the finished toast. Both stay empty until initAPKPath runs, which
	 * needs serverVersionName from a parsed check.
	 */
	private String apkAbsolutePath = "";
	private String apkNoSDPath = "";
	
	/**
	 * Filled by parseVerData; serverPkgSize also stands in for the total length when the download
	 * response has no Content-Length.
	 */
	private int serverPkgSize = 0;
	private String serverReleaseDate = "";
	private int serverVersionCode = 0;
	private String serverVersionName = "";
	private String serverVersionDescription = "";

	/**
	 * When true, neither the prompt nor the progress dialog gets a cancel button, and the value is
	 * passed to onRefuseUpdate and onPerformInstall.
	 */
	private boolean serverUpdateRequired = true;

	private String currentPkgName = "";
	private String currentVersionName = "";
	private int currentVersionCode;

	private Activity myActivity;
	WeakReference<Activity> mActivityReference;

	private Resources res;

	/**
	 * Built on the activity's main looper, so messages posted from DownloadThread run dealMsg on
	 * the UI thread.
	 */
	private Handler handler = null;

	// 更新管理器状态
	private int state = State.CHECK_STARTED;

	private AlertDialog updatePromptDlg = null;
	private UpdateListener updateListener = null;

	@SuppressWarnings("unused")
	private UpdateManager() {
	}

	public UpdateManager(Activity activity) {
		this.myActivity = activity;
		res = myActivity.getResources();
		initHandler();
	}

	/**
	 * Builds both paths from serverVersionName, so it must run after parseVerData; for example
	 * version name 2.1 gives duzhenjsw-2.1.apk inside the downloads folder. If the folder cannot
	 * be created, both paths keep their previous values, which are empty on a first call.
	 */
	private void initAPKPath() {
		// SD卡中存放APK文件路径,名称就是通过app版本号构造
		String downloadFolder = getAppDir(DOWNLOAD_FOLDER);
		CPLog.logD(TAG, "downloadFolder = \"" + downloadFolder + "\"");

		File file = new File(downloadFolder);
		if (!file.exists()) {
			// getAppDir has already tried mkdirs, so this only matters if that attempt failed, and
			// mkdir creates just the last level.
			boolean success = file.mkdir();
			if (!success) {
				CPLog.logD(TAG, "create folder = \"" + downloadFolder + "\"failed!");
				return;
			}
		}
		
		String str = File.separator + SAVE_NAME + "-" + serverVersionName + FILE_EXT;
		// The literal folder name here equals DOWNLOAD_FOLDER; this relative form is used only for
		// display in the toast.
		apkNoSDPath = CPAppManager.APP_NAME + File.separator + "downloads" + str;
		CPLog.logD(TAG, "apkNoSDPath = \"" + apkNoSDPath + "\"");

		apkAbsolutePath = downloadFolder + str;
		CPLog.logD(TAG, "apkAbsolutePath = \"" + apkAbsolutePath + "\"");
	}
	
	/**
	 * Appends name to CPAppManager.APP_DIR, adding a leading separator when missing, and creates
	 * the folder with its parents if absent. A null or empty name returns the base directory
	 * without creating anything. The mkdirs result is ignored, so the returned path may not exist.
	 */
	public static String getAppDir(String name) {
		String appDir = CPAppManager.APP_DIR;
		if ( (name==null) || (name.length()==0) ) {
			return appDir;
		}

		if (!name.startsWith(File.separator)) {
			name = File.separator + name;
		}
		appDir += name;

		File folder = new File(appDir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return appDir;
	}

	private void initHandler() {
		mActivityReference = new WeakReference<Activity>(this.myActivity);
		// The weak reference is read at once while the constructor still holds the activity
		// strongly, so get() is not null here.
		handler = new UpdateManager.MyHandler(this, mActivityReference.get().getMainLooper());

	}

	/**
	 * Static, so it holds no implicit reference to an enclosing instance; it forwards every
	 * message to dealMsg of the manager it was given.
	 */
	private static class MyHandler extends Handler {
		private UpdateManager manger = null;

		public MyHandler(UpdateManager manger, Looper looper) {
			super(looper);
			this.manger = manger;
		}

		@Override
		public void handleMessage(Message msg) {
			if (manger != null) {
				manger.dealMsg(msg);
			}
		}
	}

	/**
	 * Runs on the main thread and is where download outcomes change state: cancel and failure
	 * delete the partial file and return to DOWNLOAD_STARTED so the prompt can be offered again,
	 * while finish moves to DOWNLOAD_FINISHED and installs.
	 */
	private void dealMsg(Message msg) {
		switch (msg.what) {
		case MSG_DOWNLOADING: {
			// msg.arg1: totalBytes, msg.arg2: nowBytes
			int totalBytes = msg.arg1;
			int nowBytes = msg.arg2;

			if (downLoadProgressDlg != null) {
				// Float math avoids integer truncation; for example 512000 of 2048000 bytes gives
				// 0.25 times 100, that is 25, where plain int division would give 0.
				int p = (int) (nowBytes / (totalBytes * 1.0f) * 100);
				downLoadProgressDlg.setProgress(p);
			}
		}
			break;
		case MSG_DOWNLOAD_CANCELED: {
			// 删除已经下载了得文件
			File apkFile = new File(apkAbsolutePath);
			if (apkFile != null) {
				apkFile.delete();
			}

			showDownLoadProgressDlg(false);
			this.state = State.DOWNLOAD_STARTED;
			updateListener.onRefuseUpdate(this.serverUpdateRequired);
		}
			break;
		case MSG_DOWNLOAD_FINISHED: {
			String tipDownloadFinished = res.getString(R.string.update_message_download_finished);
			// The placeholder in the format string receives the relative path, not the absolute
			// one.
			tipDownloadFinished = String.format(tipDownloadFinished, this.apkNoSDPath);
			showMyToast(tipDownloadFinished);
			showDownLoadProgressDlg(false);
			this.state = State.DOWNLOAD_FINISHED;
			installAPK(apkAbsolutePath);
		}
			break;
		case MSG_DOWNLOAD_FAILED: {
			File apkFile = new File(apkAbsolutePath);
			if (apkFile != null) {
				apkFile.delete();
			}
			showDownLoadProgressDlg(false);
			this.state = State.DOWNLOAD_STARTED;
			// arg1 carries the ErrCode value chosen by whoever posted the failure.
			updateListener.onError(msg.arg1);
		}
			break;
		case MSG_DOWNLOADED_FILE_EXISTS: {
			this.state = State.DOWNLOAD_FINISHED;
			showDownLoadProgressDlg(false);
			installAPK(apkAbsolutePath);
		}
			break;
		default:
			break;
		}
	}

	private void showMyToast(String msg) {
		Toast.makeText(myActivity, msg, Toast.LENGTH_SHORT).show();
	}

	public void setUpdateListener(UpdateListener listener) {
		this.updateListener = listener;
	}

	/**
	 * Only toggles a prompt that already exists; nothing happens until doNewVersionUpdate has
	 * built it, and hide keeps the cached dialog for a later show.
	 */
	public void showUpdatePromptDlg(boolean code) {
		if (code) {
			if ((updatePromptDlg != null) && (!updatePromptDlg.isShowing())) {
				updatePromptDlg.show();
			}
		} else {
			if ((updatePromptDlg != null) && (updatePromptDlg.isShowing())) {
				updatePromptDlg.hide();
			}
		}
	}

	/**
	 * Safe to call repeatedly: only the initial state sends a network request, while later states
	 * restore the dialog that belongs to them or report a handed-off download as refused. CHECKING
	 * and CHECK_FINISHED do nothing, so a completed check is not repeated.
	 */
	public void checkUpdate() {
		switch (this.state) {
		case State.CHECK_STARTED:
			sendUpdateRequest();
			break;

		case State.CHECKING:
			break;

		case State.CHECK_FINISHED:
			break;

		case State.DOWNLOADING:
			if ((myActivity == null) || (myActivity.isFinishing())) {
			} else {
				if (downLoadProgressDlg != null) {
					CPLog.logD(TAG, "checkUpdate - downLoadProgressDlg may be shown alreay!");
					showDownLoadProgressDlg(true);
				}
			}
			break;

		case State.DOWNLOAD_FINISHED:
			// Once the installer has been opened, a repeat call reports the refused outcome again
			// together with the required flag.
			updateListener.onRefuseUpdate(this.serverUpdateRequired);
			break;

		case State.DOWNLOAD_STARTED: {
			if ((myActivity == null) || (myActivity.isFinishing())) {
			} else {
				if (updatePromptDlg != null) {
					CPLog.logD(TAG, "checkUpdate - updatePromptDlg may be shown alreay!");
					showUpdatePromptDlg(true);
				}
			}
		}
			break;

		default:
			break;

		}
	}

	// 以下三个函数用于封装更新逻辑
	private void startCheck() {
		// After the request reports its start, further checkUpdate calls land in the CHECKING case
		// and send nothing.
		this.state = State.CHECKING;
		updateListener.onStartCheck();
	}

	private void checkError() {
		this.state = State.CHECK_FINISHED;
		updateListener.onError(ErrCode.CHECK_UPDATE_FAILED_SINCE_NETWORK_EXCEPTION);
	}

	/**
	 * The state becomes CHECK_FINISHED before parsing, so exactly one of onHaveUpdates,
	 * onHasNoUpdate or onError follows, whatever the data.
	 */
	private void checkFinished(JSONObject jsonObject) {
		this.state = State.CHECK_FINISHED;
		boolean ret = parseVerData(jsonObject);
		if (ret) {
			if (hasNewVersion()) {
				updateListener.onHaveUpdates();
			} else {
				updateListener.onHasNoUpdate();
			}
		} else {
			updateListener.onError(ErrCode.CHECK_UPDATE_FAILED_SINCE_INVALID_VERSION_DATA);
		}
	}

	/**
	 * The response's data field is itself a JSON string and is parsed a second time before
	 * checkFinished; a failure to read or parse it is reported with the same code as a network
	 * error.
	 */
	private void sendUpdateRequest() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("module", "APP_NJSW");
		params.put("keyname", "android_version");

		CPHttp com = new CPHttp("sys", "params", params);
		com.setListener(new CPHttpResultListener() {

			@Override
			public void onStart() {
				startCheck();
			}

			@Override
			public void onError(String errMsg, String code) {
				checkError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				try {
					String jsonStr = json.getString("data");
					JSONObject jsonData;
					jsonData = new JSONObject(jsonStr);
					checkFinished(jsonData);
				} catch (JSONException e) {
					checkError();
				}

			}
		});
		com.doPostRequest();
	}

	/**
	 * Any earlier file with the same name is deleted, so every download starts from zero. This
	 * returns false after posting MSG_DOWNLOAD_FAILED for an empty path, and true otherwise.
	 */
	private boolean needDownLoad() {
		// The path is built here rather than at check time because the file name depends on the
		// parsed server version name.
		initAPKPath();

		// On a first call the path stays empty only when initAPKPath returned early because the
		// downloads folder could not be made; the failure goes through the handler so dealMsg does
		// the usual cleanup.
		if ((apkAbsolutePath == null) || apkAbsolutePath.length() == 0) {
			CPLog.logD(TAG, "apkAbsolutePath is null, download failed!");
			Message msg = handler.obtainMessage();
			msg.what = UpdateManager.MSG_DOWNLOAD_FAILED;
			msg.arg1 = ErrCode.DOWNLOAD_FAILED_SINCE_SDCARD_NOT_AVAILABLE;
			handler.sendMessage(msg);
			return false;
		} else {
			File apkFile = new File(apkAbsolutePath);
			if (apkFile != null) {
				// 删除之前留下的文件，总是重新下载
				if (apkFile.exists()) {
					CPLog.logW(TAG, "apkFile will be delete since its MD5 is NOT VALID!");
					apkFile.delete();
				}
			}
		}
		return true;
	}

	/**
	 * Runs from the prompt's confirm button. Progress is shown, state set to DOWNLOADING and the
	 * thread started only after storage is available and the path is prepared; a storage error
	 * goes straight to the listener without a state change.
	 */
	private void downloadAPK() {
		if (!CPDeviceUtil.checkSDCardAvailable()) {
			updateListener.onError(ErrCode.DOWNLOAD_FAILED_SINCE_SDCARD_NOT_AVAILABLE);
		} else {
			if (needDownLoad()) {
				showDownLoadProgressDlg(true);
				this.state = State.DOWNLOADING;

				startDownThread();
			}
		}
	}

	// 下载过程需要的用到的成员变量和相关函数放在一起
	private class DownloadThread extends Thread {
		/**
		 * Volatile because cancelDownloadThread clears it on the main thread while run polls it
		 * between reads; the loop then ends without posting a finish message.
		 */
		private volatile boolean isRunning = false;

		public void setRunning(boolean code) {
			this.isRunning = code;
		}

		@Override
		public void run() {
			super.run();
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(DOWN_URL);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setReadTimeout(30000);
				conn.connect();
				// getContentLength returns -1 when the header is absent; the size parsed from the
				// version data then serves as the progress total.
				int length = conn.getContentLength();
				if (length == -1) {
					length = serverPkgSize;
				}
				File apkFile = new File(apkAbsolutePath);

				is = conn.getInputStream();
				fos = new FileOutputStream(apkFile);
				int nowBytes = 0;
				byte buf[] = new byte[1024];

				Message msg = null;
				while (this.isRunning) {
					int numRead = 0;
					numRead = is.read(buf);
					// read returns -1 at end of stream, which posts MSG_DOWNLOAD_FINISHED and
					// leaves the loop before the write below.
					if (numRead <= 0) {
						// 下载完成，通知安装
						handler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
						break;
					} else {
						nowBytes += numRead;
						// At most one progress message per 1024-byte read, with the total in arg1
						// and the running count in arg2 as dealMsg expects.
						msg = handler.obtainMessage(MSG_DOWNLOADING, length, nowBytes);
						handler.sendMessage(msg);
					}
					// 写到本地文件
					fos.write(buf, 0, numRead);
				}
				// Closing here lets a close failure reach the catch and be reported as a failed
				// download; finally covers the paths where an exception skipped these calls.
				fos.close();
				is.close();
			} catch (Exception e) {
				CPLog.logE(TAG, e.toString());
				Message msg = handler.obtainMessage();
				msg.what = MSG_DOWNLOAD_FAILED;
				msg.arg1 = ErrCode.DOWNLOAD_FAILED_SINCE_NETWORK_EXCEPTION;
				handler.sendMessage(msg);
			} finally {
				closeQuietly(fos);
				closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * Closes a possibly null stream and logs an IOException instead of throwing it, so the rest of
	 * the finally block still runs.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				CPLog.logE(TAG, e.toString());
			}
		}
	}

	private DownloadThread downLoadThread = null;

	/**
	 * The previous thread is only interrupted and dropped, not told to stop through setRunning;
	 * the new thread starts with isRunning true.
	 */
	public void startDownThread() {
		if (downLoadThread != null) {
			downLoadThread.interrupt();
			downLoadThread = null;
		}
		downLoadThread = new DownloadThread();
		downLoadThread.setRunning(true);
		downLoadThread.start();
	}

	/**
	 * Clearing isRunning ends the loop at its next check, and the thread still closes its streams
	 * in finally. Nothing is posted here, so a caller needing cleanup sends MSG_DOWNLOAD_CANCELED
	 * itself, as the progress dialog's cancel button does.
	 */
	public void cancelDownloadThread() {
		if (downLoadThread != null) {
			downLoadThread.setRunning(false);
			downLoadThread.interrupt();
			downLoadThread = null;
		}
	}

	/**
	 * Removes queued messages so no pending progress, finish or failure reaches dealMsg after
	 * clear; messages posted afterwards by a thread still running are not covered.
	 */
	public void clearHandlerMessages() {
		if (this.handler != null) {
			this.handler.removeMessages(MSG_DOWNLOADING);
			this.handler.removeMessages(MSG_DOWNLOAD_CANCELED);
			this.handler.removeMessages(MSG_DOWNLOAD_FINISHED);
			this.handler.removeMessages(MSG_DOWNLOAD_FAILED);
			this.handler.removeMessages(MSG_DOWNLOADED_FILE_EXISTS);
		}

	}

	public void dismissDialogs() {
		if (updatePromptDlg != null) {
			updatePromptDlg.dismiss();
			updatePromptDlg = null;
		}
		if (downLoadProgressDlg != null) {
			downLoadProgressDlg.dismiss();
			downLoadProgressDlg = null;
		}
	}

	/**
	 * Stops the thread's loop first, then dismisses both dialogs and forgets them so later calls
	 * rebuild them, then purges queued messages.
	 */
	public void clear() {
		cancelDownloadThread();
		dismissDialogs();
		clearHandlerMessages();
	}

	// 下载完毕，自动安装
	private void installAPK(String downloadFile) {
		// Three checks come before the installer opens: storage available, file present, and
		// package name plus signatures matching the running app. A mismatched file is deleted so
		// the next attempt downloads afresh.
		if (!CPDeviceUtil.checkSDCardAvailable()) {
			updateListener.onError(ErrCode.INSTALL_FAILED_SINCE_SDCARD_NOT_AVAILABLE);
		} else {
			CPLog.logD(TAG, "installAPK: \"" + downloadFile + "\"");
			File apkFile = new File(downloadFile);
			if (!apkFile.exists()) {
				updateListener.onError(ErrCode.INSTALL_FAILED_SINCE_FILE_NOT_EXIST);
			} else if (!isSignedLikeCurrentApp(apkFile)) {
				CPLog.logW(TAG, "installAPK - package name or signature does not match current app");
				apkFile.delete();
				updateListener.onError(ErrCode.INSTALL_FAILED_SINCE_FILE_INVALID);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the system package installer on the downloaded file through its
				// package-archive MIME type.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				myActivity.startActivity(intent);

				updateListener.onPerformInstall(this.serverUpdateRequired);

			}
		}
	}

	/**
	 * Compares the archive's package name and signatures with the installed app's; signatures are
	 * compared as sets, so order and duplicates do not matter. An unreadable archive, an empty
	 * signature array, a different package name or a failed lookup all return false.
	 */
	private boolean isSignedLikeCurrentApp(File apkFile) {
		PackageManager pm = myActivity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(myActivity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || !installed.packageName.equals(archive.packageName)) {
				return false;
			}
			return new HashSet<>(Arrays.asList(installed.signatures))
					.equals(new HashSet<>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			CPLog.logE(TAG, e.toString());
			return false;
		}
	}

	/**
	 * Also caches the current version fields that doNoNewVersionUpdate reads later. A current code
	 * of -1, or one at least the server's, means no update; for example current 12 against server
	 * 13 returns true, while 13 against 13 returns false.
	 */
	private boolean hasNewVersion() {
		boolean ret = false;

		currentVersionCode = CPAppManager.getAppVersionCode(this.myActivity);
		currentPkgName = CPAppManager.getPackageName(this.myActivity);
		currentVersionName = CPAppManager.getAppVersionName(this.myActivity);

		if (currentVersionCode == -1) {
			CPLog.logW(TAG, "hasNewVersion - currentVersionCode = \"" + currentVersionCode + "\"");
			return ret;
		}

		if (currentVersionCode >= this.serverVersionCode) {
			CPLog.logW(TAG, "hasNewVersion - currentPackageName = \"" + currentPkgName + "\"");
			CPLog.logW(TAG, "hasNewVersion - currentVersionCode = \"" + currentVersionCode + "\"");
			CPLog.logW(TAG, "hasNewVersion - serverVersionCode = \"" + this.serverVersionCode
					+ "\"" );
			return ret;
		}

		ret = true;
		return ret;
	}

	/**
	 * Fields are assigned in order, so an error partway leaves earlier fields updated and later
	 * ones unchanged; the false result makes checkFinished report invalid data. packageSize may
	 * carry a bytes suffix: 2048000 bytes becomes 2048000.
	 */
	private boolean parseVerData(JSONObject json) {
		boolean ret = true;

		try {
			this.serverPkgSize = Integer.parseInt(
					json.getString("packageSize").replace("bytes", "").trim());

			this.serverReleaseDate = json.getString("releaseDate");

			this.serverVersionCode = json.getInt("versionCode");

			this.serverVersionName = json.getString("versionName");

			this.serverVersionDescription = json.getString("versionDescription");

			int updateRequired = json.getInt("updateRequired");
			// Any non-zero number marks the update as mandatory.
			this.serverUpdateRequired = updateRequired != 0 ? true : false;

			CPLog.logD(TAG, "parseVerData - serverPkgSize = \"" + this.serverPkgSize + "\"");
			CPLog.logD(TAG, "parseVerData - serverReleaseDate = \"" + this.serverReleaseDate + "\"");
			CPLog.logD(TAG, "parseVerData - serverVersionCode = \"" + this.serverVersionCode + "\"");
			CPLog.logD(TAG, "parseVerData - serverVersionName = \"" + this.serverVersionName + "\"");
			CPLog.logD(TAG, "parseVerData - serverVersionDescription = \"" + this.serverVersionDescription
					+ "\"");
			CPLog.logD(TAG, "parseVerData - serverUpdateRequired = \"" + this.serverUpdateRequired + "\"");

		} catch (JSONException ex) {
			CPLog.logE(TAG, ex.toString());
			ret = false;
		} catch (NumberFormatException ex) {
			CPLog.logE(TAG, ex.toString());
			ret = false;
		}
		return ret;
	}

	// 新版本提示
	@SuppressLint("NewApi")
	public void doNewVersionUpdate() {
		if ((myActivity == null) || myActivity.isFinishing()) {
			CPLog.logW(TAG, "doNewVersionUpdate - me has been finish!");
		} else {
			// 缓存更新提示框，只有第一次才构造
			if (updatePromptDlg == null) {
				String pkgMBSzie = CPFileUtil.formatFileSize(this.serverPkgSize);
				String msg = String.format(res.getString(R.string.update_message_new_version),
						this.serverVersionName, pkgMBSzie, this.serverReleaseDate);

				AlertDialog.Builder builder = new AlertDialog.Builder(myActivity, R.style.update_dialog_style);
				TextView tv = new TextView(myActivity);
				tv.setText(msg + "\n" + this.serverVersionDescription);
				tv.setTextColor(Color.BLACK);
				builder.setTitle(res.getString(R.string.update_prompt_dlg_title))
						.setView(tv)
						.setPositiveButton(res.getString(R.string.common_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										downloadAPK();
									}
								});
				// A mandatory update gets no cancel button, and with setCancelable(false) below
				// neither back nor an outside touch closes it, so confirm is the only way out.
				if (!this.serverUpdateRequired) {
					builder.setNegativeButton(res.getString(R.string.common_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									updateListener.onRefuseUpdate(serverUpdateRequired);
								}
							});
				}
				updatePromptDlg = builder.create();
				updatePromptDlg.setCancelable(false);
				updatePromptDlg.setCanceledOnTouchOutside(false);
			}

			// Entering DOWNLOAD_STARTED here lets checkUpdate show this prompt again later, and
			// dealMsg returns to the same state after a cancel or a failure.
			if (!updatePromptDlg.isShowing()) {
				this.state = State.DOWNLOAD_STARTED;
				updatePromptDlg.show();
			}

		}

	}


	// 当前版本为最新
	public void doNoNewVersionUpdate() {
		// currentVersionName is filled by hasNewVersion, so the text is meaningful only after a
		// check has run.
		String tipStr = res.getString(R.string.update_newest_version);
		tipStr = String.format(tipStr, currentVersionName);
		showMyToast(tipStr);
	}

	// 下载进度对话框
	private ProgressDialog downLoadProgressDlg = null;

	/**
	 * Builds the dialog once and reuses it; hide keeps it alive so progress messages still update
	 * it. The cancel button exists only for optional updates, and it both stops the thread and
	 * posts MSG_DOWNLOAD_CANCELED so dealMsg deletes the partial file.
	 */
	public void showDownLoadProgressDlg(boolean code) {
		if ((myActivity == null) || myActivity.isFinishing()) {
			CPLog.logW(TAG, "showDownLoadProgressDlg - me has been finish!");
		} else {
			if (code) {
				if (downLoadProgressDlg == null) {
					downLoadProgressDlg = new ProgressDialog(myActivity, R.style.update_dialog_style);
					downLoadProgressDlg.setTitle(R.string.update_download_title);
					downLoadProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// A maximum of 100 matches the percentage computed in dealMsg.
					downLoadProgressDlg.setMax(100);
					downLoadProgressDlg.setIndeterminate(false);
					downLoadProgressDlg.setCancelable(false);
					downLoadProgressDlg.setCanceledOnTouchOutside(false);

					if (!this.serverUpdateRequired) {
						downLoadProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										cancelDownloadThread();
										handler.sendEmptyMessage(MSG_DOWNLOAD_CANCELED);
									}
								});
					}

					downLoadProgressDlg.show();
				} else {
					if (!downLoadProgressDlg.isShowing()) {
						downLoadProgressDlg.show();
					}
				}
			} else {
				if (downLoadProgressDlg != null) {
					downLoadProgressDlg.hide();
				}
			}
		}
	}

	/**
	 * Returns true only when the file exists, both checksums are non-empty and they match ignoring
	 * letter case; each other case is logged and returns false.
	 */
	private boolean correctAPKFile(File apkFile, String serverFileMD5) {
		boolean ret = false;

		if (apkFile == null || (!apkFile.exists())) {
			CPLog.logD(TAG, "correctAPKFile - apkFile is not exists");
		} else if ((serverFileMD5 == null) || serverFileMD5.length() == 0) {
			CPLog.logD(TAG, "correctAPKFile - serverFileMD5 is null");
		} else {
			String md5Str = CPFileUtil.getFileMD5(apkFile);
			if ((md5Str == null) || md5Str.length() == 0) {
				CPLog.logD(TAG, "correctAPKFile - downLoadAPK MD5 is null");
			} else {
				CPLog.logD(TAG, "correctAPKFile - downLoadAPK MD5 = \"" + md5Str + "\"");
				CPLog.logD(TAG, "correctAPKFile - server file MD5 = \"" + serverFileMD5 + "\"");
				ret = serverFileMD5.equalsIgnoreCase(md5Str);
			}
		}
		return ret;
	}

	/**
	 * States that checkUpdate switches on; the forward order runs from check to install, while
	 * cancel and failure move back to DOWNLOAD_STARTED.
	 */
	public class State {
		public static final int CHECK_STARTED = 0;
		public static final int CHECKING = 1;
		public static final int CHECK_FINISHED = 2;
		public static final int DOWNLOAD_STARTED = 3;
		public static final int DOWNLOADING = 4;
		public static final int DOWNLOAD_FINISHED = 5;
	}

	/**
	 * Values passed to UpdateListener.onError and in message arg1, counting down from 255 by
	 * stage: checking, downloading, installing.
	 */
	public class ErrCode {
		// check for update
		public static final int CHECK_UPDATE_FAILED_SINCE_NETWORK_NOT_AVAILABLE = 255;
		public static final int CHECK_UPDATE_FAILED_SINCE_NETWORK_EXCEPTION = 254;
		public static final int CHECK_UPDATE_FAILED_SINCE_INVALID_VERSION_DATA = 253;

		// downloading
		public static final int DOWNLOAD_FAILED_SINCE_SDCARD_NOT_AVAILABLE = 252;
		public static final int DOWNLOAD_FAILED_SINCE_NETWORK_EXCEPTION = 251;

		// installing
		public static final int INSTALL_FAILED_SINCE_SDCARD_NOT_AVAILABLE = 250;
		public static final int INSTALL_FAILED_SINCE_FILE_NOT_EXIST = 249;
		public static final int INSTALL_FAILED_SINCE_FILE_INVALID = 248;
	}

}
