/*
 * Checks for a newer app version on a worker thread and reports the result in dialogs built by a
 * handler on the activity's thread. If a newer version exists the user can update now or later; a
 * failure or an up-to-date result shows a message. download runs the fetch on another thread,
 * which posts progress and completion messages to the same handler. On success the package
 * installer opens the downloaded file, and on failure a retry dialog appears. A delayed timeout
 * message interrupts the check thread if it is still running after five seconds.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrivel.android.util.CheckUpdateUtil;
import com.talrivel.android.util.CheckUpdateUtilBase;
import com.talrivel.zlibrary.core.resources.ZLResource;

import java.io.File;

public class CheckUpdateActivity extends Activity {
	protected static final String LOG_TAG = "CheckUpdate";

	private static final int MessageTimeout = 1;
	private static final int MessageVersionComplete = 0;
	/**
	 * MessageProgress and MessageAfterDownload are handed to downloadToFile, which posts them back
	 * to the handler.
	 */
	private static final int MessageProgress = 2;
	private static final int MessageAfterDownload = 3;

	ProgressDialog progressDialog;
	private final Thread checkThread = new Thread() {
		@Override
		public void run() {
			CheckUpdateUtil checker = null;
			try {
				checker = new CheckUpdateUtil(CheckUpdateActivity.this);
				checker.checkVersion();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The result goes through the handler so the dialog is built on the handler's thread,
			// not on this worker thread.
			Message.obtain(handler, MessageVersionComplete, checker)
					.sendToTarget();
		}
	};

	/**
	 * A Handler made with no arguments is bound to the looper of the thread that creates it, here
	 * the thread that constructs the activity.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ZLResource resource = ZLResource.resource("dialog");
			switch (msg.what) {
			case MessageVersionComplete: {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						CheckUpdateActivity.this).setTitle(resource
						.getResource("checkUpdate").getResource("checkUpdate")
						.getValue());
				// The default OK button closes the dialog and the activity. The newer-version
				// branch replaces it with its update-now button.
				dialog.setPositiveButton(resource.getResource("button")
						.getResource("ok").getValue(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								CheckUpdateActivity.this.finish();
							}
						});
				final CheckUpdateUtilBase checker = (CheckUpdateUtilBase) msg.obj;
				switch (checker.checkResult) {
				case hasNewer:
					dialog.setMessage(String.format(resource.getResource(
							"checkUpdate").getResource("newerUpdate")
							.getValue(), checker.oldVersionName,
							checker.newVersionName));
					dialog.setPositiveButton(resource
							.getResource("checkUpdate")
							.getResource("updateNow").getValue(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									download(checker);
								}
							});
					dialog.setNegativeButton(
							resource.getResource("checkUpdate")
									.getResource("tryLater").getValue(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									CheckUpdateActivity.this.finish();
								}
							});
					break;

				case failed:
					dialog.setMessage(resource.getResource("checkUpdate")
							.getResource("checkUpdateFailed").getValue());
					break;

				// A canceled check shows only the title and the OK button.
				case canceled:
					break;

				// Any other result is reported as already up to date, showing the installed
				// version name.
				default:
					dialog.setMessage(String.format(resource.getResource(
							"checkUpdate").getResource("isLatest").getValue(),
							checker.oldVersionName));
					break;
				}
				dialog.create().show();
			}
				break;

			case MessageTimeout:
				// The timeout interrupts the check thread only while it is still running.
				if (checkThread.isAlive()) {
					checkThread.interrupt();
				}
				break;

			case MessageProgress:
				// arg1 is scaled against arg2 into the dialog's range. For example, arg1 300, arg2
				// 1200 and a max of 100 give 25. If arg2 is zero or less the bar stays
				// indeterminate and there is no division by zero.
				if (msg.arg2 > 0) {
					progressDialog.setIndeterminate(false);
					Log.d(LOG_TAG, String.format("", msg.arg1
							* progressDialog.getMax() / msg.arg2));
					progressDialog
							.setProgress(msg.arg1 * progressDialog.getMax()
									/ msg.arg2);
				}
				break;

			case MessageAfterDownload:
				progressDialog.dismiss();
				// A nonzero arg1 means success, and obj holds the downloaded File, which is opened
				// with the Android package MIME type.
				if (msg.arg1 != 0) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile((File) msg.obj),
							"application/vnd.android.package-archive");
					CheckUpdateActivity.this.startActivity(i);
					CheckUpdateActivity.this.finish();

				} else if (msg.arg2 != 0) {
					CheckUpdateActivity.this.finish();
				} else {
					new AlertDialog.Builder(CheckUpdateActivity.this)
							.setTitle(
									resource.getResource("checkUpdate")
											.getResource("checkUpdate")
											.getValue())
							.setMessage(
									resource.getResource("checkUpdate")
											.getResource("downloadFailed")
											.getValue())
							.setPositiveButton(
									resource.getResource("button")
											.getResource("tryAgain").getValue(),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.dismiss();
											try {
												// The retry builds a new checker rather than reusing
												// the one from the version check.
												download(new CheckUpdateUtil(
														CheckUpdateActivity.this));
											} catch (PackageManager.NameNotFoundException e) {
												e.printStackTrace();
											}
										}
									})
							.setNegativeButton(
									resource.getResource("button")
											.getResource("cancel").getValue(),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.dismiss();
											CheckUpdateActivity.this.finish();
										}
									}).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this);
		checkThread.start();
		// Schedules the timeout 5000 ms after the check starts.
		handler.sendEmptyMessageDelayed(MessageTimeout, 5000);
	}

	/**
	 * Sets up and shows the progress dialog, then starts the download on its own thread.
	 */
	protected void download(final CheckUpdateUtilBase checker) {

		final Thread downloadThread = new Thread() {
			@Override
			public void run() {
				checker.downloadToFile(handler, new int[] { MessageProgress,
						MessageAfterDownload });
			}
		};
		ZLResource resource = ZLResource.resource("dialog");
		progressDialog.setTitle(resource.getResource("checkUpdate")
				.getResource("download").getValue());
		progressDialog.setMessage(resource.getResource("checkUpdate")
				.getResource("isDownloading").getValue());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// Cancelling the dialog interrupts the download thread if it is still alive.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Log.d(LOG_TAG, String.format(
						"progressDialog onCancel. thread isAlive:%d",
						downloadThread.isAlive() ? 1 : 0));
				if (downloadThread.isAlive()) {
					downloadThread.interrupt();
				}
			}
		});
		progressDialog.show();
		downloadThread.start();
	}
}
