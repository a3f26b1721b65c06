package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

/**
 * What one breaker of a service covers: the whole service, one instance of it, or one API (path and method).
 */
public enum TsfCircuitBreakerIsolationLevelEnum {
    SERVICE, INSTANCE, API
}
