/*
 * Resolves registered host names to the fastest IP found through an HTTP DNS service, with a
 * separate answer for each network. Results are cached in resultMap and in SharedPreferences under
 * a DnsKey built from the current network status and the host. The constructor loads cached IPs,
 * registers a connectivity receiver and becomes its static handler. startHttpDns launches a
 * DnsThread whose callback stores each host's winner. On a network change the running thread is
 * told to stop, and a new one starts only if some host's interval has elapsed; lookup falls back
 * from memory to preferences to the bare host name.
 */
package com.yy.httpdns;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.yy.httpdns.bean.DnsKey;
import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.httpdns.DnsThread;
import com.yy.httpdns.httpdns.NetworkBroadcastReceiver;
import com.yy.httpdns.util.NetworkUtil;
import com.yy.httpdns.util.SharedPreferencesUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DnsClient implements NetworkBroadcastReceiver.NetEventHandle {

    public static final String TAG = "DnsClient";
    private Map<String, DomainName> domainMap;
    private String dnsService;
    private Context context;
    private DnsThread dnsThread;
    private Map<DnsKey, String> resultMap = new ConcurrentHashMap<>();

    public DnsClient(Config config) {
        this.dnsService = config.getDnsService();
        this.context = config.getContext();
        this.domainMap = config.getDomainMap();
        // Must run after context and domainMap are assigned, because getDnsKey reads the context.
        initDataFromSharePref();
        this.registerReceiver(this.context);
        // The handler is a static field, so only the most recently constructed client gets network
        // events.
        NetworkBroadcastReceiver.setNetEventHandle(this);
    }

    /**
     * 初始化httpDns本地解析数据，从sharedPreferences中按dnsKey读取ip
     */
    private void initDataFromSharePref() {
        Set<String> domains = domainMap.keySet();
        for (String domain : domains) {
            DnsKey dnsKey = getDnsKey(domain);
            // For any network status other than 1 or 2 there is no key, and that host is not
            // preloaded.
            if (dnsKey == null) {
                continue;
            }
            String ip = SharedPreferencesUtil.get(context, dnsKey.getSharePreKey());
            if (ip != null) {
                resultMap.put(dnsKey, ip);
                Log.i(TAG, " init data from sharePre " + domain + "  " + ip);
            }
        }
    }

    /**
     * 启动解析线程
     */
    public void startHttpDns() {
        // Each call builds a new thread; an earlier one is stopped only through netHandler.
        this.dnsThread = new DnsThread(dnsService, domainMap);
        dnsThread.setThreadCallback(new DnsThread.ThreadCallback() {
            @Override
            public void finish(DomainName domainName) {
                // DnsThread sorts the list ascending by probe time before calling finish, so index
                // 0 is the fastest IP; if it holds Long.MAX_VALUE, every probe failed.
                if (domainName.getIpList() != null && domainName.getIpList().size() > 0
                        && domainName.getIpList().get(0).getTime() != Long.MAX_VALUE) {
                    handlerResult(domainName.getHostName(), domainName.getIpList().get(0).getIP());
                }
            }
        });
        dnsThread.start();
    }


    /**
     * 网络切换后会执行此方法
     */
    @Override
    public void netHandler() {
        // Stopping first clears the old thread's callback. Otherwise a pass started on the
        // previous network could store its result under a key built from the new network.
        stopDnsThread();
        if (checkHostInInterval()) {
            Log.i(TAG, "checkHostInInterval true");
            startHttpDns();
        }
    }

    /**
     * 根据解析超时时间过滤掉没有必要重复解析的域名。
     */
    private boolean checkHostInInterval() {
        Set<String> domains = domainMap.keySet();
        for (String key : domains) {
            DomainName domainName = domainMap.get(key);
            // One host past its interval is enough to start a pass; DnsThread re-checks every host
            // and skips those not yet due.
            if (domainName != null && domainName.checkInterval()) {
                return true;
            }
        }
        Log.i(TAG, "checkHostInInterval false");
        return false;
    }


    /**
     * 处理最快域名，根据networkkey和hostname为键值存储对
     */
    private void handlerResult(String hostName, String fastestIP) {
        DnsKey dnsKey = getDnsKey(hostName);
        if (dnsKey == null) {
            return;
        }
        if (resultMap.get(dnsKey) != null) {
            resultMap.remove(dnsKey);
        }
        resultMap.put(dnsKey, fastestIP);
        // Persisting lets initDataFromSharePref and lookup recover the value after a restart or
        // when resultMap has no entry.
        SharedPreferencesUtil.put(context, dnsKey.getSharePreKey(), fastestIP);
        Log.i(TAG, " storage success data " + hostName + " " + fastestIP + " resultMap size: " + resultMap.size());
    }

    public String lookup(String hostName) {
        String fastIP = null;
        DnsKey dnsKey = getDnsKey(hostName);
        if (dnsKey != null) {
            fastIP = resultMap.get(dnsKey);
            if (fastIP == null) {
                fastIP = SharedPreferencesUtil.get(context, dnsKey.getSharePreKey());
            }
        }
        // A non-null host name always yields a non-null result. For example, if nothing has been
        // resolved or stored on this network, lookup of a host returns that host name unchanged.
        if (fastIP == null) {
            fastIP = hostName;
        }
        Log.i(TAG, "lookup fastIP: " + fastIP);
        return fastIP;
    }

    /**
     * 网络信息标识。
     *
     * @return DnsKey
     */
    private DnsKey getDnsKey(String hostName) {
        // Status 1 keys by Wi-Fi SSID and status 2 by mobile network type, so two different SSIDs
        // get separate cache entries for the same host. Any other status returns null.
        int netType = NetworkUtil.getNetworkStatus(context);
        DnsKey dnsKey = null;
        if (netType == 1) {
            String wifiSSID = NetworkUtil.getWifiSSID(context);
            dnsKey = new DnsKey(netType, hostName, wifiSSID);
        } else if (netType == 2) {
            int mobileType = NetworkUtil.getMobileNetType(context);
            dnsKey = new DnsKey(netType, hostName, mobileType);
        }
        return dnsKey;
    }

    private void registerReceiver(Context context) {
        NetworkBroadcastReceiver dnsBroadcastReceiver = new NetworkBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(dnsBroadcastReceiver, filter);
    }

    private void stopDnsThread() {
        if (dnsThread != null) {
            // The flag is polled between hosts and probes, so the thread ends at its next check,
            // not at once.
            dnsThread.setFlag(true);
            dnsThread.setThreadCallback(null);
        }
    }
}
