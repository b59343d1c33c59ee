/*
 * Holds one host's probe settings (protocol prefix, probe API path, port) together with the state
 * a DnsThread pass fills in: the candidate IP list and the time of the last delivered pass.
 * checkInterval decides whether the host is due for another pass by comparing the current time
 * with lastDnsTime plus interval.
 */
package com.yy.httpdns.bean;

import java.util.List;

public class DomainName {

    /**
     * There is no constructor argument for this; it stays 0 unless setInterval is called, which
     * makes the host due again as soon as any time has passed.
     */
    private long interval;
    private List<IP> ipList;
    private String hostName;
    private String protocol;
    /**
     * A value of 0 means no pass has been delivered yet, so checkInterval is true on the first
     * pass.
     */
    private long lastDnsTime = 0;
    private String api;
    private int port;

    public DomainName(String hostName, String protocol, String api, int port) {
        this.hostName = hostName;
        this.protocol = protocol;
        this.api = api;
        this.port = port;
    }


    public Long getInterval() {
        return this.interval;
    }

    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public List<IP> getIpList() {
        return ipList;
    }

    public void setIpList(List<IP> ipList) {
        this.ipList = ipList;
    }

    public Long getLastDnsTime() {
        return lastDnsTime;
    }

    public void setLastDnsTime(Long lastDnsTime) {
        this.lastDnsTime = lastDnsTime;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Example: with lastDnsTime 1000 and interval 500, the host is due only once now exceeds 1500.
     * The test is strict, so exactly 1500 is not yet due.
     */
    public boolean checkInterval() {
        long nowTime = System.currentTimeMillis();
        if (nowTime > getInterval() + getLastDnsTime()) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "DomainName{" +
                "interval=" + interval +
                ", ipList=" + ipList +
                ", hostName='" + hostName + '\'' +
                ", lastDnsTime=" + lastDnsTime +
                ", api='" + api + '\'' +
                '}';
    }
}
