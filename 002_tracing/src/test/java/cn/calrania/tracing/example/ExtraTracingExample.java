/*
 * Application used both by the interceptor test and by main. A reporter bean prints each span it
 * is given and queues it in a static queue. One POST handler answers with the path name and the
 * number of JSON body fields. main starts the application on a free port, sends one request to
 * itself and waits briefly for a span before closing.
 */
package cn.calrania.tracing.example;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import zipkin2.Span;
import zipkin2.reporter.Reporter;

/**
 * A Spring MVC application with Sleuth that depends on this part (its own package, so Boot
 * loads the part by auto-configuration): it posts one JSON request to itself and
 * prints the reported spans (settings in application.properties).
 */
@SpringBootApplication
@RestController
public class ExtraTracingExample {

    /**
     * Static and unbounded so that the test class in this package can read spans reported inside
     * the Spring context; spans from earlier requests stay queued until they are polled.
     */
    static final BlockingQueue<Span> SPANS = new LinkedBlockingQueue<>();

    @Bean
    public Reporter<Span> printingReporter() {
        // Each span handed to this Reporter is printed and then queued; add never blocks, because
        // this LinkedBlockingQueue has no capacity bound.
        return span -> {
            System.out.println("reported span: " + span);
            SPANS.add(span);
        };
    }

    /**
     * For the request /users/bob with a body of user and password, this returns "hello bob, 2
     * fields", taking the name from the path and the count from the map's size.
     */
    @PostMapping("/users/{name}")
    public String update(@PathVariable String name, @RequestBody Map<String, Object> body) {
        return "hello " + name + ", " + body.size() + " fields";
    }

    public static void main(String[] args) throws Exception {
        // server.port=0 asks for a free port; try-with-resources closes the context, and with it
        // the server, once the request is done.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExtraTracingExample.class)
                .properties("server.port=0").run(args)) {
            // The port bound for port 0 is known only after the server starts, and Spring Boot
            // publishes it as local.server.port.
            String port = context.getEnvironment().getProperty("local.server.port");
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("X-Client-Id", "example-client");
            String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + "/users/bob?password=secret&lang=en",
                    new HttpEntity<>("{\"user\":\"bob\",\"password\":\"secret\"}", headers), String.class);
            System.out.println("reply: " + reply);
            // Waits up to 5 seconds for one span so that reporting can happen before the context
            // closes; the polled span is not used.
            SPANS.poll(5, TimeUnit.SECONDS);
        }
    }
}
