/*
 * Runs a JDK HttpServer on the loopback interface for tests, logs each request handled through
 * on() before passing it to the given handler, and offers helpers to answer a request and to pump
 * Robolectric's main looper until a condition holds. Tests register paths with on(), build URLs
 * with url(), and stop the server in teardown.
 */
package com.daldato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A loopback HTTP server for the tests; requests lists "METHOD uri body" of each request.
 */
public class LocalServer {
    /**
     * Thread-safe because the server's handler threads append while the test thread reads.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public LocalServer(int port) throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
    }

    public void on(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            // The body is read before the handler runs, so the log holds it even when the handler
            // ignores the body.
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body));
            handler.handle(exchange);
        });
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of -1 means no body follows, while 0 would mean a chunked body
        // of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the main looper and moves the clock on, which delayed tasks wait for, until done.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Fails the test after 15 seconds instead of hanging on a condition that never comes
            // true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
