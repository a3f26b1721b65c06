/*
 * Checks that a client declared with the legacy @FeignClient and @EnableFeignClients works. A
 * loopback server answers /hello/{name}, and the client's url comes from a property holding the
 * server's free port.
 */
package org.springframework.cloud.netflix.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

class LegacyFeignClientTest {

    /**
     * The path variable is filled from the method argument; the url comes from the greetings.url
     * property.
     */
    @FeignClient(name = "greetings", url = "${greetings.url}")
    interface Greetings {
        @GetMapping("/hello/{name}")
        String hello(@PathVariable("name") String name);
    }

    /**
     * Lists the client explicitly, so no package scan is needed to find the nested interface.
     */
    @SpringBootApplication
    @EnableFeignClients(clients = Greetings.class)
    static class App {
    }

    @Test
    void legacyAnnotationsMakeAWorkingClient() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello/", exchange -> {
            // substring(7) drops the seven characters of "/hello/", so /hello/feign replies "hello
            // feign".
            byte[] body = ("hello " + exchange.getRequestURI().getPath().substring(7)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE)
                .properties("greetings.url=http://127.0.0.1:" + server.getAddress().getPort())
                .run()) {
            // Proves the request went out with the path variable and that the plain-text reply was
            // decoded as a String.
            assertEquals("hello feign", context.getBean(Greetings.class).hello("feign"));
        } finally {
            server.stop(0);
        }
    }
}
