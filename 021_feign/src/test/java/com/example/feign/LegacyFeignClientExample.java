/*
 * Starts a loopback HTTP server on a free port, then a non-web app whose Feign client uses the
 * legacy org.springframework.cloud.netflix.feign annotations and whose url points at that server.
 * It prints one reply, and the server stops even if startup fails.
 */
package com.example.feign;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/** Example: a client declared with the legacy annotations calls a loopback HTTP server. */
@SpringBootApplication
@EnableFeignClients
public class LegacyFeignClientExample {

    /**
     * The url placeholder is filled by the property set when the app starts, so the client goes
     * straight to the server without service lookup.
     */
    @FeignClient(name = "echo", url = "${echo.url}")
    public interface Echo {
        @GetMapping("/echo")
        String echo(@RequestParam("text") String text);
    }

    public static void main(String[] args) throws Exception {
        // Port 0 lets the OS pick a free port; the real one is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // The reply repeats the raw query, so echo("hello") prints "echo: text=hello".
            byte[] body = ("echo: " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count, which is taken after UTF-8 encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server is already listening before the client is created.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(LegacyFeignClientExample.class)
                .web(WebApplicationType.NONE)
                .properties("echo.url=http://127.0.0.1:" + server.getAddress().getPort())
                .run(args)) {
            System.out.println(context.getBean(Echo.class).echo("hello"));
        } finally {
            // Stops at once, with no delay, whether or not the app ran.
            server.stop(0);
        }
    }
}
