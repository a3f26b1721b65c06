package org.springframework.cloud.tsf.circuitbreaker.exception;

/**
 * Raised when a routed request cannot be reported to or is refused by the circuit breaker.
 */
public class TsfCircuitBreakerException extends RuntimeException {

    public TsfCircuitBreakerException(String message) {
        super(message);
    }
}
