/*
 * A settings entry that shows memory figures from ActivityManager in its summary and refreshes
 * them each time it is clicked. Its view gets an extra hprof button that writes a heap dump to a
 * fixed file path. The context is held only weakly; once it has been collected, init still sets
 * the title but leaves the summary unchanged.
 */
package com.talrivel.android.fbreader.preferences;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrevex.njsw.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DebugInfoPreference extends Preference implements ZLPreference {
	private final WeakReference<Context> myContextRef;

	public DebugInfoPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.mypreference);
		// The reference must be set before init runs, because init reads the context through it.
		myContextRef = new WeakReference<Context>(context);
		init();
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				init();
				return true;
			}
		});
	}

	private void init() {
		final Context context = myContextRef.get();
		setTitle("调试信息");
		
		if (context != null) {
			final ActivityManager activityManager =
				(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			final String memoryClassText =
				String.format("MemoryClass=%d\n", activityManager.getMemoryClass());
			final ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(mInfo);
			setSummary(memoryClassText +
						String.format(
							"availMem=%d, threshold=%d, lowMemory %s\n",
							mInfo.availMem, mInfo.threshold, String.valueOf(mInfo.lowMemory)
						));
		}
		
	}

	protected void onBindView(View view) {
		super.onBindView(view);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);
		// widget_frame is the platform's slot for a preference's trailing widget. The inflated
		// layout must contain that id, or frame is null and addView throws.
		ViewGroup frame = (ViewGroup) v.findViewById(android.R.id.widget_frame);
		Button button = new Button(getContext());
		button.setText("hprof");
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				try {
					// If the dump fails, only the stack trace is printed; the click has no other
					// effect.
					Debug.dumpHprofData("/mnt/sdcard/duzhe.hprof");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		frame.addView(button);
		return v;
	}
	
	public void onAccept() {
	}
}
