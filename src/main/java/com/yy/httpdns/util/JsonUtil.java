/*
 * Parses a resolver JSON reply into the given DomainName. The interval becomes milliseconds, and
 * each ipList entry becomes an IP with time 0. A parse error sets the list to null and logs the
 * raw text.
 */
package com.yy.httpdns.util;

import android.util.Log;

import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.bean.IP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static final String TAG = "JsonUtil";

    public static void handlerIPList(String json, DomainName domainName) {
        //json-> {"interval":5,"ipList":["203.0.113.12","127.0.0.1"]}
        try {
            JSONObject rest = new JSONObject(json);
            // Seconds become milliseconds, so 5 becomes 5000. This is set before ipList is read,
            // so it stays set if the array turns out to be missing.
            domainName.setInterval(rest.getLong("interval") * 1000);
            JSONArray jsonArray = rest.getJSONArray("ipList");
            List<IP> ipList = new ArrayList<IP>();
            for (int i = 0; i < jsonArray.length(); i++) {
                IP ip = new IP();
                ip.setIp(jsonArray.get(i).toString());
                ip.setTime(0L);
                ipList.add(ip);
            }
            domainName.setIpList(ipList);
        } catch (JSONException e) {
            domainName.setIpList(null);
            Log.e(TAG, domainName.getHostName() + " handlerIPList Json failed " + e.getMessage() + " json:" + json);
        }
    }

}
