package com.talrivel.android.fbreader.protectioneye;

import android.graphics.Color;

/**
 * Colour of a black-body light source of the given temperature in kelvin, as an opaque RGB
 * colour: low values give red-orange, higher values a paler yellow.
 */
public class ColorTemperature {
	public int getRGB(int kelvin) {
		final double t = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
		final double red, green, blue;
		if (t <= 66) {
			red = 255;
			green = 99.4708025861 * Math.log(t) - 161.1195681661;
		} else {
			red = 329.698727446 * Math.pow(t - 60, -0.1332047592);
			green = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
		}
		if (t >= 66) {
			blue = 255;
		} else if (t <= 19) {
			blue = 0;
		} else {
			blue = 138.5177312231 * Math.log(t - 10) - 305.0447927307;
		}
		return Color.rgb(clamp(red), clamp(green), clamp(blue));
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}
}
