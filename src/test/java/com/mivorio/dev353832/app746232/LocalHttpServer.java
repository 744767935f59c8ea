/*
 * Binds to a free loopback port and answers every path from the bodies map. Unknown paths get a
 * 404; known ones get their bytes in 1 KB chunks, with an optional pause after each, so a test can
 * slow a transfer enough to cancel it. serve can be called while the server runs, and close stops
 * it at once.
 */
package com.mivorio.dev353832.app746232;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A small HTTP server on 127.0.0.1 that serves fixed bodies, for tests that need remote input. */
public class LocalHttpServer implements AutoCloseable {
    private static class Body {
        final String contentType;
        final byte[] bytes;
        final long delayPerKilobyteMillis;

        Body(String contentType, byte[] bytes, long delayPerKilobyteMillis) {
            this.contentType = contentType;
            this.bytes = bytes;
            this.delayPerKilobyteMillis = delayPerKilobyteMillis;
        }
    }

    private final HttpServer server;
    /**
     * A concurrent map, because serve writes on the test thread while the server's handler thread
     * reads.
     */
    private final Map<String, Body> bodies = new ConcurrentHashMap<>();

    public LocalHttpServer() throws IOException {
        // Port 0 takes any free port and backlog 0 means the system default; url reads the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            Body body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", body.contentType);
            // The full length is announced up front, so the client knows the size before any chunk
            // arrives.
            exchange.sendResponseHeaders(200, body.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.bytes.length; offset += 1024) {
                    // For example, 2500 bytes go out as 1024, 1024 and 452.
                    out.write(body.bytes, offset, Math.min(1024, body.bytes.length - offset));
                    // Flushing each chunk sends it before the pause, so a delayed body really
                    // arrives slowly.
                    out.flush();
                    if (body.delayPerKilobyteMillis > 0) Thread.sleep(body.delayPerKilobyteMillis);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away, as a cancelled download does.
            }
        });
        server.start();
    }

    /** Serves bytes at path; with a delay, each kilobyte waits that long, so a transfer can be cut. */
    public String serve(String path, String contentType, byte[] bytes, long delayPerKilobyteMillis) {
        bodies.put(path, new Body(contentType, bytes, delayPerKilobyteMillis));
        return url(path);
    }

    public String serve(String path, String contentType, byte[] bytes) {
        return serve(path, contentType, bytes, 0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
