/*
 * Accepts directories according to a flag, plus .txt, .umd and .epub files. Epubs can be limited
 * to those whose first two bytes are the zip signature PK.
 */
package com.evrevex.njsw.fragment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class BookFileFilter implements FileFilter, Serializable {
	/**
	 * The no-arg constructor leaves both flags true.
	 */
	private boolean excludeEncryptEpub = true;
	private boolean includeDirectory = true;
	
	public BookFileFilter() {		
	}
	
	public BookFileFilter(boolean includeDirectory, boolean excludeEncryptEpub) {
		this.includeDirectory = includeDirectory;
		this.excludeEncryptEpub = excludeEncryptEpub;
	}

	@Override
	public boolean accept(File file) {
		boolean accepted = false;
		if (file.isDirectory()) {
			accepted = this.includeDirectory;
		} else {
			// Lowercasing makes the extension check case-insensitive, so BOOK.EPUB matches.
			String fname = file.getName().toLowerCase();
			if (fname.endsWith(".epub")) {
				if (excludeEncryptEpub) {
					InputStream ins = null;
					try {
						ins = new FileInputStream(file);
						byte[] buff = new byte[2];
						// A file shorter than two bytes leaves zeros in buff and fails the check,
						// and a read error also rejects it.
						ins.read(buff);
						ins.close();
						// Nulling ins tells the finally block the stream is already closed.
						ins = null;
						// 只接受以zip头"PK"开始的epub
						accepted = (buff[0] == 'P' && buff[1] == 'K');
					} catch (IOException e) {
						e.printStackTrace();
						accepted = false;
					} finally {
						if (ins != null) {
							try {
								ins.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					accepted = true;
				}
			} else if (fname.endsWith(".txt") || fname.endsWith(".umd")) {
				accepted = true;
			}
		}
		
		return accepted;
	}
}
