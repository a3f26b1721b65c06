package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;

/**
 * One breaker, configured by a rule, fed with the outcomes of requests already made. An outcome counts only
 * when the breaker would have let the request through: none while OPEN; after the rule's wait the next
 * outcome moves it to HALF_OPEN, where the rule's number of outcomes decides between CLOSED and OPEN.
 */
public class TsfCircuitBreaker {

    private final CircuitBreaker circuitBreaker;

    public TsfCircuitBreaker(String name, CircuitBreakerRule rule) {
        CircuitBreakerConfig config = CircuitBreakerConfig.custom()
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .slidingWindowSize(rule.getSlidingWindowSize())
                .minimumNumberOfCalls(rule.getMinimumNumberOfCalls())
                .failureRateThreshold(rule.getFailureRateThreshold())
                .slowCallDurationThreshold(Duration.ofMillis(rule.getSlowCallDurationThreshold()))
                .slowCallRateThreshold(rule.getSlowCallRateThreshold())
                .waitDurationInOpenState(Duration.ofSeconds(rule.getWaitDurationInOpenState()))
                .permittedNumberOfCallsInHalfOpenState(rule.getPermittedNumberOfCallsInHalfOpenState())
                .build();
        this.circuitBreaker = CircuitBreaker.of(name, config);
    }

    public String getName() {
        return circuitBreaker.getName();
    }

    public CircuitBreaker.State getState() {
        return circuitBreaker.getState();
    }

    public void registerEventConsumer(Collection<StateTransmitEventConsumer> eventConsumers) {
        for (StateTransmitEventConsumer consumer : eventConsumers) {
            circuitBreaker.getEventPublisher().onStateTransition(consumer);
        }
    }

    public void onSuccess(long responseTime) {
        if (circuitBreaker.tryAcquirePermission()) {
            circuitBreaker.onSuccess(responseTime, TimeUnit.MILLISECONDS);
        }
    }

    public void onError(Throwable t) {
        if (circuitBreaker.tryAcquirePermission()) {
            circuitBreaker.onError(0, TimeUnit.MILLISECONDS, t);
        }
    }
}
