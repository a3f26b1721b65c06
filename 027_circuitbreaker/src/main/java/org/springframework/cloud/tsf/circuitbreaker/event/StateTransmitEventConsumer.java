package org.springframework.cloud.tsf.circuitbreaker.event;

import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnStateTransitionEvent;
import io.github.resilience4j.core.EventConsumer;

/**
 * Hears each state transition of every circuit breaker (declare it as a bean). The event names the breaker
 * (see CircuitBreakerUtil) and the transition, e.g. CLOSED_TO_OPEN.
 */
public interface StateTransmitEventConsumer extends EventConsumer<CircuitBreakerOnStateTransitionEvent> {
}
