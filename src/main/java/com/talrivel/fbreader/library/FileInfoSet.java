package com.talrivel.fbreader.library;

import java.util.HashMap;
import java.util.Map;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.filesystem.ZLPhysicalFile;

/**
 * The database ids and sizes of a file and the files checked with it; changes are written by
 * save().
 */
public final class FileInfoSet {
	private static final class Info {
		long Id;
		long Size;
		boolean Changed;

		Info(long id, long size) {
			Id = id;
			Size = size;
		}
	}

	private final BooksDatabase myDatabase = BooksDatabase.Instance();
	private final Map<String, Info> myInfos = new HashMap<String, Info>();

	public FileInfoSet(ZLFile file) {
		info(file);
	}

	private Info info(ZLFile file) {
		final String path = file.getPath();
		Info info = myInfos.get(path);
		if (info == null) {
			final long id = myDatabase.loadFileId(path);
			info = new Info(id, id != -1 ? myDatabase.loadFileSize(id) : -1);
			myInfos.put(path, info);
		}
		return info;
	}

	/**
	 * Records the file's current size. When it has changed and processChildren is set, what was
	 * stored for the entries inside the file is dropped, since they may be gone.
	 */
	public void check(ZLPhysicalFile file, boolean processChildren) {
		if (file == null) {
			return;
		}
		final Info info = info(file);
		final long size = file.size();
		if (info.Size == size) {
			return;
		}
		info.Size = size;
		info.Changed = true;
		if (processChildren && file.isArchive()) {
			for (ZLFile child : file.children()) {
				final long id = myDatabase.loadFileId(child.getPath());
				if (id != -1) {
					myDatabase.removeFileInfo(id);
				}
				myInfos.remove(child.getPath());
			}
		}
	}

	/**
	 * The file's id, stored first if it has none yet.
	 */
	public long getId(ZLFile file) {
		final Info info = info(file);
		if (info.Id == -1) {
			info.Id = myDatabase.saveFileInfo(-1, file.getPath(), info.Size);
			info.Changed = false;
		}
		return info.Id;
	}

	public void save() {
		for (Map.Entry<String, Info> entry : myInfos.entrySet()) {
			final Info info = entry.getValue();
			if (info.Changed || info.Id == -1) {
				info.Id = myDatabase.saveFileInfo(info.Id, entry.getKey(), info.Size);
				info.Changed = false;
			}
		}
	}
}
