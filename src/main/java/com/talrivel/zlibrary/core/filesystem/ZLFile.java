package com.talrivel.zlibrary.core.filesystem;

import com.talrivel.zlibrary.core.library.ZLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A file by path: a file on disk, an application resource (a relative path), or an entry of a
 * zip archive ("archive path:entry path", e.g. "/sdcard/book.epub:OEBPS/ch1.xhtml").
 */
public abstract class ZLFile {
	/** The separator between an archive's path and the path of an entry inside it. */
	public static final char ARCHIVE_SEPARATOR = ':';

	/** The file for path, or null for a null path or a relative path with no library to resolve it. */
	public static ZLFile createFileByPath(String path) {
		if (path == null) {
			return null;
		}
		final int index = path.indexOf(ARCHIVE_SEPARATOR);
		if (index > 0) {
			final ZLFile archive = createFileByPath(path.substring(0, index));
			if (archive != null && archive.isArchive()) {
				return new ZLZipEntryFile(archive, path.substring(index + 1));
			}
		}
		if (path.startsWith("/")) {
			return new ZLPhysicalFile(new File(path));
		}
		final ZLibrary library = ZLibrary.Instance();
		return library != null ? library.createResourceFile(path) : null;
	}

	/** The child called name (which may hold '/') of parent; a null parent means createFileByPath(name). */
	public static ZLFile createFile(ZLFile parent, String name) {
		if (parent == null) {
			return createFileByPath(name);
		}
		if (parent.isArchive()) {
			return new ZLZipEntryFile(parent, name);
		}
		if (parent instanceof ZLPhysicalFile) {
			return new ZLPhysicalFile(new File(parent.getPath(), name));
		}
		if (parent instanceof ZLZipEntryFile) {
			final ZLZipEntryFile entry = (ZLZipEntryFile) parent;
			return new ZLZipEntryFile(entry.getArchive(), entry.getEntryName() + '/' + name);
		}
		final String path = parent.getPath();
		return createFileByPath(path.length() == 0 ? name : path + '/' + name);
	}

	public abstract String getPath();
	public abstract boolean exists();
	public abstract boolean isDirectory();
	public abstract long size();
	public abstract InputStream getInputStream() throws IOException;
	public abstract ZLFile getParent();
	/** The file on disk that holds this file's bytes, or null. */
	public abstract ZLPhysicalFile getPhysicalFile();

	/** The full path of a file on disk or of a resource; the entry path of an archive entry. */
	public abstract String getLongName();

	/** The last component of the path, extension included ("c.html" for "a/b/c.html"). */
	public String getShortName() {
		final String path = getPath();
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(ARCHIVE_SEPARATOR)) + 1);
	}

	/** The lower-case extension, or "" when there is none. */
	public String getExtension() {
		final String name = getShortName();
		final int index = name.lastIndexOf('.');
		return index >= 0 ? name.substring(index + 1).toLowerCase(Locale.ENGLISH) : "";
	}

	/** Zip files and EPUB books are archives. */
	public boolean isArchive() {
		final String extension = getExtension();
		return !isDirectory() && ("zip".equals(extension) || "epub".equals(extension) || "oebzip".equals(extension));
	}

	public boolean isReadable() {
		return exists();
	}

	/** The entries of a directory, or of an archive (its files only). */
	public List<ZLFile> children() {
		if (isArchive()) {
			return ZLZipEntryFile.archiveEntries(this);
		}
		if (isDirectory()) {
			return directoryEntries();
		}
		return Collections.emptyList();
	}

	protected List<ZLFile> directoryEntries() {
		return Collections.emptyList();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZLFile && getPath().equals(((ZLFile) o).getPath());
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
