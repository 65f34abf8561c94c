/*
 * Registers, when the class is initialized, a ReaderJSClass handler for the "updateAvatar" view
 * that opens AvatarSetActivity and ignores the JSON parameter.
 */
package com.talrivel.android.util.readerwebkit;

import android.content.Context;
import android.content.Intent;

import com.evrevex.njsw.activity.AvatarSetActivity;

public class AvatarOpenHandler implements ReaderJSClass.OpenViewHandler {
	static{
		ReaderJSClass.registerOpenViewHandler(new AvatarOpenHandler());
	}
	@Override
	public String getViewName() {
		return "updateAvatar";
	}

	@Override
	public Intent getIntentByParam(Context context, String paramJson) {
		return new Intent(context,AvatarSetActivity.class);
	}

}
