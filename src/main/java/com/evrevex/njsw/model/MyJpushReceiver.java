/*
 * Receives JPush broadcasts and, when a notification is opened, turns its extra JSON into a screen
 * to start. setBundle reads the text and numeric type; getPushPendingIntent maps the type to an
 * intent, or HomeActivity receives both values when the app has no recorded activities. Other
 * actions are ignored, and the registration id is only logged.
 */
package com.evrevex.njsw.model;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.evrevex.njsw.activity.BookDetailActivity;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.activity.NewsActivity;
import com.evrevex.njsw.app.ZLAndroidApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJpushReceiver extends BroadcastReceiver {
	/**
	 * Values of the ntype field in a push payload; getPushPendingIntent switches on them.
	 */
	public final static int NEWS = 0;
	public final static int BOOK = 1;
	public final static int URL = 2;
	public final static int CONTENT = 3;
	public final static int LOCAL = 4;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.e("Jpush","MyJpushReceiver 接收Registration Id :" + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			setBundle(context,bundle);
			
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			
		} else {
			
		}
	}


	private void setBundle(Context context, Bundle bundle) {
		String str = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (!TextUtils.isEmpty(str)) {
			try {
				JSONObject mJSONObject = new JSONObject(str);
				String text = mJSONObject.getString("ntext");
				// ntype arrives as a string and is parsed here; a non-numeric value raises
				// NumberFormatException, caught below like the JSON and no-activity failures, so a
				// bad payload starts nothing.
				int type = Integer.parseInt(mJSONObject.getString("ntype"));
				if (!TextUtils.isEmpty(text)) {
					// With activities already recorded, the target opens directly; otherwise
					// HomeActivity gets the raw text and type, in the same extras
					// getPushPendingIntent uses for CONTENT and LOCAL.
					if (ZLAndroidApplication.Instance().getActivityList().size() > 0) {
						Intent intent = getPushPendingIntent(context, type, text);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context,HomeActivity.class);
						intent.setAction("ACTION_FROM_JPUSH");
						intent.putExtra("FROM_JPUSH_TEXT", text);
						intent.putExtra("FROM_JPUSH_TYPE", type);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the intent for a push type: NEWS passes text as news_id, BOOK parses text as a book
	 * id, CONTENT and LOCAL go to HomeActivity, and URL opens text as a URI in whatever app
	 * handles VIEW. Example: type 1 with text 42 opens BookDetailActivity for book 42. Every
	 * result gets NEW_TASK, which starting from a receiver context requires.
	 */
	public static Intent getPushPendingIntent(Context mContext , int type, String text){
		Intent mIntent = new Intent();
		switch (type) {
		case NEWS:
			mIntent.setClass(mContext, NewsActivity.class);
			mIntent.putExtra("news_id", text);
			break;
		case BOOK:
			mIntent.setClass(mContext, BookDetailActivity.class);
			mIntent.setAction("ACTION_SHOW_BOOK_DETAIL_INFO_BY_ID");
			mIntent.putExtra("KEY_BOOK_DETAINL_INFO_BY_ID", Integer.parseInt(text));
			break;
		case CONTENT:
		case LOCAL:
			mIntent.setClass(mContext, HomeActivity.class);
			mIntent.setAction("ACTION_FROM_JPUSH");
			mIntent.putExtra("FROM_JPUSH_TEXT", text);
			mIntent.putExtra("FROM_JPUSH_TYPE", type);
			break;
		case URL:
			mIntent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(text);
            mIntent.setData(content_url);
			break;
		default:
			break;
		}
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return mIntent;
	}
}
