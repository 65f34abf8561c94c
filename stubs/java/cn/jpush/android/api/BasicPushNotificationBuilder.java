/*
 * Stand-in for the JPush client SDK's BasicPushNotificationBuilder (cn.jpush.android.api): the style of
 * a push notification (icon, flags, defaults), kept by JPushInterface.setPushNotificationBuilder.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;
    protected final Context context;

    public BasicPushNotificationBuilder(Context context) {
        this.context = context;
    }
}
