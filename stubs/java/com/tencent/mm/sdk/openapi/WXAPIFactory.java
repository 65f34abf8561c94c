/*
 * Stand-in for WeChat's old SDK (com.tencent.mm.sdk.openapi.WXAPIFactory). WeChat is a sign-in and share
 * service that is not rebuilt: the handle made here talks to an installed WeChat app (package
 * com.tencent.mm) through Intents. sendReq starts WeChat with the request in the extras; WeChat's
 * answer (whatever the user did there) comes back as an Intent to the app's
 * <package>.wxapi.WXEntryActivity, whose extras a BaseResp.toBundle wrote; handleIntent reads it and
 * calls onResp. With no WeChat installed, sendReq fails.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** Action of the Intent that hands a request to WeChat. */
    public static final String ACTION_HANDLE_REQUEST = "com.tencent.mm.sdk.openapi.HANDLE_REQUEST";
    public static final String EXTRA_APP_ID = "_wxapi_appid";
    public static final String EXTRA_APP_PACKAGE = "_wxapi_app_package";
    /** Lowest WeChat version code that serves these requests. */
    public static final int SUPPORTED_API = 0x21020001;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext(), appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;
        private boolean registered;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (appId != null) {
                this.appId = appId;
            }
            registered = this.appId != null;
            return registered;
        }

        private PackageInfo wechat() {
            try {
                return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        public boolean isWXAppInstalled() {
            return wechat() != null;
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getWXAppSupportAPI() {
            PackageInfo info = wechat();
            return info == null ? 0 : info.versionCode;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return getWXAppSupportAPI() >= SUPPORTED_API;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!registered || req == null || !isWXAppInstalled()) {
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            Intent intent = new Intent(ACTION_HANDLE_REQUEST);
            intent.setPackage(WECHAT_PACKAGE);
            intent.putExtras(extras);
            intent.putExtra(EXTRA_APP_ID, appId);
            intent.putExtra(EXTRA_APP_PACKAGE, context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            BaseResp resp;
            switch (BaseResp.typeOf(extras)) {
                case SendAuth.TYPE:
                    resp = new SendAuth.Resp();
                    break;
                case SendMessageToWX.TYPE:
                    resp = new SendMessageToWX.Resp();
                    break;
                default:
                    return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
