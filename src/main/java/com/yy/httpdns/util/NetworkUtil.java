/*
 * Reads the current connection from Android's system services on every call and caches nothing.
 * getNetworkStatus reduces the active network to 0, 1 or 2, and getWifiSSID or getMobileNetType
 * gives the identifier that DnsKey pairs with it.
 */
package com.yy.httpdns.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * @return 0 无网络，1 wifi，2 移动网络
     */
    public static int getNetworkStatus(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        // A connected network of any other type, such as Ethernet, is reported as no network.
        return 0;
    }

    /**
     * @return 当前wifi的SSID，取不到时为空串
     */
    public static String getWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return "";
        }
        return wifiInfo.getSSID();
    }

    /**
     * @return 移动网络子类型，如 TelephonyManager.NETWORK_TYPE_LTE；无移动网络时为 -1
     */
    public static int getMobileNetType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only a missing active network gives -1; a Wi-Fi or disconnected network still returns
        // its own subtype.
        if (info == null) {
            return -1;
        }
        return info.getSubtype();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
