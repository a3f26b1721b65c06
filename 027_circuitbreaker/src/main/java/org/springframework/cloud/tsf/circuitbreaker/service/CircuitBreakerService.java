/*
 * Keeps one process-wide registry that maps each namespace and service key to that service's rule
 * and its lazily created breakers. Reports enter through handleFailedServiceRequest or
 * handleSuccessfulServiceRequest. These resolve a breaker with getCircuitBreaker, which picks a
 * breaker name from the isolation level and creates the breaker on first use, and then feed it the
 * outcome. Both maps are concurrent, so rule updates from the loader and reports from request
 * threads can interleave. Replacing a rule discards that service's breakers, so their counts
 * restart from CLOSED.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

/**
 * Holds the rule of each target service (namespace and service) and its breakers, one per service, instance
 * or API as the rule's isolation level says. Reports for services without a rule are ignored.
 */
public class CircuitBreakerService {

    private static final Logger logger = LoggerFactory.getLogger(CircuitBreakerService.class);

    /**
     * Created eagerly at class load. The auto-configuration supplies the event consumers
     * afterwards through setEventConsumers.
     */
    private static final CircuitBreakerService INSTANCE = new CircuitBreakerService();

    private final Map<String, ServiceCircuitBreakers> services = new ConcurrentHashMap<>();

    /**
     * Volatile so request threads that create breakers see the list set on the configuration
     * thread.
     */
    private volatile Collection<StateTransmitEventConsumer> eventConsumers;

    public static CircuitBreakerService getInstance() {
        return INSTANCE;
    }

    public void setEventConsumers(Collection<StateTransmitEventConsumer> eventConsumers) {
        this.eventConsumers = eventConsumers;
    }

    /**
     * Each rule takes effect with fresh breakers for its service.
     */
    public void updateCircuitBreakerRule(List<CircuitBreakerRule> rules) {
        // An empty list changes nothing. Services missing from the list keep their old rule, since
        // only disableCircuitBreaker removes one. When two rules name the same target, the later
        // one wins.
        for (CircuitBreakerRule rule : rules) {
            logger.info("[TSF CIRCUIT BREAKER] apply rule {}", rule);
            // The entry is replaced even when the rule is unchanged, which throws away the old
            // breakers and their state.
            services.put(CircuitBreakerUtil.append(rule.getTargetNamespaceId(), rule.getTargetServiceName()),
                    new ServiceCircuitBreakers(rule));
        }
    }

    public void disableCircuitBreaker(String targetNamespaceId, String serviceName) {
        logger.info("[TSF CIRCUIT BREAKER] disable circuit breaker of {}", CircuitBreakerUtil.getServiceCircuitBreakerName(targetNamespaceId, serviceName));
        // Later reports for this service find no entry and are ignored. Removing a key that is not
        // present does nothing.
        services.remove(CircuitBreakerUtil.append(targetNamespaceId, serviceName));
    }

    public TsfCircuitBreakerIsolationLevelEnum getServiceCircuitIsolationLevel(String targetNamespaceId, String serviceName) {
        ServiceCircuitBreakers breakers = services.get(CircuitBreakerUtil.append(targetNamespaceId, serviceName));
        return breakers == null ? null : breakers.rule.getIsolationLevel();
    }

    /**
     * The breaker a request to this service, method, API and instance reports to; null when the service has
     * no rule (or, under instance isolation, the instance is unknown).
     */
    public TsfCircuitBreaker getCircuitBreaker(String targetNamespaceId, String serviceName, String method, String api, Server instance) {
        ServiceCircuitBreakers breakers = services.get(CircuitBreakerUtil.append(targetNamespaceId, serviceName));
        if (breakers == null) {
            return null;
        }
        String name;
        switch (breakers.rule.getIsolationLevel()) {
            case INSTANCE:
                // Under instance isolation, a report without a known instance has no breaker and
                // is dropped.
                if (instance == null) {
                    return null;
                }
                // The name uses only host and port, but the map belongs to one service. So the
                // same host and port under two services still gets two separate breakers.
                name = CircuitBreakerUtil.getInstanceCircuitBreakerName(instance.getHost(), instance.getPort());
                break;
            case API:
                // Method and API are both part of the name, so GET /orders and POST /orders count
                // separately.
                name = CircuitBreakerUtil.getApiCircuitBreakerName(targetNamespaceId, serviceName, api, method);
                break;
            default:
                name = CircuitBreakerUtil.getServiceCircuitBreakerName(targetNamespaceId, serviceName);
        }
        // computeIfAbsent is atomic per key on a ConcurrentHashMap. Threads reporting the first
        // outcome together therefore share one breaker, and consumers are registered on it once.
        return breakers.circuitBreakers.computeIfAbsent(name, n -> {
            TsfCircuitBreaker circuitBreaker = new TsfCircuitBreaker(n, breakers.rule);
            CircuitBreakerUtil.registerConsumer(circuitBreaker, eventConsumers);
            return circuitBreaker;
        });
    }

    public void handleFailedServiceRequest(String targetNamespaceId, String serviceName, String method, String api,
                                           Server instance, Throwable t) {
        TsfCircuitBreaker circuitBreaker = getCircuitBreaker(targetNamespaceId, serviceName, method, api, instance);
        if (circuitBreaker != null) {
            // The state is read before and after the report so the warning is logged only on the
            // report that moves the breaker into OPEN, not on later ones.
            CircuitBreaker.State before = circuitBreaker.getState();
            circuitBreaker.onError(t);
            if (before != CircuitBreaker.State.OPEN && circuitBreaker.getState() == CircuitBreaker.State.OPEN) {
                logger.warn(CircuitBreakerUtil.generateCircuitBreakerExceptionMsg(targetNamespaceId, serviceName, method, api));
            }
        }
    }

    public void handleSuccessfulServiceRequest(String targetNamespaceId, String serviceName, String method, String api,
                                               long responseTime, Server instance) {
        TsfCircuitBreaker circuitBreaker = getCircuitBreaker(targetNamespaceId, serviceName, method, api, instance);
        if (circuitBreaker != null) {
            // responseTime is in milliseconds and is compared with the rule's slow-call threshold.
            circuitBreaker.onSuccess(responseTime);
        }
    }

    /**
     * Pairs a rule with the breakers built from it. A rule change creates a new instance instead
     * of mutating this one.
     */
    private static class ServiceCircuitBreakers {

        final CircuitBreakerRule rule;

        final Map<String, TsfCircuitBreaker> circuitBreakers = new ConcurrentHashMap<>();

        ServiceCircuitBreakers(CircuitBreakerRule rule) {
            this.rule = rule;
        }
    }
}
