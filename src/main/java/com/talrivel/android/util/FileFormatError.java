/*
 * An Error subclass used for malformed input files; the constructors that take no message use the
 * "File Format Error" text. Because it extends Error, callers don't have to declare it.
 */
package com.talrivel.android.util;

public class FileFormatError extends Error {

	private static final String FILE_FORMAT_ERROR = "File Format Error";
	private static final long serialVersionUID = -8294725033679169418L;
	/**
	 * A message constant offered to callers; none of these constructors use it.
	 */
	public static final String MISSING_BOOKRO = "missing bookro";

	public FileFormatError() {
		super(FILE_FORMAT_ERROR);
	}

	public FileFormatError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FileFormatError(String detailMessage) {
		super(detailMessage);
	}

	public FileFormatError(Throwable throwable) {
		super(FILE_FORMAT_ERROR, throwable);
	}

}
