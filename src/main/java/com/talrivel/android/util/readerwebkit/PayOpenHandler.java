/*
 * Builds the Intent for PayActivity from a "pay" request, copying five JSON string fields into
 * extras under the same keys. The handler registers with ReaderJSClass when the class is
 * initialized.
 */
package com.talrivel.android.util.readerwebkit;

import android.content.Context;
import android.content.Intent;

import com.talrivel.android.util.pay.PayActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOpenHandler implements ReaderJSClass.OpenViewHandler {
	static {
		ReaderJSClass.registerOpenViewHandler(new PayOpenHandler());
	}

	@Override
	public String getViewName() {
		return "pay";
	}

	@Override
	public Intent getIntentByParam(Context context, String paramJson) {
		Intent toLoginActivity = null;
		try {
			toLoginActivity = new Intent(context, PayActivity.class);
			JSONObject param = new JSONObject(paramJson);
			System.out.println("paramJson:"+paramJson);
			// All five keys are required: the first missing one makes getString throw, and the
			// catch returns null, so no partly filled Intent is returned.
			String total_fee = param.getString("total_fee");
			String subject = param.getString("subject");
			String body = param.getString("body");
			String out_trade_no = param.getString("out_trade_no");
			String extra_data = param.getString("extra_data");
			toLoginActivity.putExtra("total_fee", total_fee);
			toLoginActivity.putExtra("subject", subject);
			toLoginActivity.putExtra("body", body);
			toLoginActivity.putExtra("out_trade_no", out_trade_no);
			toLoginActivity.putExtra("extra_data", extra_data);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return toLoginActivity;

	}

}
