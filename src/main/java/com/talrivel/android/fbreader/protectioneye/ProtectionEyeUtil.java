/*
 * Lazily created singleton that converts settings values for the screen above: a color temperature
 * to an RGB int, a filter percentage to a 0–255 scale value, and a weakening percentage to a
 * brightness fraction.
 */
package com.talrivel.android.fbreader.protectioneye;

import com.evrevex.njsw.activity.SplashActivity;

public class ProtectionEyeUtil {
	private static ProtectionEyeUtil myPEU=null;
	private ColorTemperature myCT;
	public static ProtectionEyeUtil Instance() {
		if(myPEU==null){
			myPEU=new ProtectionEyeUtil();
		}
		return myPEU;
	}
	public int getColor(int CT){
		if(myCT==null){
			myCT=new ColorTemperature();
		}
		return myCT.getRGB(CT);
	}
	public int getProportion(int proportion){
		// Only 30% of the full 255 range is used: 100 gives 77, and 26 gives 20.
		return (int)(255*(proportion*30/100f)/100f+0.5f);
	}
	public float backlitWeakenToBrightness(int backlitWeaken){
		float current = SplashActivity.BRIGHTNESS/255f;
		// Interpolates from the current brightness down to 0.004: 0 keeps the current value and 80
		// gives 0.004.
		return current - ( current - 0.004f)*backlitWeaken/80f;
	}

}
