/*
 * Mirrors a remote thumbnail folder tree into a local .thumb folder. The constructor does all of
 * its network work synchronously. First checkFile crawls HTML directory listings breadth-first,
 * and each listing is parsed by MyHtmlReader. The reader makes missing local folders, queues
 * missing files into fileQueue and queues subfolders back onto queue. Next downloadFile fetches
 * each queued file through a GBK percent-encoded URL, and last the table-of-contents database is
 * fetched if it is not there yet.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.library.Library;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.html.ZLHtmlAttributeMap;
import com.talrivel.zlibrary.core.html.ZLHtmlProcessor;
import com.talrivel.zlibrary.core.html.ZLHtmlReader;
import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Queue;

public class CheckJPGData {

	private String baseUrl1 = "http://www.publisher.example/files/duzhe/Duzhe30Year/";
	/**
	 * The crawl root is the .thumb subfolder, while the .toc.db file is fetched from baseUrl1
	 * itself.
	 */
	private String baseUrl = baseUrl1 + ".thumb/";
	/**
	 * MyHtmlReader appends subfolder pairs to this queue while checkFile drains it.
	 */
	private Queue<String> queue = new LinkedList<String>();
	/**
	 * Holds absolute local paths of files that are missing. MyHtmlReader fills it and downloadFile
	 * empties it.
	 */
	private Queue<String> fileQueue = new LinkedList<String>();
	private char mChars[] = "0123456789ABCDEF".toCharArray();
	private ZLFile duzhe30YearFile;
	/**
	 * Set before each listing is parsed, so the reader can put the parent's remote path in front
	 * of child hrefs.
	 */
	private String currentRemote = "";

	public CheckJPGData() {
		duzhe30YearFile = ZLFile.createFile(Library.getDuzhe30YearFile(),
				".thumb");
		if (!duzhe30YearFile.exists()) {
			new File(duzhe30YearFile.getPath()).mkdirs();
		}
		// checkFile has to finish first, because it fills the queue that downloadFile drains.
		checkFile();
		downloadFile();
		File file=new File(Library.getDuzhe30YearFile().getPath()+"/.toc.db");
		if(!file.exists() ){
			try {
				ZLNetworkManager.Instance().downloadToFile(baseUrl1+".toc.db", file);
			} catch (ZLNetworkException e) {
			}
		}
	}

	public void checkFile() {
		try {
			// The queue holds pairs: remote path relative to baseUrl, then local relative path
			queue.add("");
			queue.add("");
			while (!queue.isEmpty()) {
				currentRemote = queue.poll();
				URL aURL = new URL(baseUrl + currentRemote);
				String url1 = queue.poll();
				HttpURLConnection conn = (HttpURLConnection) aURL
						.openConnection();
				try {
					conn.connect();
					InputStream is = conn.getInputStream();
					try {
						ZLHtmlProcessor.read(new MyHtmlReader(url1), is);
					} finally {
						is.close();
					}
				} finally {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadFile() {
		while (!fileQueue.isEmpty()) {
			String fileUrl = fileQueue.poll();
			// Reset to the remote .thumb root on every pass.
			String saveUrl=baseUrl;
			try {
				File file = new File(fileUrl);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				// The empty file is deleted again if the download fails, so a later run sees it as
				// missing and tries again.
				file.createNewFile();
				ZLFile zlFile = ZLFile.createFileByPath(fileUrl);

				// The path relative to the local .thumb folder forms the remote part.
				byte[] bytes = (saveUrl + fileUrl.substring(
						new File(duzhe30YearFile.getPath()).getPath().length() + 1)).getBytes("GBK");

				// Percent-encode the non-ASCII bytes of the GBK-encoded URL
				StringBuilder strBuilder = new StringBuilder();
				for (int i = 0; i < bytes.length; i++) {
					// Negative bytes are 0x80 or above. For example, byte -42 (0xD6) gives index
					// 13 and index 6, which write %D6. ASCII bytes are copied as they are.
					if (bytes[i] < 0) {
						strBuilder.append("%");
						// The & 0xff stops sign extension; without it -42 >> 4 would be a negative
						// index.
						strBuilder.append(mChars[(bytes[i] & 0xff) >> 4]);
						strBuilder.append(mChars[bytes[i] & 0x0f]);
					} else {
						strBuilder.append((char) bytes[i]);
					}
				}
				saveUrl = strBuilder.toString();
				try {
					ZLNetworkManager.Instance().downloadToFile(saveUrl, file);
				} catch (ZLNetworkException e) {
					file.delete();
					// The exception is rethrown so the outer handler logs it and the loop goes on
					// to the next file.
					throw e;
				}
			} catch (UnsupportedEncodingException e) {

			} catch (ZLNetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only anchor start tags matter. url1 is the local relative path of the listing being parsed,
	 * and it is empty for the root.
	 */
	class MyHtmlReader implements ZLHtmlReader {

		private String url1;

		public MyHtmlReader(String url1) {
			this.url1 = url1;
		}

		@Override
		public void startDocumentHandler() {

		}

		@Override
		public void endDocumentHandler() {

		}

		@Override
		public void startElementHandler(String tag, int index, ZLHtmlAttributeMap map) {
			if ("a".equals(tag)) {
				String value = map.getStringValue("href", Charset.forName("GBK").newDecoder());
				// Hrefs that start with '/' are skipped, so absolute links such as a parent link
				// are not followed.
				if (value.charAt(0) != '/') {
					try {
						String path = URLDecoder.decode(value, "GBK");
						// For example, url1 "a" and href "b%20c/" decode to "a/b c/". The trailing
						// slash marks a folder, and the path becomes "a/b c".
						if (url1.length() != 0) {
							path = url1 + "/" + path;
						}
						boolean isdir = false;
						if (path.charAt(path.length() - 1) == '/') {
							isdir = true;
							path = path.substring(0, path.length() - 1);
						}
						// This rejects entries that resolve outside the local .thumb folder, such
						// as "../x".
						if (!isInsideFolder(path)) {
							return;
						}
						ZLFile f = ZLFile.createFile(duzhe30YearFile, path);
						// If the decoded name is not found, a second lookup reinterprets the
						// name's UTF-8 bytes as GBK.
						if (!f.exists()) {
							byte[] b = path.getBytes("utf-8");
							String s = new String(b, "gbk");
							f = ZLFile.createFile(duzhe30YearFile, s);
						}
						// A folder is made, or a file is queued, only when neither form of the
						// name exists. The queued path uses the decoded name.
						if (!f.exists()) {
							File localFile = new File(duzhe30YearFile.getPath() + "/"
									+ path);
							if (isdir) {
								localFile.mkdirs();
							} else {
								fileQueue.add(localFile.getPath());
							}
						}
						// Subfolders are always crawled, even when they exist locally, so missing
						// files deeper down are still found. The parent's remote path plus the raw
						// href goes first and the decoded local path second, matching the order
						// checkFile polls them.
						if (isdir) {
							queue.add(currentRemote + value);
							queue.add(path);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		private boolean isInsideFolder(String relativePath) {
			try {
				String base = new File(duzhe30YearFile.getPath()).getCanonicalPath();
				String target = new File(base, relativePath).getCanonicalPath();
				// Adding the separator stops a sibling such as ".thumbX" from passing the prefix
				// test.
				return target.equals(base) || target.startsWith(base + File.separator);
			} catch (IOException e) {
				// A path that cannot be resolved counts as outside the folder.
				return false;
			}
		}

		@Override
		public void endElementHandler(String tag) {

		}

		@Override
		public void byteDataHandler(byte[] ch, int start, int length) {

		}

		@Override
		public void entityDataHandler(String entity) {

		}
	}

}
