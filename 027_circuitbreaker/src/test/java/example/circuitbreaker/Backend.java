/*
 * A small HTTP server for the examples, bound to 127.0.0.1. A shared failing flag chooses between
 * a 200 and a 500 reply, and any request to a mode path flips that flag before it is answered.
 */
package example.circuitbreaker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The examples' downstream service on 127.0.0.1: answers 200 "hello", or 500 while failing.
 * PUT /mode/fail makes it fail, PUT /mode/ok recovers it.
 */
public class Backend {

    private final HttpServer server;

    /**
     * Volatile because handler threads and callers of setFailing read and write it from different
     * threads.
     */
    private volatile boolean failing;

    public Backend(int port) throws IOException {
        // Port 0 binds to any free port, which getPort then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only the path is checked, not the HTTP method. The mode request itself is answered
            // in the new mode, so /mode/fail returns 500.
            if (path.equals("/mode/fail") || path.equals("/mode/ok")) {
                failing = path.equals("/mode/fail");
            }
            byte[] body = (failing ? "backend failing" : "hello").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(failing ? 500 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public void stop() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
