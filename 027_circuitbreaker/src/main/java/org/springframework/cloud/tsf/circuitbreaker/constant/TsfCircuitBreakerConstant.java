package org.springframework.cloud.tsf.circuitbreaker.constant;

import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;

public class TsfCircuitBreakerConstant {

    /**
     * Reported as the cause of a failed request that raised no exception of its own (an error status).
     */
    public static final Throwable MOCK_EXCEPTION = new TsfCircuitBreakerException("[TSF CIRCUIT BREAKER] downstream responded with an error status");
}
