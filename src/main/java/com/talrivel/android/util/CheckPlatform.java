/*
 * Decides once per process whether the device belongs to a fixed set of supported hardware,
 * keeping the answer in a static flag that getIsOurPlatform returns. A match on the model name
 * from AndroidSerialNumbers.getModel settles it at once; otherwise /system/build.prop is read line
 * by line for a hardware-version property and a product-model property, each compared with its own
 * list. Any exception is logged and leaves the flag as last set.
 */
package com.talrivel.android.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class CheckPlatform {

	public CheckPlatform()
	{
		try{
			String model = AndroidSerialNumbers.getModel();
			Log.d("platform", "model: "+model);
			// Known device models are accepted directly; otherwise inspect the build properties.
			if( ("QRD-8625DSDS".equals( model )) || ("PHICOMM X130v".equals( model ))
					 || ("PHICOMM X130w".equals( model )) || ("X130w".equals( model ))
					 || ("X130v".equals( model )) ||  ("H920".equals( model ))
					 || ("KINGPAD EG809".equals( model ))  || ("KINGPAD EG807".equals( model ))
					 || ("PHICOMM X130wa".equals( model )) || ("PHICOMM X130va".equals( model ))
					 || ("READPHONE 2S".equals( model ))  || ("DZ800".equals( model ))  || ("MSM8926".equals( model )) )
			{
				myIsOurPlatform = true;
			}
			else 
			{
				BufferedReader in=new BufferedReader(new FileReader("/system/build.prop"));
				String line;
				while((line=in.readLine())!=null) 
				{
					// Each line splits at its first '='; lines without one, or starting with it,
					// are skipped.
					int i = line.indexOf('=');
					if (i <= 0) {
						continue;
					}
					String name = line.substring(0, i);
					if ("ro.freecomm.hardware.version".equals(name)) {
						String value = line.substring(i + 1);
						Log.d("platform", "hardware: "+value);
						// A match stops the scan, but a non-match sets the flag back to false and
						// reading continues, so when nothing matches the flag ends false.
						myIsOurPlatform = ("i800DZ_MB_V1.1".equals(value) || "i800v_MB_V1.1".equals(value)
								|| "i803DZ_MB_V1.0".equals(value) || "i803w_MB_V1.0".equals(value)
								|| "X130wa_MB_V1.0".equals(value) || "X130va_MB_V1.0".equals(value));
						Log.d("platform", String.valueOf(myIsOurPlatform));
						if (myIsOurPlatform) {
							break;
						}
					}
					if ("ro.product.model".equals(name)) {
						String value = line.substring(i + 1);
						Log.d("platform", "model2: "+value);
						myIsOurPlatform = ("KINGPAD EG809".equals(value) || "KINGPAD EG807".equals(value)
								|| "H920".equals(value));
						Log.d("platform", String.valueOf(myIsOurPlatform));
						if (myIsOurPlatform) {
							break;
						}
					}
				}
				in.close();
			}
			
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Static, so it is set by the constructor and read through any instance.
	 */
	private static boolean myIsOurPlatform = false;
	private static CheckPlatform myInstance = null;
	/**
	 * Lazy singleton: the platform check runs only on the first call.
	 */
	public static CheckPlatform Instance()
	{
		if (myInstance == null)
		{
			myInstance = new CheckPlatform();
		}
		return myInstance;
	}
	public boolean getIsOurPlatform()
	{
		return myIsOurPlatform;
	}
	
}
