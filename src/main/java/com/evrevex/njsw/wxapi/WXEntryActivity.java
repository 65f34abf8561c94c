/*
 * Receives WeChat's callback for the login request and turns the response into a local broadcast
 * with action ACTION_FROM_WX, then closes. The broadcast carries a success flag plus either the
 * authorization code or an error message. handleIntent dispatches to onReq or onResp both when the
 * activity is created and when a new intent reaches an existing instance.
 */
package com.evrevex.njsw.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String ACTION_FROM_LOGIN = "ACTION_FROM_LOGIN";
    private IWXAPI api;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        api = ZLAndroidApplication.Instance().iwxapi;
        api.handleIntent(getIntent(), this);
    }


    @Override
    public void onReq(BaseReq req) {
        Log.e("onReq argo:", req.hashCode() + "");
    }

    @Override
    public void onResp(BaseResp resp) {
        final Intent intent = new Intent("ACTION_FROM_WX");
        intent.setPackage(getPackageName());
        System.out.println("ErrCode.ERR_UNSUPPORT" + resp.errCode);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only the success branch casts to SendAuth.Resp, and here the message extra
                // carries the authorization code instead of text.
                final SendAuth.Resp sa = (SendAuth.Resp) resp;
                final String code = sa.code;
                fillIntent(intent, code, true);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                fillIntent(intent, "登录失败，用户取消", false);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                fillIntent(intent, "登录失败，用户拒绝授权", false);
                break;
            // Any other error code gets the generic failure message.
            default:
                fillIntent(intent, "登录失败，位置错误", false);
                break;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The activity finishes right after broadcasting, so it does not stay on screen.
        finish();
    }

    private void fillIntent(Intent intent, String msg, boolean success) {
        intent.putExtra("KEY_LOGIN_RESULT", success);
        intent.putExtra("KEY_LOGIN_MSG", msg);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
}
