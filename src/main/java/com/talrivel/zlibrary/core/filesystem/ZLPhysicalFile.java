/*
 * Wraps a java.io.File and answers ZLFile's questions straight from it. It serves as its own
 * physical file, and its parent and directory entries are new wrappers around the File's parent
 * and listed children.
 */
package com.talrivel.zlibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * A file or directory on disk.
 */
public class ZLPhysicalFile extends ZLFile {
	private final File myFile;

	public ZLPhysicalFile(File file) {
		myFile = file;
	}

	public File javaFile() {
		return myFile;
	}

	/** True for an archive that cannot be opened as a zip file (damaged, truncated or not a zip). */
	public boolean isFileFormatError() {
		if (!myFile.isFile() || !isArchive()) {
			return false;
		}
		try {
			// Opening and at once closing a ZipFile is the whole check. Any IOException while
			// opening or closing counts as a format error.
			new ZipFile(myFile).close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	public boolean exists() {
		return myFile.exists();
	}

	@Override
	public boolean isDirectory() {
		return myFile.isDirectory();
	}

	@Override
	public boolean isReadable() {
		// Here readable means the process may read the file, not merely that it exists, as in the
		// base class.
		return myFile.canRead();
	}

	@Override
	public long size() {
		return myFile.length();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(myFile);
	}

	@Override
	public String getPath() {
		return myFile.getPath();
	}

	@Override
	public String getLongName() {
		return getPath();
	}

	@Override
	public ZLFile getParent() {
		final File parent = myFile.getParentFile();
		return parent != null ? new ZLPhysicalFile(parent) : null;
	}

	@Override
	public ZLPhysicalFile getPhysicalFile() {
		return this;
	}

	@Override
	protected List<ZLFile> directoryEntries() {
		final File[] files = myFile.listFiles();
		// listFiles gives null when the path is not a directory or cannot be listed, and that
		// becomes an empty list.
		if (files == null) {
			return Collections.emptyList();
		}
		final List<ZLFile> entries = new ArrayList<ZLFile>(files.length);
		for (File f : files) {
			entries.add(new ZLPhysicalFile(f));
		}
		return entries;
	}
}
