/*
 * Collects the settings a DnsClient is built from: the application context, the DNS service base
 * URL and a map from host name to DomainName. Setters return this so calls can be chained.
 * DnsClient reads all three once in its constructor and passes the same map object on to
 * DnsThread, so hosts added later are still seen by later resolution passes.
 */
package com.yy.httpdns;

import android.content.Context;
import android.util.Log;

import com.yy.httpdns.bean.DomainName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Config {

    public static final String TAG = "Config";
    private Context context;
    private String dnsService;
    /**
     * DnsThread iterates this map on its own thread while addHost may still write to it.
     */
    private Map<String, DomainName> domainMap = new ConcurrentHashMap<>();


    /**
     * @param context application 下context
     */
    public Config(Context context) {
        this.context = context;
    }

    /**
     * @param dnsService dns地址，以http开头，不带斜杠。
     * @return Config
     */
    public Config setDnsService(String dnsService) {
        this.dnsService = dnsService;
        return this;
    }

    /**
     * @param hostName 域名,最好是一级或者二级域名。
     * @param protocol 协议，以http或者https开头,以斜杠结尾;如：http://或者https://
     * @param api      参与测速的api,以斜杠开头。
     * @param port     端口
     * @return Config
     */
    public Config addHost(String hostName, String protocol, String api, int port) {
        // Duplicate host names are ignored, so the first registration's protocol, api and port
        // win.
        if (domainMap.get(hostName) == null) {
            domainMap.put(hostName, new DomainName(hostName, protocol, api, port));
            Log.i(TAG, "add domainNames " + hostName);
        }
        return this;
    }

    public String getDnsService() {
        return dnsService;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, DomainName> getDomainMap() {
        return domainMap;
    }
}
