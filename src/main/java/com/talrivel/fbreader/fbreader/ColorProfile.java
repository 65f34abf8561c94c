/*
 * Keeps one shared ColorProfile per name, created on first request. Its fields are options stored
 * under the group "Colors:<name>", each with a default chosen by profile. get accepts any name,
 * not only the three in names(). A name other than night or custom gets the day defaults.
 */
package com.talrivel.fbreader.fbreader;

import com.talrivel.zlibrary.core.options.ZLBooleanOption;
import com.talrivel.zlibrary.core.options.ZLColorOption;
import com.talrivel.zlibrary.core.util.ZLColor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A named set of reading colours, each kept as an option: the day and night profiles and one
 * the reader edits (custom).
 */
public class ColorProfile {
	public static final String DAY = "defaultLight";
	public static final String NIGHT = "defaultDark";
	public static final String CUSTOM = "custom";

	private static final List<String> ourNames = Collections.unmodifiableList(Arrays.asList(DAY, NIGHT, CUSTOM));
	private static final HashMap<String, ColorProfile> ourProfiles = new HashMap<String, ColorProfile>();

	public static List<String> names() {
		return ourNames;
	}

	public static ColorProfile get(String name) {
		// The lock makes two threads asking for the same name get one instance and keeps the map
		// from being changed concurrently.
		synchronized (ourProfiles) {
			ColorProfile profile = ourProfiles.get(name);
			if (profile == null) {
				profile = new ColorProfile(name);
				ourProfiles.put(name, profile);
			}
			return profile;
		}
	}

	public final ZLColorOption BackgroundOption;
	public final ZLColorOption RegularTextOption;
	public final ZLColorOption SelectionBackgroundOption;
	public final ZLColorOption HighlightingOption;
	public final ZLBooleanOption WallpaperStretchOption;

	private ColorProfile(String name) {
		final boolean night = NIGHT.equals(name);
		final String group = "Colors:" + name;
		// Background default: black for night, (199,237,204) for custom, and (250,245,232) for day
		// or any other name. The other colours have only a night and a non-night default.
		BackgroundOption = new ZLColorOption(group, "Background",
			night ? new ZLColor(0, 0, 0) : CUSTOM.equals(name) ? new ZLColor(199, 237, 204) : new ZLColor(250, 245, 232));
		RegularTextOption = new ZLColorOption(group, "Text",
			night ? new ZLColor(170, 170, 170) : new ZLColor(34, 34, 34));
		SelectionBackgroundOption = new ZLColorOption(group, "SelectionBackground",
			night ? new ZLColor(60, 90, 140) : new ZLColor(130, 180, 240));
		HighlightingOption = new ZLColorOption(group, "Highlighting",
			night ? new ZLColor(120, 100, 30) : new ZLColor(255, 220, 90));
		WallpaperStretchOption = new ZLBooleanOption(group, "WallpaperStretch", false);
	}
}
