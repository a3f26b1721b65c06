/*
 * Starts an in-JVM Consul and a local backend in the static initializer and stores a breaker rule
 * under the app's KV key, so both exist before Spring builds the context. The dynamic properties
 * then point the Consul client and Ribbon at their random ports. The test first waits for the rule
 * to load, then sends failing and succeeding requests through the /backend route and reads the
 * resulting breaker states from the singleton CircuitBreakerService.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.zuul;

import consul.standin.ConsulStandIn;
import example.circuitbreaker.Backend;
import example.circuitbreaker.zuul.ZuulCircuitBreakerExample;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.ecwid.consul.v1.ConsulClient;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Zuul example host, its rule from the in-JVM Consul: responses routed by Ribbon reach the breaker of their
 * service, API and method (API isolation); failures open it, a success after the wait closes it.
 */
@SpringBootTest(classes = ZuulCircuitBreakerExample.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.application.name=zuul-example", "tsf_namespace_id=ns-1", "spring.cloud.gateway.enabled=false",
        "zuul.routes.backend.path=/backend/**", "zuul.routes.backend.service-id=backend", "ribbon.eureka.enabled=false"})
@DirtiesContext
class ZuulCircuitBreakerFilterTest {

    static final ConsulStandIn consul;

    static final Backend backend;

    static {
        try {
            // Port 0 lets the OS choose a free port, and a null token turns off the stub's ACL
            // check.
            consul = ConsulStandIn.start(0, null);
            backend = new Backend(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The key follows circuitbreaker/<tsf_namespace_id>/<spring.application.name>/<service>,
        // matching the test properties. Two calls both failing in a window of two give a 100%
        // failure rate, which opens the breaker. One permitted half-open call means a single
        // success can close it again. The 1100 ms sleep below is sized to outlast
        // waitDurationInOpenState 1.
        new ConsulClient("127.0.0.1", consul.getPort()).setKVBinaryValue("circuitbreaker/ns-1/zuul-example/backend",
                ("targetNamespaceId: ns-1\ntargetServiceName: backend\nisolationLevel: API\nupdateTime: '1'\n"
                        + "slidingWindowSize: 2\nminimumNumberOfCalls: 2\nwaitDurationInOpenState: 1\npermittedNumberOfCallsInHalfOpenState: 1\n")
                        .getBytes(StandardCharsets.UTF_8));
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.consul.host", () -> "127.0.0.1");
        registry.add("spring.cloud.consul.port", consul::getPort);
        // With Eureka disabled, Ribbon client backend takes its servers from this static list.
        registry.add("backend.ribbon.listOfServers", () -> "127.0.0.1:" + backend.getPort());
    }

    @AfterAll
    static void stop() {
        // These servers outlive the Spring context, which DirtiesContext closes, so they are
        // stopped here after all tests.
        backend.stop();
        consul.stop();
    }

    @Autowired
    TestRestTemplate rest;

    @Test
    void routedResponsesMoveTheApiBreaker() throws Exception {
        CircuitBreakerService service = CircuitBreakerService.getInstance();
        // Polls for up to 50 × 100 ms = 5 s until the loader has applied the rule, so no request
        // runs before the breaker rule exists.
        for (int i = 0; i < 50 && service.getServiceCircuitIsolationLevel("ns-1", "backend") == null; i++) {
            Thread.sleep(100);
        }
        backend.setFailing(true);
        assertEquals(500, rest.getForEntity("/backend/orders", String.class).getStatusCodeValue());
        assertEquals(500, rest.getForEntity("/backend/orders", String.class).getStatusCodeValue());
        // The route prefix /backend is stripped, so the API breaker is keyed by GET and /orders;
        // the instance argument is null at API level.
        assertEquals(CircuitBreaker.State.OPEN, service.getCircuitBreaker("ns-1", "backend", "GET", "/orders", null).getState());
        // The POST breaker for the same path saw no calls, which shows that breakers are isolated
        // per method.
        assertEquals(CircuitBreaker.State.CLOSED, service.getCircuitBreaker("ns-1", "backend", "POST", "/orders", null).getState());

        Thread.sleep(1100);
        backend.setFailing(false);
        // After the open wait, this is the one call permitted in half-open state, and its success
        // closes the breaker.
        assertEquals("hello", rest.getForObject("/backend/orders", String.class));
        assertEquals(CircuitBreaker.State.CLOSED, service.getCircuitBreaker("ns-1", "backend", "GET", "/orders", null).getState());
    }
}
