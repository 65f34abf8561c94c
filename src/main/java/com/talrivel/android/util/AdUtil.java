/*
 * Downloads a JSON ad list, keeps it in memory and in a cache file under the network cache's "ads"
 * directory, and downloads each ad's image next to it. getAdInfo first asks for a
 * resolution-specific JSON built from the remembered Activity's screen size, then falls back to
 * the generic one. Each attempt downloads to "ad.json.new", parses it through AdRequest, renames
 * it over "ad.json" and then runs syncImageFile. ensureAdInfo reloads "ad.json" when nothing is in
 * memory. myAds and isReady are shared instance state; writes to myAds are synchronized on this
 * instance.
 */
package com.talrivel.android.util;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

import com.talrivel.fbreader.Paths;
import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtil {
	
	/**
	 * Eagerly created, so Instance() normally returns this object.
	 */
	private static AdUtil myAdUtil = new AdUtil();
	private WeakReference<Activity> myActivityRef;

	JSONObject myAds = null;
	boolean isReady = false;
	boolean isShown = false;
	
	Uri myUri = Uri.parse("http://ads.example/files/ad%s/ad.json");
	private final File adJsonNewFile = new File(getCachePath("ad.json.new"));
	private final File adJsonFile = new File(getCachePath("ad.json"));
	
	protected AdUtil() {
	}
	
	public JSONObject getAds() {
		return myAds;
	}

	/**
	 * Returns 0 when myAds is null or has no "ads" array, because the exception is caught.
	 */
	public int getAdCount() {
		int count = 0;
		try {
			count = myAds.getJSONArray(JSON_ADS).length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	public boolean isReady() {
		return isReady;
	}
	
	public boolean isShown() {
		return isShown;
	}
	
	public void setShown(boolean flag) {
		this.isShown = flag;
	}
	
	public static AdUtil Instance() {
		if (myAdUtil == null) {
			myAdUtil = new AdUtil();
		}
		return myAdUtil;
	}
	
	public void setActivity(Activity activity) {
		// A weak reference does not keep the Activity alive; once it is collected,
		// getResolutionStr falls back to "".
		myActivityRef = new WeakReference<Activity>(activity);
	}

	public void setAdUri(Uri uri) {
		this.myUri = uri;
	}
	
	public void getAdInfo(Activity activity) {
		setActivity(activity); // Keep the Activity for reading the screen resolution
		getAdInfo();
	}
	
	public void getAdInfo() {
		// first try download different resolution
		try {
			synchronized (this) {
				isReady = false; 
				myAds = null;
				
			}
			
			// With a 1080x1920 screen the "%s" becomes "-1920x1080", giving
			// ".../ad-1920x1080/ad.json". Without an Activity it becomes "", the same URL as the
			// fallback.
			AdRequest adr = new AdRequest(myUri.toString().replace("%s", getResolutionStr()));
			// download to file
			adJsonNewFile.getParentFile().mkdirs();
			ZLNetworkManager.Instance().downloadToFile(adr.getURL(), adJsonNewFile);
			// parse json
			adr.handleStream(new FileInputStream(adJsonNewFile), -1);
			if (adr.isSuccess()) {
				// load image
				synchronized (this) {
					myAds = adr.myAds;
				}
				// Renaming only after a successful parse means ensureAdInfo later reads the last
				// good JSON.
				adJsonNewFile.renameTo(adJsonFile);
				syncImageFile();
				isReady = true; // Ads ready
				// Skips the generic-resolution fallback below.
				return;
			}
		} catch (ZLNetworkException e) {
	    	showException("1", e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
	    	showException("1", e);
			e.printStackTrace();
		} catch (IOException e) {
	    	showException("1", e);
			e.printStackTrace();
		} catch (Exception e) {
	    	showException("1", e);
			e.printStackTrace();
		}
		
		// Or, try normal json
        try {
            isReady = false; 
    		// The fallback request uses the template with "%s" removed, e.g. ".../ad/ad.json".
    		AdRequest adr = new AdRequest(myUri.toString().replace("%s", ""));
    		// download to file
			ZLNetworkManager.Instance().downloadToFile(adr.getURL(), adJsonNewFile);
			// parse json
			adr.handleStream(new FileInputStream(adJsonNewFile), -1);
			if (adr.isSuccess()) {
				// load image
				synchronized (this) {
					myAds = adr.myAds;
				}
				adJsonNewFile.renameTo(adJsonFile);
				syncImageFile();
				isReady = true; // Ads ready
			}
		} catch (ZLNetworkException e) {
	    	showException("2", e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
	    	showException("2", e);
			e.printStackTrace();
		} catch (IOException e) {
	    	showException("2", e);
			e.printStackTrace();
		} 
		
	}

    private void showException(Exception e) {
    	String msg = e.getLocalizedMessage();
    	showExceptionInternal(msg);
    }
    
    /**
     * The prefix "1", "2" or "3" marks which step failed. showExceptionInternal has an empty body,
     * so printStackTrace is the only visible output.
     */
    private void showException(String source, Exception e) {
    	String msg = source + e.getLocalizedMessage();
    	showExceptionInternal(msg);
    }
    
    private void showExceptionInternal(String msg) {
    }
    
	public void ensureAdInfo() {
		// Keeps a freshly downloaded list from being replaced by the cached file.
		if (myAds != null) {
			return;
		}
		if (adJsonFile.exists()) {
			try {
				// No URL is needed here; the request object is used only to parse the local file
				// through handleJson.
				AdRequest adr = new AdRequest(null);
				adr.handleStream(new FileInputStream(adJsonFile), -1);
				synchronized (this) {
					myAds = adr.myAds;
				}
				isReady = true;
			} catch (Exception e) {
		    	showException("3", e);
				e.printStackTrace();
			}
		}
	}
		
	private String getResolutionStr() {
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activ = myActivityRef == null ? null : myActivityRef.get();
		if (activ == null) {
			return "";
		}
		
		Display display = activ.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // always the big number first
        int w, h, t; 
        w = metrics.widthPixels;
        h = metrics.heightPixels;
        // Swapping puts the larger side first, so portrait and landscape map to the same URL.
        if (w < h) {
        	t = w;
        	w = h;
        	h = t;
        }
        return String.format("-%dx%d", w, h);
	}
	
	protected void syncImageFile() {
		try {
	    	if (myAds == null) {
	    		return;
	    	}
	    	// "imgbase" is optional. Without it, each "img" value is used as the full download
	    	// URL.
	    	String imgBase = "";
	    	try {
	    		imgBase = myAds.getString(JSON_IMGBASE);
				
			} catch (JSONException e) {
			}
	    	JSONArray items = myAds.getJSONArray(JSON_ADS);
	    	ZLNetworkManager manager = ZLNetworkManager.Instance(); 
	    	for (int i = 0; i < items.length(); i++) {
	    		try {
					JSONObject jso = items.getJSONObject(i);
					String imgUrl = jso.getString(JSON_IMG);
					File imgFile = new File(getCachePath(imgUrl));
					// "img" also names the cache path. Entries that resolve outside the ads
					// directory, e.g. "../x.png", are skipped.
					if (!isInCacheDirectory(imgFile)) {
						continue;
					}
					// Existing images are not downloaded again.
					if (imgFile.exists()) {
						isReady = true;
						continue;
					}
					imgFile.getParentFile().mkdirs();
					manager.downloadToFile(imgBase + imgUrl, imgFile);
					// isReady becomes true once any image is present.
					isReady = true;
					
				} catch (ZLNetworkException e) {
			    	showException(e);
					e.printStackTrace();
				} catch (Exception e) {
					showException(e);
					e.printStackTrace();
				}
	
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
	}

	private class AdRequest extends NetworkJsonRequest {

		JSONObject myAds;
		
		protected AdRequest(String url) {
			super(url);
		}

		protected AdRequest(String url, boolean quiet) {
			super(url, quiet);
		}

		protected AdRequest(String url, String sslCertificate, String postData) {
			super(url, sslCertificate, postData);
		}

		protected AdRequest(String url, String sslCertificate,
				String postData, boolean quiet) {
			super(url, sslCertificate, postData, quiet);
		}

		/**
		 * Stores the whole parsed object and marks the request as successful; getAdInfo checks
		 * this with isSuccess.
		 */
		@Override
		protected void handleJson(JSONObject json) {
			myAds = json;
			setSuccess(true);
		}
	}
	
    public String getCachePath(String url) {
	    // For example, getCachePath("ad.json") gives "<networkCacheDirectory>/ads/ad.json".
	    String dir = Paths.networkCacheDirectory() + "/" +  "ads" + "/";
	    return dir + url;
    }

    private boolean isInCacheDirectory(File file) throws IOException {
	    // The trailing separator stops a sibling directory such as "ads2" from matching the
	    // prefix.
	    String base = new File(getCachePath("")).getCanonicalPath() + File.separator;
	    return file.getCanonicalPath().startsWith(base);
    }
    
    // Constants for json
    public static final String JSON_ADS = "ads";
    public static final String JSON_IMGBASE = "imgbase";
    public static final String JSON_URL = "url";
    public static final String JSON_IMG = "img";
    public static final String JSON_BGCOLOR = "bgcolor";
    
}
