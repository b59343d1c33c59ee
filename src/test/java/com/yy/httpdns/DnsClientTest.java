/*
 * Tests DnsClient end to end under Robolectric. One MockWebServer plays the HTTP-DNS service and
 * also answers /ping probes, and a second always answers 500. Shadowed ConnectivityManager and
 * WifiManager set the network that NetworkUtil reports. Resolve passes run on DnsThreads, so tests
 * call awaitPasses before they check lookup, SharedPreferences or request counts.
 */
package com.yy.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.yy.httpdns.bean.DnsKey;
import com.yy.httpdns.httpdns.DnsThread;
import com.yy.httpdns.util.NetworkUtil;
import com.yy.httpdns.util.SharedPreferencesUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DnsClientTest {

    private static final String HOST = "example.com";

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts only service queries; /ping probes are not counted.
     */
    private final AtomicInteger dnsRequests = new AtomicInteger();
    private MockWebServer dns;
    private MockWebServer failing;
    /**
     * Read on MockWebServer's dispatcher thread, hence volatile, so a test can change the answer
     * between passes.
     */
    private volatile String interval = "60";
    private volatile boolean onlyFailing;

    /**
     * Waits, bounded, for every running resolve pass to end.
     */
    private static void awaitPasses() throws InterruptedException {
        // All threads share one ten-second deadline. The floor of 1 keeps join from getting 0,
        // which would wait forever once the deadline has passed.
        long deadline = System.currentTimeMillis() + 10000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DnsThread) {
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        failing = new MockWebServer();
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        failing.start(LOOPBACK, 0);
        dns = new MockWebServer();
        dns.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Probes for HOST use api /ping, so only a probe sent to the service's own address
                // lands here.
                if ("/ping".equals(request.getPath())) {
                    return new MockResponse().setBody("pong");
                }
                dnsRequests.incrementAndGet();
                // The failing server is always listed first. With onlyFailing it is the only
                // entry, so no IP passes the probe.
                return new MockResponse().setBody("{\"interval\":" + interval + ",\"ipList\":[\""
                        + address(failing) + (onlyFailing ? "" : "\",\"" + address(dns)) + "\"]}");
            }
        });
        dns.start(LOOPBACK, 0);
        setWifi("home");
    }

    @After
    public void tearDown() throws IOException {
        dns.shutdown();
        failing.shutdown();
    }

    private static String address(MockWebServer server) {
        return "127.0.0.1:" + server.getPort();
    }

    private void setNetwork(int type, int subType) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, which NetworkUtil reports as 0.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    private void setWifi(String ssid) {
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    private DnsClient newClient() {
        Config config = new Config(context).setDnsService("http://" + address(dns));
        return new DnsClient(config.addHost(HOST, "http://", "/ping", 80));
    }

    private DnsClient resolvedClient() throws InterruptedException {
        DnsClient client = newClient();
        client.startHttpDns();
        awaitPasses();
        return client;
    }

    private void broadcast() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery on the main looper; idling the looper runs the
        // registered receivers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addHostKeepsFirstRegistration() {
        Config config = new Config(context).addHost(HOST, "http://", "/a", 80).addHost(HOST, "https://", "/b", 443);
        // A second addHost for the same name leaves the first registration in place.
        assertEquals("/a", config.getDomainMap().get(HOST).getApi());
    }

    @Test
    public void resolvesFastestAnsweringIpAndStoresIt() throws InterruptedException {
        // The first client finds no working IP. The second, with both IPs listed, must pick the
        // service's address because the other one answers 500.
        onlyFailing = true;
        assertEquals("no IP answered", HOST, resolvedClient().lookup(HOST));
        onlyFailing = false;
        DnsClient client = resolvedClient();
        assertEquals(address(dns), client.lookup(HOST));
        // netType 1 is Wi-Fi in NetworkUtil's coding, and the SSID is the one setUp set.
        String key = new DnsKey(1, HOST, NetworkUtil.getWifiSSID(context)).getSharePreKey();
        assertEquals(address(dns), SharedPreferencesUtil.get(context, key));
        resolvedClient();
        // Every response is closed, so all requests to the service share one connection.
        assertEquals(5, dns.getRequestCount());
        // Five requests in all: one query from each of the three passes, plus a /ping probe in the
        // last two. Sequence numbers 0 to 4 mean one connection carried every request.
        for (int i = 0; i < 5; i++) {
            assertEquals(i, dns.takeRequest().getSequenceNumber());
        }
    }

    @Test
    public void newClientRestoresStoredResultForSameNetworkOnly() throws InterruptedException {
        // The result is stored under the LTE key; NR and Wi-Fi "home" are other keys, so fresh
        // clients there have nothing to restore.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        resolvedClient();
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(HOST, newClient().lookup(HOST));
        setWifi("home");
        assertEquals(HOST, newClient().lookup(HOST));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        DnsClient restored = newClient();
        // The client made back on LTE read the store when it was constructed, so clearing the
        // store now leaves its answer intact.
        SharedPreferencesUtil.clear(context);
        assertEquals(address(dns), restored.lookup(HOST));
    }

    @Test
    public void lookupFallsBackToHostName() throws InterruptedException {
        DnsClient client = resolvedClient();
        assertEquals("other.example", client.lookup("other.example"));
        // With no active network, lookup ignores the resolved IP and returns the host name.
        setNetwork(-1, 0);
        assertEquals(HOST, client.lookup(HOST));
    }

    @Test
    public void networkChangeResolvesAgainOnlyWhenNeeded() throws InterruptedException {
        // Interval 0 makes the host due at once, so only the network check can stop a pass.
        interval = "0";
        newClient();
        // Losing the network and then joining SSID a causes one pass. A repeated broadcast on the
        // same SSID causes none, despite interval 0.
        setNetwork(-1, 0);
        broadcast();
        setWifi("a");
        broadcast();
        awaitPasses();
        assertEquals(1, dnsRequests.get());
        broadcast();
        awaitPasses();
        assertEquals("same SSID", 1, dnsRequests.get());
        // Answers from here on carry interval 60, so after the pass on b the move to c finds the
        // host not yet due.
        interval = "60";
        setWifi("b");
        broadcast();
        awaitPasses();
        assertEquals(2, dnsRequests.get());
        setWifi("c");
        broadcast();
        awaitPasses();
        assertEquals("interval not passed", 2, dnsRequests.get());
    }

    @Test
    public void clearRemovesEveryEntry() {
        SharedPreferencesUtil.put(context, "a", "1");
        SharedPreferencesUtil.put(context, "b", "2");
        SharedPreferencesUtil.clear(context);
        assertNull(SharedPreferencesUtil.get(context, "a"));
        assertNull(SharedPreferencesUtil.get(context, "b"));
    }
}
