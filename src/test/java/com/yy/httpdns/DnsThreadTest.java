/*
 * Runs one DnsThread pass at a time against a MockWebServer that plays both the HTTP-DNS service
 * and the probed IP, and checks JsonUtil's parsing of the service answer. Results come back
 * through the thread callback into finished, and lastDnsTime on each DomainName shows whether a
 * pass recorded the host.
 */
package com.yy.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.httpdns.DnsThread;
import com.yy.httpdns.util.JsonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsThreadTest {

    private final MockWebServer server = new MockWebServer();
    private final Map<String, DomainName> domainMap = new ConcurrentHashMap<>();
    /**
     * Filled on the pass thread and read only after join, which makes its writes visible to the
     * test thread.
     */
    private final List<DomainName> finished = new ArrayList<>();
    private DnsThread thread;

    @Before
    public void setUp() throws IOException {
        server.start(InetAddress.getLoopbackAddress(), 0);
        // server.url("") ends in a slash, which is removed so the base URL has none.
        thread = new DnsThread(server.url("").toString().replaceAll("/$", ""), domainMap);
        thread.setThreadCallback(finished::add);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private void runPass() throws InterruptedException {
        // A Thread starts only once, so each test runs a single pass.
        thread.start();
        thread.join(10000);
    }

    @Test
    public void jsonIntervalBecomesMillisAndBadListIsNull() {
        DomainName domainName = new DomainName("a", "http://", "/", 80);
        // An interval of 5 seconds is stored as 5000 ms, and the list keeps its order.
        JsonUtil.handlerIPList("{\"interval\":5,\"ipList\":[\"203.0.113.12\",\"127.0.0.1\"]}", domainName);
        assertEquals(5000L, (long) domainName.getInterval());
        assertEquals("127.0.0.1", domainName.getIpList().get(1).getIP());
        // An answer with no ipList nulls the list but still takes the new interval, so 7 becomes
        // 7000.
        JsonUtil.handlerIPList("{\"interval\":7}", domainName);
        assertNull(domainName.getIpList());
        assertEquals(7000L, (long) domainName.getInterval());
        domainName.setIpList(new ArrayList<>());
        // Text that is not JSON also leaves the list null, even a list that was set non-null just
        // before.
        JsonUtil.handlerIPList("not json", domainName);
        assertNull(domainName.getIpList());
    }

    @Test
    public void failedDnsAnswerKeepsHostDue() throws InterruptedException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests for /refused are disconnected at once; every other request, probes
                // included, gets 503 with an empty list.
                return "/refused".equals(request.getPath())
                        ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                        : new MockResponse().setResponseCode(503).setBody("{\"interval\":5,\"ipList\":[]}");
            }
        });
        for (String host : new String[]{"refused", "unavailable"}) {
            // A list left from an earlier pass must not be probed and reported again.
            DomainName domainName = new DomainName(host, "http://", "/", 80);
            JsonUtil.handlerIPList("{\"interval\":5,\"ipList\":[\"127.0.0.1:" + server.getPort() + "\"]}", domainName);
            domainMap.put(host, domainName);
        }
        runPass();
        assertTrue(finished.isEmpty());
        for (DomainName domainName : domainMap.values()) {
            // lastDnsTime 0 and checkInterval true mean neither failure marked the host as
            // resolved, so the next pass takes it again.
            assertEquals(0L, (long) domainName.getLastDnsTime());
            assertTrue(domainName.checkInterval());
        }
    }

    @Test
    public void abortedPassStoresNothing() throws InterruptedException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The flag is set while the service answer is still being sent, so the pass must
                // stop before storing or reporting anything.
                thread.setFlag(true);
                return new MockResponse().setBody("{\"interval\":5,\"ipList\":[\"127.0.0.1:" + server.getPort() + "\"]}");
            }
        });
        domainMap.put("a", new DomainName("a", "http://", "/", 80));
        runPass();
        assertTrue(finished.isEmpty());
        assertEquals(0L, (long) domainMap.get("a").getLastDnsTime());
    }
}
