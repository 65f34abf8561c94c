/*
 * Boolean preference bound to the given color profile's WallpaperStretchOption, with its title
 * taken from the resource under resourceKey.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;

import com.talrivel.fbreader.fbreader.ColorProfile;
import com.talrivel.zlibrary.core.resources.ZLResource;

public class WallpaperStretchPreference extends ZLBooleanPreference {
    public WallpaperStretchPreference(
            Context context, ColorProfile profile,
            ZLResource rootResource, String resourceKey
    ) {
        super(context, profile.WallpaperStretchOption, rootResource, resourceKey);
    }
}
