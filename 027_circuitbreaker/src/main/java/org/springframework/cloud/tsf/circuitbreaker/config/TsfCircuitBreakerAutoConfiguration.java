/*
 * Wires the circuit breaker into a Spring host. Construction copies the Environment into a static
 * field, which the static getters and the Consul client bean read, so those getters work only
 * after this configuration has been created. It also hands every StateTransmitEventConsumer bean
 * to the CircuitBreakerService singleton. The Zuul and Gateway filter sets depend only on which
 * classes are present, so a classpath holding both registers both.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import com.netflix.zuul.ZuulFilter;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.instrument.scg.TsfGatewayCircuitBreakerFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.scg.TsfGatewayCircuitBreakerStatusRecordFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.zuul.TsfGatewayCircuitBreakerPostRouteFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.zuul.TsfGatewayCircuitBreakerPreRouteFilter;
import org.springframework.cloud.tsf.circuitbreaker.rule.TsfCircuitBreakerConsulKVLoader;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;

/**
 * Registers the rule loader (on the @TsfScheduled scheduler thread), the Consul client it reads with, the
 * StateTransmitEventConsumer beans with CircuitBreakerService, and the Zuul or Gateway filters of the host.
 * Settings: tsf_namespace_id and spring.application.name name the rules' KV folder,
 * spring.cloud.consul.host/port (localhost:8500) the Consul agent, spring.cloud.consul.discovery.acl-token
 * its token.
 */
@Configuration(proxyBeanMethods = false)
@EnableTsfScheduling
public class TsfCircuitBreakerAutoConfiguration {

    /**
     * Static so code without a bean reference can read settings through the getters. If more than
     * one instance is created, the last constructor call wins.
     */
    private static Environment environment;

    public TsfCircuitBreakerAutoConfiguration(Environment environment, ObjectProvider<StateTransmitEventConsumer> eventConsumers) {
        TsfCircuitBreakerAutoConfiguration.environment = environment;
        // orderedStream sorts the consumers by their @Order or Ordered value. The list replaces
        // any earlier one in the service, which attaches consumers only when it creates a breaker,
        // so breakers made before this call keep whatever they were given then.
        CircuitBreakerService.getInstance().setEventConsumers(eventConsumers.orderedStream().collect(Collectors.toList()));
    }

    /**
     * This getter and the two below return null when the property is unset.
     */
    public static String getAclToken() {
        return environment.getProperty("spring.cloud.consul.discovery.acl-token");
    }

    public static String getNamespaceId() {
        return environment.getProperty("tsf_namespace_id");
    }

    public static String getApplicationName() {
        return environment.getProperty("spring.application.name");
    }

    /**
     * A TsfConsulClient bean declared by the application replaces this one, and the loader below
     * then uses that bean.
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfConsulClient tsfConsulClient() {
        // The port string is converted to an Integer, so a non-numeric value fails at startup.
        // With neither property set the client targets localhost:8500.
        return new TsfConsulClient(environment.getProperty("spring.cloud.consul.host", "localhost"),
                environment.getProperty("spring.cloud.consul.port", Integer.class, 8500));
    }

    @Bean
    public TsfCircuitBreakerConsulKVLoader tsfCircuitBreakerConsulKVLoader(TsfConsulClient tsfConsulClient) {
        return new TsfCircuitBreakerConsulKVLoader(tsfConsulClient);
    }

    /**
     * Registered only when Zuul's ZuulFilter class can be loaded. The pre-route and post-route
     * filters are meant to run as a pair.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(ZuulFilter.class)
    static class ZuulFilterConfiguration {

        @Bean
        public TsfGatewayCircuitBreakerPreRouteFilter tsfGatewayCircuitBreakerPreRouteFilter() {
            return new TsfGatewayCircuitBreakerPreRouteFilter();
        }

        @Bean
        public TsfGatewayCircuitBreakerPostRouteFilter tsfGatewayCircuitBreakerPostRouteFilter() {
            return new TsfGatewayCircuitBreakerPostRouteFilter();
        }
    }

    /**
     * Registered only when Spring Cloud Gateway's GlobalFilter class is present. It adds the
     * status-record filter and the circuit breaker filter.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(GlobalFilter.class)
    static class GatewayFilterConfiguration {

        @Bean
        public TsfGatewayCircuitBreakerStatusRecordFilter tsfGatewayCircuitBreakerStatusRecordFilter() {
            return new TsfGatewayCircuitBreakerStatusRecordFilter();
        }

        @Bean
        public TsfGatewayCircuitBreakerFilter tsfGatewayCircuitBreakerFilter() {
            return new TsfGatewayCircuitBreakerFilter();
        }
    }
}
