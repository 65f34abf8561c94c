/*
 * Presents the application's bundled assets as ZLFile entries so the library's file code can list
 * and read them. Paths are relative to the assets root with '/' separators, and the empty path is
 * the root. The AssetManager is probed to classify a path: if it opens as a stream it is a file,
 * and if its listing is non-empty it is a directory. Child entries reuse their parent object. The
 * path-only constructor instead builds the parent chain recursively up to the root.
 */
package com.evrevex.njsw.app;

import android.app.Application;
import android.content.res.AssetFileDescriptor;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.filesystem.ZLResourceFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AndroidAssetsFile extends ZLResourceFile {
	private final AndroidAssetsFile myParent;
	private Application myApplication;

	AndroidAssetsFile(Application application, AndroidAssetsFile parent, String name) {
		// Under the root, whose path is empty, the child path is just "name" rather than "/name".
		super(parent.getPath().length() != 0 ? parent.getPath() + '/' + name : name);
		myApplication = application;
		myParent = parent;
	}

	AndroidAssetsFile(Application application, String path) {
		super(path);
		myApplication = application;
		if (path.length() == 0) {
			myParent = null;
		} else {
			final int index = path.lastIndexOf('/');
			// For "fonts/a/b.ttf" the chain is "fonts/a", then "fonts", then "" (the root, whose
			// parent is null).
			myParent = index >= 0
				? new AndroidAssetsFile(application, path.substring(0, path.lastIndexOf('/')))
				: new AndroidAssetsFile(application, "");
		}
	}

	@Override
	protected List<ZLFile> directoryEntries() {
		final String[] children;
		try {
			children = myApplication.getAssets().list(getPath());
			// A null or empty listing yields no entries, so a plain file and an empty directory
			// both list as empty.
			if (children == null || children.length == 0) {
				return Collections.emptyList();
			}
		} catch (IOException e) {
			return Collections.emptyList();
		}

		final List<ZLFile> files = new ArrayList<ZLFile>(children.length);
		for (String n : children) {
			files.add(new AndroidAssetsFile(myApplication, this, n));
		}
		return files;
	}

	@Override
	public boolean isDirectory() {
		// Starts as true, so any path that cannot be opened as a stream, including one that does
		// not exist, reports as a directory.
		boolean flag = true;
		try {
			final InputStream is = myApplication.getAssets().open(getPath());
			if (is != null) {
				is.close();
				flag = false;
			}
		} catch (IOException e) {
		}
		return flag;
	}

	@Override
	public boolean exists() {
		// A path exists if it opens as a file or lists at least one child, so an empty directory
		// reports false.
		boolean flag = true;
		try {
			final InputStream is = myApplication.getAssets().open(getPath());
			if (is != null) {
				is.close();
				return flag;
			}
		} catch (IOException e) {
		}
		try {
			final String[] children = myApplication.getAssets().list(getPath());
			if (children != null && children.length != 0) {
				return flag;
			}
		} catch (IOException e) {
		}
		return false;
	}

	@Override
	public long size() {
		long length = 0;
		try {
			// Any IOException here, including the one openFd throws for assets stored compressed,
			// makes the size 0.
			AssetFileDescriptor fileDescriptor = myApplication.getAssets().openFd(getPath());
			if (fileDescriptor == null) {
				return 0;
			}
			length = fileDescriptor.getLength();
			fileDescriptor.close();
		} catch (IOException e) {
			length = 0;
		}
		return length;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return myApplication.getAssets().open(getPath());
	}

	@Override
	public ZLFile getParent() {
		return myParent;
	}
}
