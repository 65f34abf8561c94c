/*
 * Acts as the Activity that receives WeChat SDK callbacks: incoming requests are ignored, while
 * responses and new intents are only reported to standard output.
 */
package com.evrevex.njsw.util.share;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Requests sent from WeChat to the app are accepted here and dropped without any action.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println("onResp:" + resp.getType());
		// Each listed ErrCode prints its own name; any other code matches no case, so only the
		// type line above is printed.
		switch (resp.errCode) {

		case ErrCode.ERR_OK:
			System.out.println("ErrCode.ERR_OK");
			break;
		case ErrCode.ERR_COMM:
			System.out.println("ErrCode.ERR_COMM");
			break;
		case ErrCode.ERR_USER_CANCEL:
			System.out.println("ErrCode.ERR_USER_CANCEL");
			break;
		case ErrCode.ERR_SENT_FAILED:
			System.out.println("ErrCode.ERR_SENT_FAILED");
			break;
		case ErrCode.ERR_AUTH_DENIED:
			System.out.println("ErrCode.ERR_AUTH_DENIED");
			break;
		case ErrCode.ERR_UNSUPPORT:
			System.out.println("ErrCode.ERR_UNSUPPORT");
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("onNewIntent");
	}
}
