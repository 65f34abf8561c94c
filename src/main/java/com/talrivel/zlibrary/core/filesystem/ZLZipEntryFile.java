/*
 * One entry inside a zip archive, read in one of two ways. When the archive is itself a disk file,
 * it is read through ZipFile's random access. Otherwise, as for an archive that is an application
 * resource, a ZipInputStream is scanned over the archive's bytes until the entry turns up. Size,
 * existence and streams are looked up anew on each call.
 */
package com.talrivel.zlibrary.core.filesystem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * An entry of a zip archive (EPUB books are zip archives). Its path is "archive path:entry name".
 */
public class ZLZipEntryFile extends ZLFile {
	private final ZLFile myArchive;
	private final String myName;

	ZLZipEntryFile(ZLFile archive, String name) {
		myArchive = archive;
		myName = normalize(name);
	}

	/** Resolves "." and ".." components and drops leading slashes: "a/b/../c.jpg" gives "a/c.jpg". */
	private static String normalize(String name) {
		final LinkedList<String> parts = new LinkedList<String>();
		for (String part : name.split("/")) {
			if (part.length() == 0 || ".".equals(part)) {
				continue;
			}
			if ("..".equals(part)) {
				// A ".." above the top is dropped, so "../x" gives "x".
				if (!parts.isEmpty()) {
					parts.removeLast();
				}
			} else {
				parts.add(part);
			}
		}
		final StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (builder.length() > 0) {
				builder.append('/');
			}
			builder.append(part);
		}
		return builder.toString();
	}

	static List<ZLFile> archiveEntries(ZLFile archive) {
		final List<ZLFile> entries = new ArrayList<ZLFile>();
		final ZLPhysicalFile physical = archive.getPhysicalFile();
		try {
			// Only a disk file is its own physical file; any other archive is read as a stream.
			if (physical == archive) {
				final ZipFile zip = new ZipFile(physical.javaFile());
				try {
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
						final ZipEntry entry = e.nextElement();
						if (!entry.isDirectory()) {
							entries.add(new ZLZipEntryFile(archive, entry.getName()));
						}
					}
				} finally {
					zip.close();
				}
			} else {
				final ZipInputStream stream = new ZipInputStream(archive.getInputStream());
				try {
					for (ZipEntry entry; (entry = stream.getNextEntry()) != null; ) {
						if (!entry.isDirectory()) {
							entries.add(new ZLZipEntryFile(archive, entry.getName()));
						}
					}
				} finally {
					stream.close();
				}
			}
		} catch (IOException e) {
		}
		// A read error ends the listing quietly. Entries found before it are still returned, and
		// an unreadable archive gives an empty list.
		return entries;
	}

	public ZLFile getArchive() {
		return myArchive;
	}

	public String getEntryName() {
		return myName;
	}

	@Override
	public String getPath() {
		return myArchive.getPath() + ARCHIVE_SEPARATOR + myName;
	}

	@Override
	public String getLongName() {
		return myName;
	}

	@Override
	public boolean isArchive() {
		return false;
	}

	@Override
	public boolean exists() {
		// size() gives -1 for a missing entry or any read error, so exists is false in both cases.
		return size() >= 0;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	/** The uncompressed size, or -1 when the archive has no such entry. */
	@Override
	public long size() {
		final ZLPhysicalFile physical = myArchive.getPhysicalFile();
		try {
			if (physical == myArchive) {
				final ZipFile zip = new ZipFile(physical.javaFile());
				try {
					final ZipEntry entry = zip.getEntry(myName);
					// ZipEntry.getSize gives -1 when the archive records no size, which also makes
					// exists false.
					return entry != null ? entry.getSize() : -1;
				} finally {
					zip.close();
				}
			}
			final ZipInputStream stream = openEntryStream();
			if (stream == null) {
				return -1;
			}
			// For stream-read archives the size comes from inflating the whole entry and counting
			// bytes; reads of 8192 and 1808 give 10000.
			long size = 0;
			final byte[] buffer = new byte[8192];
			try {
				for (int n; (n = stream.read(buffer)) != -1; ) {
					size += n;
				}
			} finally {
				stream.close();
			}
			return size;
		} catch (IOException e) {
			return -1;
		}
	}

	/** A stream positioned at this entry of a non-physical archive, or null. */
	private ZipInputStream openEntryStream() throws IOException {
		final ZipInputStream stream = new ZipInputStream(myArchive.getInputStream());
		for (ZipEntry entry; (entry = stream.getNextEntry()) != null; ) {
			// Names are compared both raw and normalized, because myName was normalized when made
			// but the archive may store "./a.html" or "a//b".
			if (myName.equals(entry.getName()) || myName.equals(normalize(entry.getName()))) {
				return stream;
			}
		}
		stream.close();
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		final ZLPhysicalFile physical = myArchive.getPhysicalFile();
		if (physical == myArchive) {
			// The ZipFile stays open as long as the returned stream does. On each failure before
			// returning, it is closed here.
			final ZipFile zip = new ZipFile(physical.javaFile());
			final ZipEntry entry = zip.getEntry(myName);
			if (entry == null) {
				zip.close();
				throw new IOException("No entry " + myName + " in " + myArchive.getPath());
			}
			final InputStream entryStream;
			try {
				entryStream = zip.getInputStream(entry);
			} catch (IOException e) {
				zip.close();
				throw e;
			}
			// Closing the entry's stream closes the archive too.
			return new FilterInputStream(entryStream) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						zip.close();
					}
				}
			};
		}
		final ZipInputStream stream = openEntryStream();
		if (stream == null) {
			throw new IOException("No entry " + myName + " in " + myArchive.getPath());
		}
		// The returned ZipInputStream sits at this entry, so reads end at the entry's end. Closing
		// it closes the archive's stream.
		return stream;
	}

	@Override
	public ZLFile getParent() {
		// The parent is the archive itself, not a directory inside it, so "a.zip:d/e.html" has
		// parent "a.zip".
		return myArchive;
	}

	@Override
	public ZLPhysicalFile getPhysicalFile() {
		return myArchive.getPhysicalFile();
	}
}
