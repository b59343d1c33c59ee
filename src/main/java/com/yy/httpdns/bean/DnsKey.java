/*
 * Keys one host on one network. The Wi-Fi constructor keeps the SSID and the mobile one keeps the
 * mobile type as a decimal string. equals, hashCode and getSharePreKey all read the same three
 * fields, so keys that are equal in memory also share one stored entry.
 */
package com.yy.httpdns.bean;

import java.util.Objects;

/**
 * One host on one network: Wi-Fi by SSID, mobile by network type. Equal keys find the same
 * result in DnsClient's map and in SharedPreferences.
 */
public class DnsKey {

    private int netType;
    private String hostName;
    private String network;

    public DnsKey(int netType, String hostName, String wifiSSID) {
        this.netType = netType;
        this.hostName = hostName;
        this.network = wifiSSID;
    }

    public DnsKey(int netType, String hostName, int mobileType) {
        // Both forms fill the same field, so SSID "13" and mobile type 13 are told apart only by
        // netType.
        this(netType, hostName, String.valueOf(mobileType));
    }

    /**
     * @return SharedPreferences下的键：网络类型_网络标识_域名
     */
    public String getSharePreKey() {
        return netType + "_" + network + "_" + hostName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DnsKey)) {
            return false;
        }
        DnsKey other = (DnsKey) o;
        return netType == other.netType && Objects.equals(hostName, other.hostName)
                && Objects.equals(network, other.network);
    }

    @Override
    public int hashCode() {
        return Objects.hash(netType, hostName, network);
    }
}
