/*
 * Serves canned responses from a JDK HttpServer bound to an ephemeral loopback port. One handler
 * covers every path and looks the path up in two concurrent maps, which put() fills from the test
 * thread while server threads read them. The constructor starts the server before pointing the
 * proxy properties at its chosen address, and close() stops it and clears host and port. Setting
 * gate to an unopened latch holds every request until the test counts it down.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A local HTTP server on loopback for tests. Started, it becomes the JVM's HTTP proxy, so the app's
 * own http:// URLs (any host) reach it; it answers each path with the body and type put for it, else 404.
 */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /** While set, each request waits for it to open: a slow server. */
    volatile CountDownLatch gate;

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default, so only
        // getAddress() tells the real port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (gate != null)
                    gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so an interrupted wait ends in a
                // normal response rather than a dropped exchange.
                Thread.currentThread().interrupt();
            }
            byte[] body = bodies.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty list drops the JDK default that exempts localhost and loopback addresses, so
        // requests to those hosts go through the proxy too.
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Serves body under path (e.g. "/feed.xml") with the given content type. */
    TestHttpServer put(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
