package com.talrivel.zlibrary.core.library;

import com.talrivel.zlibrary.core.filesystem.ZLResourceFile;

/**
 * The platform: screen brightness, application resource files, and background work.
 * The platform's subclass registers itself when made.
 */
public abstract class ZLibrary {
	private static ZLibrary ourImplementation;

	public static ZLibrary Instance() {
		return ourImplementation;
	}

	protected ZLibrary() {
		ourImplementation = this;
	}

	/** The file shipped with the application under the relative path. */
	public abstract ZLResourceFile createResourceFile(String path);

	/** Brightness in percent, 1 to 100. */
	public abstract int getScreenBrightness();

	public abstract void setScreenBrightness(int percent);

	/**
	 * Runs action off the UI thread while message is shown, then runs onFinish on the UI thread.
	 */
	public abstract void runWithMessage(String message, Runnable action, Runnable onFinish);
}
