/*
 * Stand-in for the Sina Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share), which no registry
 * serves: makes the share handle, which looks for the installed Weibo app (package com.sina.weibo).
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.pm.PackageManager;

public class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        final Context app = context.getApplicationContext();
        return new IWeiboShareAPI() {
            private boolean registered;

            @Override
            public boolean isWeiboAppInstalled() {
                try {
                    app.getPackageManager().getPackageInfo("com.sina.weibo", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean registerApp() {
                registered = appKey != null && isWeiboAppInstalled();
                return registered;
            }
        };
    }
}
