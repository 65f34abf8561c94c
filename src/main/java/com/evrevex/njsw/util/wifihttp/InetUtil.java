/*
 * Detects whether the device is on a local network (active Wi‑Fi, ethernet from SDK 13 up, or a
 * hotspot it hosts) and finds its own address there. isConnectedToLocalNetwork gates both
 * getLocalInetAddress and getSSID. On Wi‑Fi the address comes from WifiManager as a packed int,
 * which intToInet and byteOfInt unpack; otherwise it comes from a scan of network interfaces. The
 * static CONNECTIVITY_TYPES mask is filled once at class load and is then only read.
 */
package com.evrevex.njsw.util.wifihttp;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class InetUtil {

    private static final String TAG = "InetUtil";

    /**
     * Holds one bit (1 << type) per ConnectivityManager type that isConnectedToLocalNetwork matches.
     * The static block may OR in the TYPE_ETHERNET bit before any method reads it.
     */
    private static int CONNECTIVITY_TYPES = 1 << ConnectivityManager.TYPE_WIFI;

    // on SDK 13 and above, ethernet connections count as local too
    static {
        versionWarning();
    }

    /**
     * Returns null when no local network is found or Wi‑Fi reports no address; nothing is cached,
     * so each call queries the system services again.
     */
    public static InetAddress getLocalInetAddress(Context context) {

        InetAddress ip = null;
        if (! InetUtil.isConnectedToLocalNetwork(context)) {
            Log.e(TAG, "getLocalInetAddress called and no connection");
            return null;
        }
        if (InetUtil.isConnectedUsingWifi(context)) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = manager.getConnectionInfo().getIpAddress();

            // WifiManager reports 0 while no IPv4 address is assigned.
            if (ipAddress == 0) {
                return null;
            }

            return intToInet(ipAddress);
        }

        // not on wifi: take the first address that is neither loopback nor link-local
        try {
            // Interfaces and addresses are taken in enumeration order, so the result may be IPv4
            // or IPv6 and from any interface; any exception ends the scan and leads to null.
            for (Enumeration<NetworkInterface> nwInterfaces = NetworkInterface.getNetworkInterfaces(); nwInterfaces.hasMoreElements(); ) {
                NetworkInterface nwInterface = nwInterfaces.nextElement();
                for (Enumeration<InetAddress> inetAddresses = nwInterface.getInetAddresses(); inetAddresses.hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();

                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // no local address found
        return null;
    }

    /**
     * Returns null when not on a local network; otherwise it returns the SSID from WifiInfo, read
     * even when the local link is ethernet or a hotspot.
     */
    public static String getSSID(Context context) {
        String ssid = null;

        if (!InetUtil.isConnectedToLocalNetwork(context)) {
            return ssid;
        }

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }

        return ssid;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static void versionWarning() {
        // Runs once from the static block; TYPE_ETHERNET is 9, so this adds bit 512 next to the
        // Wi‑Fi bit 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            //noinspection deprecation
            CONNECTIVITY_TYPES |= 1 << ConnectivityManager.TYPE_ETHERNET;
        }
    }

    public static boolean isConnectedToLocalNetwork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        // Each connection type is tested as one bit: an active Wi‑Fi network (type 1) gives 1 << 1
        // = 2, which is in the mask.
        boolean netInHomeNetwork = (netInfo != null && netInfo.isConnected() && ((1 << netInfo.getType()) & CONNECTIVITY_TYPES) != 0);
        if (!netInHomeNetwork) {
            // check for local hotspot
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                // isWifiApEnabled is reached by reflection; if it is absent, inaccessible or
                // returns null, the exception is printed and the result stays false.
                Method isWifiApEnabledMethod = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                netInHomeNetwork = (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return netInHomeNetwork;
    }

    /**
     * True only for an active, connected network of type Wi‑Fi; unlike isConnectedToLocalNetwork,
     * it ignores ethernet and hotspots.
     */
    public static boolean isConnectedUsingWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        boolean isWifi = netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;

        return isWifi;
    }

    /**
     * converts an IP address stored in an int (lowest byte first) to an InetAddress
     */
    public static InetAddress intToInet(int intAddr) {
        // Byte i takes bits 8i..8i+7 of the int, so 0x0101A8C0 becomes 192.168.1.1.
        byte[] byteAddr = new byte[4];
        for (int i = 0; i < byteAddr.length; i++) {
            byteAddr[i] = byteOfInt(intAddr, i);
        }

        InetAddress inetAddr = null;
        try {
            inetAddr = InetAddress.getByAddress(byteAddr);
        } catch (UnknownHostException e) {
            // can't happen, as a valid byte array is passed in
        }
        return inetAddr;

    }

    /**
     * The narrowing cast keeps only the low 8 bits after the shift, so sign bits never matter;
     * which = 3 gives bits 24..31.
     */
    public static byte byteOfInt(int value, int which) {
        int shift = which * 8;
        return (byte) (value >> shift);
    }

}
