/*
 * Stand-in for the Testin crash-report SDK's NetworkUtil (com.testin.agent.util): whether the device is
 * online, and the report server's address. There is no report server: getUrl gives an address on this
 * machine ("testin.server" system property, else http://127.0.0.1:1), where nothing listens unless a
 * test puts a server there, so reports end up kept on the device.
 */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getUrl(String path) {
        return System.getProperty("testin.server", "http://127.0.0.1:1") + path;
    }
}
