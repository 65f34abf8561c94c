/*
 * Shows a crash screen that names the app version and lets the user either email the stack trace
 * passed in the launching intent or close the screen. The trace is only attached to the outgoing
 * message; the text view shows just the apology line.
 */
package com.evrevex.njsw.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.evrevex.njsw.R;

public class BugReportActivity extends Activity {
	/**
	 * Intent extra key for the stack trace text. It is package-private so classes in this package
	 * can build the launching intent.
	 */
	static final String STACKTRACE = "fbreader.stacktrace";

	private String getVersionName() {
		// Stays empty if the package lookup fails, so the message and subject then show no
		// version.
		String appVersion = "";

		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		return appVersion;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.bug_report_view);

		final String stackTrace = getIntent().getStringExtra(STACKTRACE);

		final TextView reportTextView = (TextView) findViewById(R.id.report_text);
		// The report text scrolls inside the view but ignores clicks and long clicks.
		reportTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		reportTextView.setClickable(false);
		reportTextView.setLongClickable(false);

		final String appVersion = getVersionName();
		reportTextView.append("对不起，本应用 " + appVersion + " 发生错误\n\n");

		final TextView sendButton = (TextView) findViewById(R.id.send_report);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An ACTION_SEND with type message/rfc822 is offered to apps that handle email.
				// The activity finishes right after handing it off.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(
						android.content.Intent.EXTRA_EMAIL,
						new String[] { "exception@mail.example" }
				);
				intent.putExtra(Intent.EXTRA_TEXT, stackTrace);
				intent.putExtra(
						Intent.EXTRA_SUBJECT,
						"BookApp " + appVersion + " exception report"
				);
				intent.setType("message/rfc822");
				startActivity(intent);
				finish();
			}
		});
		sendButton.setText("发送错误报告");

		final TextView cancelButton =
			(TextView) findViewById(R.id.cancel_report);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		cancelButton.setText("关闭");
	}
}
