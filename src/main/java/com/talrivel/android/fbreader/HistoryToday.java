/*
 * Fetches dated picture lists for a name and date range, and downloads each picture into the local
 * ad folder. The constructor does all the work synchronously. checkHistoryTodayAndTomorrow fills
 * the queue with file-name and URL pairs from the JSON response. downloadFile then takes them two
 * at a time and saves each picture unless its file already exists.
 */
package com.talrivel.android.fbreader;

import android.annotation.SuppressLint;

import com.evrevex.njsw.util.Constants;
import com.talrivel.android.util.DefaultNetworkJsonRequest;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryToday{
	/**
	 * Holds alternating entries, a local file name followed by its picture's URL; downloadFile
	 * relies on that pairing.
	 */
	private Queue<String> queue = new LinkedList<String>();
	String base_url = "http://www.adhost.example";
	String today,nextDay;
	String name;
	private char[] mChars = "0123456789ABCDEF" .toCharArray();
public HistoryToday(String name, String today,String nextDay) {
		super();
		this.today = today;
		this.nextDay = nextDay;
		this.name = name;
		checkHistoryTodayAndTomorrow();
		downloadFile();
	}

	@SuppressLint("SimpleDateFormat")
	private void checkHistoryTodayAndTomorrow(){
		DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
		DefaultNetworkJsonRequest req = inter.getDateBitmap(name, today, nextDay);
		if(req != null){
			try {
				if(req.json != null){
					JSONObject jsonObject = req.json.getJSONObject("data");
					Iterator<String> iterator = jsonObject.keys();
					while(iterator.hasNext()){
						String key = iterator.next();
						//yyyy-MM-dd to yyyyMMdd
						String fileName = "19700101";
						String pat1 = "yyyy-MM-dd";
						String pat2 = "yyyyMMdd";
						SimpleDateFormat sdf1 = new SimpleDateFormat(pat1);
						SimpleDateFormat sdf2 = new SimpleDateFormat(pat2);
						// If a key does not parse, the preset default name is kept, and its
						// pictures still queue under that name.
						try {
							Date d1 = null;
							d1 = sdf1.parse(key);
							fileName = sdf2.format(d1);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						JSONArray jsonArray = jsonObject.getJSONArray(key);
						int size = jsonArray.length();
						for(int i = 0;i < size;i ++){
							String url = jsonArray.getJSONObject(i).getString("ad_pic_alt");
							// Names are the day plus a three-digit index: entry 5 of a day becomes
							// that day's yyyyMMdd followed by 005.png.
							queue.add(fileName + String.format("%1$03d", i)+".png");
							queue.add(base_url + url);
						}
					}
				}

			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	}
	private void downloadFile(){
		
		while (!queue.isEmpty()) {
			String local_url = Constants.BOOK_AD_PATH ;
			local_url = local_url + queue.poll();
			String server_url = queue.poll();
			try {
				// Decoding turns %xx sequences in the path into their GBK characters and plus
				// signs into spaces.
				local_url = URLDecoder.decode(local_url, "GBK");
				File filePath = new File(local_url);
				// An existing file counts as already downloaded and is skipped.
				if(filePath.exists()){
					System.out.println("filePath.exists");
					continue;
				}
				if(!filePath.getParentFile().exists()){
					filePath.getParentFile().mkdirs();
				}
				// The empty file is created before the download and deleted if the download
				// throws, so a failed picture is tried again on a later run.
				filePath.createNewFile();
				// Percent-encode non-ASCII bytes of the GBK-encoded URL
				byte[] bytes = server_url.getBytes("GBK");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < bytes.length; i++) {
					// Bytes at or above 0x80 are negative in Java, and each becomes % plus two hex
					// digits. For example, 0xC4 gives %C4: the high nibble 12 maps to C and the
					// low nibble to 4. ASCII bytes pass through unchanged.
					if (bytes[i] < 0) {
						sb.append("%");
						sb.append(mChars[(bytes[i] & 0xff) >> 4]);
						sb.append(mChars[bytes[i] & 0xf]);
					} else {
						sb.append((char) bytes[i]);
					}
				}
				server_url = sb.toString();
				System.out.println("filePath:" + filePath);
				System.out.println("server_url:" + server_url);
				try {
					ZLNetworkManager.Instance().downloadToFile(server_url,filePath);
				} catch (ZLNetworkException e) {
					filePath.delete();
					throw e;
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ZLNetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
