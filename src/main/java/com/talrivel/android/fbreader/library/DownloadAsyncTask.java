/*
 * Downloads a book file on a background thread and reports the outcome on the UI thread.
 * doInBackground looks up the URL by book id when no usable path is given, percent-encodes the
 * non-ASCII bytes, creates the target file and fetches it over FTP or HTTP depending on the URL's
 * scheme. Its message travels through publishProgress to onProgressUpdate, which shows it, starts
 * loading the cover, closes the dialog opened in onPreExecute and calls the optional
 * DownloadFinish listener. bookid is written on the worker thread and read on the UI thread.
 */
package com.talrivel.android.fbreader.library;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.util.Constants;
import com.evrevex.njsw.util.FtpUtil;
import com.talrivel.android.util.BitmapUtil;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.ImageCache;
import com.talrivel.android.util.MyProgressDialog;
import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkManager;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadAsyncTask extends AsyncTask<String, String, Integer>
{
	MyProgressDialog pd = null;

	Activity activity;
	File filePath = null;

	private ZLTextPosition position = null;

	public DownloadAsyncTask(Activity activity)
	{
		this.activity = activity;
	}

	public DownloadAsyncTask(Activity activity, ZLTextPosition position)
	{
		this.activity = activity;
		this.position = position;
	}

	protected void onPreExecute()
	{
		super.onPreExecute();
		pd = MyProgressDialog.show(activity, null, "努力下载中，请稍等…", true, false,
				R.drawable.download);
	}

	@Override
	protected Integer doInBackground(String... params)
	{
		String str = "下载完成";
		// Expects at least three params: target directory, file name and download URL. A fourth
		// param, the book id, is read only when the URL is shorter than two characters.
		String filepath = params[0];
		String filename = params[1];
		String downloadPath = params[2];
		try
		{
			if(downloadPath.length() < 2){
				bookid = params[3];
				boolean isPreview=false;
				// A leading "p" marks a preview request and is stripped before the lookup, so
				// "p123" asks for the preview of book "123".
				if(bookid.startsWith("p")){
					isPreview=true;
					bookid=bookid.substring(1);
				}
				DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
				JSONArray ret = inter.getBookDownloadUrl(bookid,isPreview);
				// Only the first array element is used. On a null or empty array, downloadPath
				// keeps its short value and later fails the scheme check.
				if (ret != null && ret.length() > 0) {
					try {
						downloadPath = ret.getString(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
			// Every GBK byte with the high bit set (negative as a Java byte) becomes %XX in
			// uppercase hex, while ASCII bytes pass through, so '/' and ':' stay intact. For
			// example, 0xC4 is -60: 0xC4>>4 = 12 gives 'C' and 0xC4&0x0F = 4 gives '4', which
			// yields "%C4".
			byte[] bytes = downloadPath.getBytes("GBK");

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i += 1)
			{
				byte b = bytes[i];
				if (b < 0)
				{
					sb.append("%");
					sb.append(mChars[((bytes[i] & 0xff) >> 4)]); // 取出这个byte的前四位，并找出对应的16进制字符
					sb.append(mChars[bytes[i] & 0x0f]); // 低四位
				} else
				{
					sb.append((char) b);
				}
			}

			downloadPath = sb.toString();

		} catch (UnsupportedEncodingException e) {  }
		try
		{
			// Missing parent directories are created first, so the file can be created even in a
			// new directory.
			filePath = new File(filepath+"/" + filename);
			if (!filePath.getParentFile().exists())
			{
				filePath.getParentFile().mkdirs();
			}
			
			
			
			filePath.createNewFile();
			if (downloadPath.toLowerCase().startsWith("ftp")) {
				ftpDownload(downloadPath, filePath);
			}else if (downloadPath.toLowerCase().startsWith("http")) {
				ZLNetworkManager.Instance().downloadToFile(downloadPath,filePath);
			}else{
				//TODO 未知的流媒体格式
				System.out.println("错误的地址："+downloadPath);
				throw new IOException("错误的地址："+downloadPath);
			}

		} catch (ZLNetworkException e)
		{
			e.printStackTrace();
			// On failure, the exception message replaces the success text and the partly written
			// or empty file is removed.
			str = e.getMessage();
			deleteF(filePath);
		}catch(IOException e){
			e.printStackTrace();
			str = e.getMessage();
			deleteF(filePath);
		}

		// The message is sent as progress, so the Toast, cover load and dialog dismissal run on
		// the UI thread.
		publishProgress(str);
		return null;
	}

	private void deleteF(File f) {
		if (f.exists() && f.isFile()) {
			f.delete();
		}
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);
		Toast.makeText(activity, values[0], Toast.LENGTH_LONG).show();
		
		// bookid is set only on the lookup path, so for a direct URL the cover URL is built from
		// its empty default.
		String imageUrl = DuzheInterfaceUtil.getBookImageUrl(bookid, "small");

		ImageCache.getInstance().loadAsync(imageUrl,"small_cover",
				new ImageCache.ImageCallback() {					
					@Override
					public void onImageLoaded(Drawable image, String url, File file) {
						if(image != null){
							// The saved cover is keyed by the book's expected path in the download
							// directory.
							String path = Constants.BOOK_DOWNLOAD_PATH + bookid + ".epub";
							BitmapUtil.saveImage(((BitmapDrawable)image).getBitmap(),path,Constants.BOOK_COVER_PATH);
						}
					}
				},activity,true);
		
		pd.dismiss();
		
		if(df!=null){
			df.onDownloadFinish();
		}
	}

	private void ftpDownload(String downloadPath, File saveFile) throws IOException {
		try {
			FtpUtil ftp = new FtpUtil(downloadPath);
			InputStream is = ftp.getInputStream();
			OutputStream outStream=new FileOutputStream(saveFile);
			try {
				final int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int size = 0;
				// Copies in 1 KB chunks until read returns 0 or -1. Any exception fails the
				// download, so the caller deletes the partial file.
				while ((size = is.read(buffer)) > 0) {
					outStream.write(buffer, 0, size);
				}
			} finally {
				// The output stream is closed even when the copy fails; the FTP connection is
				// disconnected only after a full copy.
				outStream.close();
			}
			ftp.disconnect();
		} catch (Exception e) {
			// Wrapping every failure as IOException sends it to doInBackground's IOException
			// branch, which deletes the file.
			throw new IOException(e);
		}
	}

	private DownloadFinish df;
	private String bookid="";

	/**
	 * Must be set before the task publishes its message, or the finish callback is skipped.
	 */
	public void setOnDownloadFinish(DownloadFinish df) {
		this.df = df;
	}
	/**
	 * 下载完成
	 */
	public interface DownloadFinish {
		public void onDownloadFinish();
	}

	/**
	 * Hex digits indexed by a 4-bit value from 0 to 15, used for the %XX escapes.
	 */
	private static final char[] mChars = "0123456789ABCDEF".toCharArray();
}
