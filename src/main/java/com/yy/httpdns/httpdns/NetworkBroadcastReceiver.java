/*
 * Receives connectivity broadcasts and notifies the single statically registered handler only when
 * the network identity has really changed. The last seen SSID and mobile type are static, so every
 * receiver instance shares them and they persist between broadcasts.
 */
package com.yy.httpdns.httpdns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.yy.httpdns.util.NetworkUtil;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkBroadcast";
    private static int mobileType = -1;
    private static String wifiSSID = "";
    public static NetEventHandle netEventHandle;

    public static void setNetEventHandle(NetEventHandle netEventHandler) {
        netEventHandle = netEventHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that repeats the same network returns false, so duplicate events do not
        // restart resolution.
        if (isNeedDns(context)) {
            if (netEventHandle != null) {
                netEventHandle.netHandler();
            }
        }
    }

    /**
     * 判断wifi 的 ssid 和mobilenetwork 是否改变。
     */
    private boolean isNeedDns(Context context) {
        int networkStatus = NetworkUtil.getNetworkStatus(context);
        Log.i(TAG, networkStatus + "");

        // Status 0 clears both values, so reconnecting afterwards to the same SSID or mobile type
        // still counts as a change.
        if (networkStatus == 0) {
            mobileType = -1;
            wifiSSID = "";
        } else if (networkStatus == 1) {
            // Clearing the mobile type means that a later return to the same mobile type still
            // triggers resolution.
            mobileType = -1;
            String newSSID = NetworkUtil.getWifiSSID(context);
            if (!newSSID.equals(wifiSSID)) {
                wifiSSID = newSSID;
                return true;
            }
        } else if (networkStatus == 2) {
            wifiSSID = "";
            int newMobile = NetworkUtil.getMobileNetType(context);
            if (newMobile != mobileType) {
                mobileType = newMobile;
                return true;
            }
        }
        return false;
    }

    public interface NetEventHandle {
        void netHandler();
    }
}
