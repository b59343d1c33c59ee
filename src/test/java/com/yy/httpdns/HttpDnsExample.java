/*
 * Runs the library against a live HTTP-DNS service named by system properties. It registers each
 * listed host, starts one resolve pass, waits up to 15 seconds for the DnsThreads to end, then
 * prints what lookup returns.
 */
package com.yy.httpdns;

import android.content.Context;

import com.yy.httpdns.httpdns.DnsThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, with Robolectric as the Android host. Not in the default test run:
 * mvn -B -q test -Dtest=HttpDnsExample -DdnsService=http://127.0.0.1:8053 -Dhosts=localhost
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsExample {

    @Test
    public void resolveAndLookup() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Hosts are given comma separated; a host that no IP answered for prints as itself.
        String[] hosts = System.getProperty("hosts", "localhost").split(",");
        Config config = new Config(context).setDnsService(System.getProperty("dnsService"));
        for (String host : hosts) {
            // The probe is GET http://<ip>/<host>, which the stub answers on port 80.
            config.addHost(host, "http://", "/" + host, 80);
        }
        DnsClient dnsClient = new DnsClient(config);
        dnsClient.startHttpDns();
        long deadline = System.currentTimeMillis() + 15000;
        // All threads share the 15-second deadline, and the floor of 1 keeps join from getting 0,
        // which would wait without end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DnsThread) {
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        for (String host : hosts) {
            System.out.println(host + " -> " + dnsClient.lookup(host));
        }
    }
}
