package org.springframework.cloud.tsf.circuitbreaker.rule;

import lombok.Data;

import org.apache.commons.lang.StringUtils;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;

/**
 * A circuit breaker rule for one target service, as one Consul KV value under
 * circuitbreaker/{namespace}/{application}/ holds it in YAML, e.g.
 * <pre>
 * targetNamespaceId: ns-1
 * targetServiceName: backend
 * isolationLevel: SERVICE        # SERVICE, INSTANCE or API
 * updateTime: "2026-12-17 18:00" # a change of this value re-applies the rule
 * slidingWindowSize: 10          # outcomes counted
 * minimumNumberOfCalls: 5        # outcomes needed before the rates count
 * failureRateThreshold: 50       # percent of failures that opens the breaker
 * waitDurationInOpenState: 10    # seconds open before half-open
 * </pre>
 */
@Data
public class CircuitBreakerRule {

    private String targetNamespaceId;

    private String targetServiceName;

    private TsfCircuitBreakerIsolationLevelEnum isolationLevel = TsfCircuitBreakerIsolationLevelEnum.SERVICE;

    private String updateTime;

    /**
     * When the loader applied this rule (epoch ms).
     */
    private Long effectTime;

    private int slidingWindowSize = 10;

    private int minimumNumberOfCalls = 10;

    private float failureRateThreshold = 50;

    /**
     * Milliseconds above which a successful response counts as slow.
     */
    private long slowCallDurationThreshold = 60000;

    /**
     * Percent of slow responses that opens the breaker.
     */
    private float slowCallRateThreshold = 100;

    private long waitDurationInOpenState = 60;

    private int permittedNumberOfCallsInHalfOpenState = 3;

    public boolean validate() {
        return StringUtils.isNotEmpty(targetNamespaceId) && StringUtils.isNotEmpty(targetServiceName)
                && isolationLevel != null && slidingWindowSize > 0 && minimumNumberOfCalls > 0
                && failureRateThreshold > 0 && failureRateThreshold <= 100 && slowCallDurationThreshold > 0
                && slowCallRateThreshold > 0 && slowCallRateThreshold <= 100 && waitDurationInOpenState > 0
                && permittedNumberOfCallsInHalfOpenState > 0;
    }
}
