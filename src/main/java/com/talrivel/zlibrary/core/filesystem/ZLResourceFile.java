package com.talrivel.zlibrary.core.filesystem;

/**
 * A file shipped with the application, by its relative path; the platform says how to read it.
 */
public abstract class ZLResourceFile extends ZLFile {
	private final String myPath;

	protected ZLResourceFile(String path) {
		myPath = path;
	}

	@Override
	public String getPath() {
		return myPath;
	}

	@Override
	public String getLongName() {
		return myPath;
	}

	@Override
	public ZLPhysicalFile getPhysicalFile() {
		return null;
	}
}
