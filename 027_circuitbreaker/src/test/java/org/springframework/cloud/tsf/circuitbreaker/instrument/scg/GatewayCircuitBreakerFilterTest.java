/*
 * Drives the two Gateway filters around a fake downstream chain and reads the breakers back from
 * the shared CircuitBreakerService singleton. A rule with instance isolation and a window of two
 * makes two errors to one port enough to open that port's breaker. The test checks that two ports
 * are counted apart, then waits out the open period and checks that a single success closes the
 * breaker again.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.net.URI;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Both global filters in their order around a route to a direct URL: each written response reaches the breaker
 * of the instance that request went to (instance isolation), not of one an earlier request on the thread went to;
 * after the wait a success closes it again.
 */
class GatewayCircuitBreakerFilterTest {

    final TsfGatewayCircuitBreakerFilter circuitBreakerFilter = new TsfGatewayCircuitBreakerFilter();

    final TsfGatewayCircuitBreakerStatusRecordFilter statusRecordFilter = new TsfGatewayCircuitBreakerStatusRecordFilter();

    /**
     * A rule for ns-gw/orders replaces any breakers earlier tests left in the singleton for that
     * service.
     */
    @Test
    void writtenResponsesMoveTheInstanceBreaker() throws Exception {
        CircuitBreakerRule rule = new CircuitBreakerRule();
        rule.setTargetNamespaceId("ns-gw");
        rule.setTargetServiceName("orders");
        rule.setIsolationLevel(TsfCircuitBreakerIsolationLevelEnum.INSTANCE);
        // With a window of 2 and a minimum of 2 calls, two errors give a failure rate of 100%,
        // which is at least the 50% default, so the breaker opens.
        rule.setSlidingWindowSize(2);
        rule.setMinimumNumberOfCalls(2);
        rule.setWaitDurationInOpenState(1);
        // One permitted half-open call means a single success decides whether the breaker closes.
        rule.setPermittedNumberOfCallsInHalfOpenState(1);
        CircuitBreakerService service = CircuitBreakerService.getInstance();
        service.updateCircuitBreakerRule(Collections.singletonList(rule));

        route(9001, HttpStatus.SERVICE_UNAVAILABLE);
        route(9001, HttpStatus.SERVICE_UNAVAILABLE);
        // The errors on port 9002 must open only 9002's own breaker. If they were charged to 9001,
        // the 9002 assertion would fail.
        route(9002, HttpStatus.INTERNAL_SERVER_ERROR);
        route(9002, HttpStatus.INTERNAL_SERVER_ERROR);
        assertEquals(CircuitBreaker.State.OPEN, state(service, 9001));
        assertEquals(CircuitBreaker.State.OPEN, state(service, 9002));

        // 1100 ms is longer than the one-second open wait, so the next report is allowed through.
        Thread.sleep(1100);
        // This success first moves 9001's breaker from OPEN to HALF_OPEN. As the only permitted
        // half-open call, with 0% failures, it then closes the breaker.
        route(9001, HttpStatus.OK);
        assertEquals(CircuitBreaker.State.CLOSED, state(service, 9001));
    }

    private CircuitBreaker.State state(CircuitBreakerService service, int port) {
        // Host and port match the request URL, so this resolves to the same instance breaker.
        // Method and API do not matter under instance isolation.
        return service.getCircuitBreaker("ns-gw", "orders", "GET", "/orders", new com.netflix.loadbalancer.Server("127.0.0.1", port)).getState();
    }

    private void route(int port, HttpStatus status) {
        ServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/orders"));
        // These attributes are the same ones DownstreamFilter sets in the Gateway example. The
        // request URL attribute carries the instance's host and port.
        exchange.getAttributes().put("tsf_gateway_route_mode", false);
        exchange.getAttributes().put("tsf_gateway_request_api", "/orders");
        exchange.getAttributes().put("TsfContextApiServiceName", "orders");
        exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, URI.create("http://127.0.0.1:" + port + "/orders"));
        GatewayModeHolder.putDownstreamNamespaceId("ns-gw");
        GatewayFilterChain downstream = ex -> {
            ex.getResponse().setStatusCode(status);
            return ex.getResponse().writeWith(Mono.just(ex.getResponse().bufferFactory().wrap(new byte[] {'x'})));
        };
        // The breaker filter wraps the status-record filter, matching their order in a real chain.
        // block() makes each outcome get reported before the next route call starts.
        circuitBreakerFilter.filter(exchange, ex -> statusRecordFilter.filter(ex, downstream)).block();
    }
}
