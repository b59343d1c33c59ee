/*
 * Runs one resolution pass over the shared host map on a background thread. For each host whose
 * interval has elapsed, it fetches the candidate IP list from the DNS service and times a probe
 * GET against every IP. It then sorts the list fastest first and hands the DomainName to the
 * callback. A volatile flag set from another thread ends the pass at its next check, and a cleared
 * callback stops delivery; the thread ends after a single pass.
 */
package com.yy.httpdns.httpdns;

import android.util.Log;

import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.util.HttpUtil;
import com.yy.httpdns.util.JsonUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

public class DnsThread extends Thread {


    public static final String TAG = "DnsThread";
    private Map<String, DomainName> domainMap;
    private volatile ThreadCallback threadCallback;
    private String dnsService;
    /**
     * Checked between hosts and between IP probes; a request already in flight is not interrupted.
     */
    private volatile boolean flag = false;

    public DnsThread(String dnsService, Map<String, DomainName> domainMap) {
        this.dnsService = dnsService;
        this.domainMap = domainMap;
    }

    public void setThreadCallback(ThreadCallback threadCallback) {
        this.threadCallback = threadCallback;
    }

    @Override
    public void run() {
        super.run();
        // The concurrent map's key set tolerates hosts added during the pass, though such a host
        // may or may not be visited.
        Set<String> domains = domainMap.keySet();
        for (String domain : domains) {
            if (flag) {
                break;
            }
            DomainName domainName = domainMap.get(domain);
            if (domainName != null && domainName.checkInterval()) {
                runDnsHttp(domainName);
            }
        }
    }

    private boolean getHttpDnsIP(DomainName domainName) {
        // The service base and host name are joined with a single slash.
        String url = dnsService + "/" + domainName.getHostName();
        try {
            Response result = HttpUtil.syncGet(url);
            if (result.isSuccessful() && result.code() == 200) {
                // The body is handed to JsonUtil together with the DomainName to fill in;
                // runDnsHttp reads its IP list afterwards.
                JsonUtil.handlerIPList(result.body().string(), domainName);
                Log.i(TAG, domainName.getHostName() + " getHttpDnsIPs size:" + domainName);
                return true;
            } else {
                Log.e(TAG, domainName.getHostName() + " getHttpDnsIPs error:" + result.code());
                // On success, reading the body as a string consumes and closes it, so only this
                // branch closes explicitly.
                result.close();
            }
        } catch (Exception e) {
            Log.e(TAG, domainName.getHostName() + " getHttpDnsIPs failed " + e.getMessage());
        }
        return false;
    }

    private void runDnsHttp(DomainName domainName) {

        if (!getHttpDnsIP(domainName)) {
            return;
        }
        //测速：记录每个IP的请求耗时，失败记为Long.MAX_VALUE
        if (domainName.getIpList() != null) {
            for (int i = 0; i < domainName.getIpList().size(); i++) {
                if (flag) {
                    return;
                }
                // The start time is stored in the same field that later holds the duration.
                domainName.getIpList().get(i).setTime(System.currentTimeMillis());
                try {
                    // The parts are concatenated with no separator, so protocol must end with a
                    // slash and api must begin with one.
                    String url = domainName.getProtocol() + domainName.getIpList().get(i).getIP() + domainName.getApi();
                    Response response = HttpUtil.syncGet(url);
                    if (response.isSuccessful() && response.code() == 200) {
                        // Example: a stored start of 1000 and a finish at 1120 leave a time of 120
                        // ms.
                        domainName.getIpList().get(i).setTime(System.currentTimeMillis() - domainName.getIpList().get(i).getTime());
                    } else {
                        domainName.getIpList().get(i).setTime(Long.MAX_VALUE);
                        Log.e(TAG, "host: " + domainName.getHostName() + "  " + domainName.getIpList().get(i).getIP() + " request error code:" + response.code());
                    }
                    response.close();
                } catch (IOException e) {
                    domainName.getIpList().get(i).setTime(Long.MAX_VALUE);
                    Log.e(TAG, "host: " + domainName.getHostName() + "  " + domainName.getIpList().get(i).getIP() + " request failed " + e.getMessage());
                }
            }
            // A stop requested during the probes skips sorting and delivery.
            if (flag) {
                return;
            }
            // Sorts in place with IP.compareTo; DnsClient reads index 0 as the fastest IP.
            Collections.sort(domainName.getIpList());
            for (int i = 0; i < domainName.getIpList().size(); i++) {
                Log.i(TAG, "IP: " + domainName.getIpList().get(i).getIP() + "  time:" + domainName.getIpList().get(i).getTime());
            }
            // Read once, as stopDnsThread may clear it from another thread.
            ThreadCallback callback = threadCallback;
            if (callback != null) {
                // lastDnsTime advances only when a callback receives the result, so a pass whose
                // callback was cleared leaves the host due again.
                domainName.setLastDnsTime(System.currentTimeMillis());
                callback.finish(domainName);
            }
        }
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public interface ThreadCallback {
        void finish(DomainName domainName);
    }
}
