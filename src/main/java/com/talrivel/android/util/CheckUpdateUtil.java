/*
 * Supplies CheckUpdateUtilBase with the update server base URL and the file names of the
 * downloadable package and the version description.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckUpdateUtil extends CheckUpdateUtilBase {

	public CheckUpdateUtil(Context context) throws PackageManager.NameNotFoundException {
		super(context);
	}

	@Override
	protected String getBaseUrl() {
		return "http://www.reader-cloud.example/files/update/njsw/";
	}

	@Override
	protected String getDownloadPartName() {
		return "DuzheCloud.apk";
	}
	
	@Override
	protected String getVersionPartName() {
		return "version.json";
	}
}
