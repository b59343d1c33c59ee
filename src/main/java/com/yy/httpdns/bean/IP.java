/*
 * Pairs a candidate IP string with the time DnsThread measured for it, ordered by that time so
 * that sorting puts the fastest first.
 */
package com.yy.httpdns.bean;

public class IP implements Comparable<IP> {

    /**
     * While a probe runs, this holds its start timestamp; afterwards it holds elapsed
     * milliseconds, or Long.MAX_VALUE on failure.
     */
    private long time;
    private String ip;

    public String getIP() {
        return ip;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public int compareTo(IP o) {
        // Comparing instead of subtracting avoids overflow when times are Long.MAX_VALUE.
        if (this.getTime() > o.getTime()) {
            return 1;
        } else if (this.getTime() < o.getTime()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "ip=" + ip + "  time=" + time;
    }
}
