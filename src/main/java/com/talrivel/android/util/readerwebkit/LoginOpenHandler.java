/*
 * Maps an "oauth" request's JSON "media_type" to a login screen: after lower-casing, "sinaweibo",
 * "qq" and "weixin" select WBLoginActivity, QQLoginActivity or WXEntryActivity, so "QQ" also
 * matches. An instance registers with ReaderJSClass when the class is initialized.
 */
package com.talrivel.android.util.readerwebkit;

import android.content.Context;
import android.content.Intent;

import com.evrevex.njsw.wxapi.WXEntryActivity;
import com.talrivel.android.fbreader.login.QQLoginActivity;
import com.talrivel.android.fbreader.login.WBLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOpenHandler implements ReaderJSClass.OpenViewHandler {

	static {
		ReaderJSClass.registerOpenViewHandler(new LoginOpenHandler());
	}

	@Override
	public String getViewName() {
		return "oauth";
	}

	@Override
	public Intent getIntentByParam(Context context, String paramJson) {
		Intent toLoginActivity = new Intent();
		try {
			// Invalid JSON or a missing "media_type" key throws JSONException, and the method
			// returns null.
			JSONObject param = new JSONObject(paramJson);
			String media_type = param.getString("media_type");
			System.out.println("media_type:"+media_type);
			if(media_type!=null&&media_type.length()>0){
				System.out.println("media_type:"+media_type);
				media_type = media_type.toLowerCase();
				System.out.println("media_type:"+media_type);
				if(media_type.equals("sinaweibo")){
					toLoginActivity.setClass(context, WBLoginActivity.class);
					return toLoginActivity;
				} else if(media_type.equals("qq")){
					toLoginActivity.setClass(context, QQLoginActivity.class);
					return toLoginActivity;
				} else if(media_type.equals("weixin")){
					toLoginActivity.setClass(context, WXEntryActivity.class);
					return toLoginActivity;


				}else{
					System.out.println("参数错误");
				}

			}else{
				System.out.println("参数错误");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// Reached only for an empty or unrecognised type: the Intent comes back with no target
		// class, unlike the null returned on JSON errors.
		return toLoginActivity;

	}

}
