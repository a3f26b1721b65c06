/*
 * Static helpers that build the names identifying circuit breakers at service, API and instance
 * level, format the message reported when a breaker is open, and attach event consumers to a
 * breaker. Service and API names join the namespace, the service and a formatted path/method with
 * "#", while instance names use host and port.
 */
package org.springframework.cloud.tsf.circuitbreaker.util;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.tsf.core.util.IPAddressUtil;

public class CircuitBreakerUtil {

    public static final String CIRCUIT_BREAKER_SEPARATOR = "_";

    /**
     * Joins all arguments with "_", so append("a", "b") gives "a_b".
     */
    public static String append(String... s) {
        return StringUtils.join(s, CIRCUIT_BREAKER_SEPARATOR);
    }

    /**
     * A null collection is skipped, so the breaker keeps whatever consumers it already has.
     */
    public static void registerConsumer(TsfCircuitBreaker circuitBreaker, Collection<StateTransmitEventConsumer> eventConsumers) {
        if (eventConsumers != null) {
            circuitBreaker.registerEventConsumer(eventConsumers);
        }
    }

    public static String generateCircuitBreakerExceptionMsg(String targetNamespaceId, String serviceName, String method, String api) {
        TsfCircuitBreakerIsolationLevelEnum isolationLevel = CircuitBreakerService.getInstance().getServiceCircuitIsolationLevel(targetNamespaceId, serviceName);
        StringBuilder sb = new StringBuilder("[Circuit Breaker Exception]")
                .append("IsolationLevel = ").append(isolationLevel)
                .append(", Target NamespaceId =").append(targetNamespaceId)
                .append(", Service = ").append(serviceName);

        // The API and method are added only for API-level isolation, since service and instance
        // breakers do not depend on them.
        if (isolationLevel == TsfCircuitBreakerIsolationLevelEnum.API) {
            sb.append(", API=").append(api)
                    .append(", Method=").append(method);
        }

        return sb
                .append("'s circuit-breaker is in OPEN state.")
                .toString();
    }

    public static String getFormatApi(String path, String method) {
        return new StringBuilder()
                .append("(path='").append(path).append('\'')
                .append(", method='").append(method).append('\'')
                .append(')')
                .toString();
    }

    public static String getApiCircuitBreakerName(String targetNamespaceId, String serviceName, String path, String method) {
        // For example, "ns", "svc", "/a" and "GET" give "ns#svc#(path='/a', method='GET')".
        return targetNamespaceId + "#" + serviceName + "#" + getFormatApi(path, method);
    }

    public static String getInstanceCircuitBreakerName(String host, int port) {
        // The host passes through IPAddressUtil.getIpCompatible before ":" and the port are
        // appended.
        return IPAddressUtil.getIpCompatible(host) + ":" + port;
    }

    public static String getServiceCircuitBreakerName(String targetNamespaceId, String serviceName) {
        return targetNamespaceId + "#" + serviceName;
    }

    public static boolean isPathParamApi(String circuitBreakerName) {
        if (StringUtils.isEmpty(circuitBreakerName)) {
            return false;
        }
        // indexOf gives -1 when a brace is absent, so this is true when a '}' exists and any '{'
        // comes before it; "/a/{id}" gives 3 - 6 = -3, true, while a name without braces gives 0,
        // false.
        return circuitBreakerName.indexOf('{') - circuitBreakerName.indexOf('}') < 0;
    }
}
