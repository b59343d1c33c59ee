// Stand-in for the HTTP-DNS service that the library asks (an outside server that can't be had
// here): GET /<name> answers {"interval":<seconds>,"ipList":[<IPv4 addresses of name>]}, resolved
// through this machine's resolver. Listens on 127.0.0.1 only.
// Run: java stubs/HttpDnsServer.java <port> [interval seconds]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves every request path through answer: the leading slash is stripped and the rest resolved,
 * and a name that is empty, contains a slash, fails to resolve or yields no IPv4 address gets a
 * 404 plain-text reply instead of JSON.
 */
public class HttpDnsServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        long interval = args.length > 1 ? Long.parseLong(args[1]) : 60;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, interval));
        server.start();
        System.out.println("HTTP-DNS stub on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, long interval) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        List<String> ips = new ArrayList<>();
        try {
            if (!name.isEmpty() && !name.contains("/")) {
                for (InetAddress address : InetAddress.getAllByName(name)) {
                    if (address instanceof Inet4Address) {
                        ips.add("\"" + address.getHostAddress() + "\"");
                    }
                }
            }
        } catch (IOException e) {
            ips.clear();
        }
        byte[] body = ips.isEmpty()
                ? ("cannot resolve " + name).getBytes(StandardCharsets.UTF_8)
                : ("{\"interval\":" + interval + ",\"ipList\":[" + String.join(",", ips) + "]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", ips.isEmpty() ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(ips.isEmpty() ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
