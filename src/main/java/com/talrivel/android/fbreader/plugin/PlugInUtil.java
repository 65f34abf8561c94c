/*
 * Finds installed packages that share the fixed user ID, leaving out any package whose name equals
 * that ID. It returns each match as a PluginBean carrying the application label and package name.
 * Every call builds a new list, and the list is empty when no package matches.
 */
package com.talrivel.android.fbreader.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *插件查找工具类
 *
 */
public class PlugInUtil {

	   private static String SHAREUSERID="com.talrivel.duzhecloud";

	   public static List<PluginBean> findPlugins(Context context) {
		  List< PluginBean>  plugins = new ArrayList< PluginBean>();  
	        PackageManager pm = context.getPackageManager();  
	        // GET_UNINSTALLED_PACKAGES also lists packages that were removed while their data was
	        // kept, so such packages can appear in the result.
	        List<PackageInfo> pkgs = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);  
	  
	        for (PackageInfo pkg : pkgs) {  
	            String packageName = pkg.packageName;  
	            String sharedUserId = pkg.sharedUserId;  
	            // Calling equals on the constant means a package with a null sharedUserId simply
	            // fails the test, with no separate null check.
	            if (SHAREUSERID.equals(sharedUserId) && !SHAREUSERID.equals(packageName)) {  
	                String processName = pkg.applicationInfo.processName;
	                String  label = pm.getApplicationLabel(pkg.applicationInfo).toString(); 
	                PluginBean plug=new PluginBean();
	                plug.setLabel(label);
	                plug.setPakageName(packageName);
	                plugins.add(plug);
	            }  
	        }  
	        
	        return plugins;  
	 
	   }
	}
