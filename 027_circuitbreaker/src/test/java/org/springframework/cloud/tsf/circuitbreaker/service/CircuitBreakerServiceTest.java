/*
 * Drives the singleton CircuitBreakerService directly. It installs an INSTANCE-level rule for
 * ns-svc/orders, reports outcomes against two servers, and records state transitions through a
 * registered consumer. It then disables the service and checks that lookups give null. Finally it
 * clears the consumers, so the shared singleton carries no listener into other tests.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.constant.TsfCircuitBreakerConstant;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Reported outcomes, successes among them, open the breaker of the instance they went to (per instance here);
 * consumers hear the transition; a disabled service's reports are ignored.
 */
class CircuitBreakerServiceTest {

    @Test
    void outcomesOpenTheBreakerAndConsumersHearIt() {
        List<String> transitions = Collections.synchronizedList(new ArrayList<>());
        CircuitBreakerService service = CircuitBreakerService.getInstance();
        StateTransmitEventConsumer consumer = event -> transitions.add(event.getCircuitBreakerName() + " " + event.getStateTransition());
        service.setEventConsumers(Collections.singletonList(consumer));
        CircuitBreakerRule rule = new CircuitBreakerRule();
        rule.setTargetNamespaceId("ns-svc");
        rule.setTargetServiceName("orders");
        rule.setIsolationLevel(TsfCircuitBreakerIsolationLevelEnum.INSTANCE);
        // Window of 4, no rate evaluated before 4 calls, and the breaker opens at a 50% failure
        // rate.
        rule.setSlidingWindowSize(4);
        rule.setMinimumNumberOfCalls(4);
        rule.setFailureRateThreshold(50);
        service.updateCircuitBreakerRule(Collections.singletonList(rule));
        Server a = new Server("127.0.0.1", 9001);
        Server b = new Server("127.0.0.1", 9002);

        service.handleSuccessfulServiceRequest("ns-svc", "orders", "GET", "/a", 5, a);
        service.handleSuccessfulServiceRequest("ns-svc", "orders", "GET", "/a", 5, a);
        service.handleFailedServiceRequest("ns-svc", "orders", "GET", "/a", a, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
        // This failure goes to server b's breaker, not a's, because isolation is per instance.
        service.handleFailedServiceRequest("ns-svc", "orders", "GET", "/a", b, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
        // At this point a has 3 calls (2 successes, 1 failure) and b has 1, both below the minimum
        // of 4, so nothing has opened yet.
        assertEquals(Collections.emptyList(), transitions);
        // The fourth call to a makes 2 failures out of 4, which is 50% and meets the threshold of
        // 50, so a's breaker opens.
        service.handleFailedServiceRequest("ns-svc", "orders", "GET", "/a", a, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
        // The breaker name is the instance's host:port, and only a transitions.
        assertEquals(Collections.singletonList("127.0.0.1:9001 State transition from CLOSED to OPEN"), transitions);
        // At INSTANCE level the message names only the namespace and service; the method and path
        // passed in do not appear.
        assertEquals("[Circuit Breaker Exception]IsolationLevel = INSTANCE, Target NamespaceId =ns-svc, Service = orders's circuit-breaker is in OPEN state.",
                CircuitBreakerUtil.generateCircuitBreakerExceptionMsg("ns-svc", "orders", "GET", "/a"));

        service.disableCircuitBreaker("ns-svc", "orders");
        // Once the service is disabled, it has no breaker to return for any instance.
        assertEquals(null, service.getCircuitBreaker("ns-svc", "orders", "GET", "/a", a));
        // Clears the consumer so the shared singleton does not keep recording into this test's
        // list.
        service.setEventConsumers(null);
    }
}
