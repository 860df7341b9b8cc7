package com.soltelin.main;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP server on 127.0.0.1 for the tests: serves registered bodies, answering Range requests
 * with 206 unless ranges are off, optionally slowly, chunked or cut off; 404 for anything else.
 */
class TestServer {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();
    volatile boolean ranges = true;
    /** Milliseconds slept after each 2 KB chunk. */
    volatile int delay;
    /** While set, bodies stop after their first chunk until it is counted down. */
    volatile CountDownLatch hold;
    /** While set, bodies are sent chunked, with no length. */
    volatile boolean chunked;
    /** Requests after this many are answered 404. */
    volatile int failAfter = Integer.MAX_VALUE;
    private final AtomicInteger requests = new AtomicInteger();
    /** Bodies of these paths break off halfway, with the connection dropped. */
    final Set<String> dropped = ConcurrentHashMap.newKeySet();

    TestServer() throws IOException {
        // Port 0 gets a free port from the system; url() reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool lets a held or slowed response run alongside other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return url(path);
    }

    static byte[] random(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    void stop() {
        // Releases any response waiting on hold so its thread can finish when the server stops.
        if (hold != null) hold.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        // Unregistered paths are answered before the count, so only registered paths count toward
        // failAfter.
        if (body == null || requests.incrementAndGet() > failAfter) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (types.get(path) != null) ex.getResponseHeaders().set("Content-Type", types.get(path));
        if (dropped.contains(path)) {
            // A length of 0 means chunked. Half the body goes out, then the throw breaks the
            // exchange with no proper end. Range is ignored on these paths.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body, 0, body.length / 2);
            ex.getResponseBody().flush();
            throw new IllegalStateException("connection dropped");
        }
        int start = 0, end = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (ranges && range != null && range.startsWith("bytes=")) {
            // "bytes=100-" splits to one part, so end stays the last byte. "bytes=100-199" sets
            // end to 199, capped at body.length - 1.
            String[] p = range.substring(6).split("-");
            start = Integer.parseInt(p[0]);
            if (p.length > 1 && !p[1].isEmpty()) end = (int) Math.min(end, Long.parseLong(p[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            code = 206;
        }
        // For a 30000-byte body and "bytes=10000-": 206, start 10000, end 29999, length 20000,
        // "bytes 10000-29999/30000".
        int length = end - start + 1;
        // For HttpServer a length of 0 means chunked, with no Content-Length.
        ex.sendResponseHeaders(code, chunked ? 0 : length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = start; off <= end; off += 2048) {
                out.write(body, off, Math.min(2048, end + 1 - off));
                out.flush();
                // Read once into a local, so clearing hold during the chunk cannot change it
                // between the check and the wait.
                CountDownLatch h = hold;
                if (h != null) h.await();
                if (delay > 0) Thread.sleep(delay);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (pause, cancel)
        }
        ex.close();
    }
}
