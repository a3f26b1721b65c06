package example.circuitbreaker.zuul;

import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;
import com.netflix.zuul.ZuulFilter;

import example.circuitbreaker.Backend;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.context.annotation.Bean;

/**
 * A Zuul host on :8080 routing /backend/** (Ribbon, service "backend" in namespace ns-1) to a Backend on :8091.
 * Rules come from Consul KV circuitbreaker/ns-1/zuul-example/ (Consul at 127.0.0.1:8500); transitions print.
 */
@SpringBootApplication
@EnableZuulProxy
public class ZuulCircuitBreakerExample {

    public static final String[] PROPERTIES = {
            "spring.application.name=zuul-example",
            "tsf_namespace_id=ns-1",
            "spring.cloud.gateway.enabled=false",
            "zuul.routes.backend.path=/backend/**",
            "zuul.routes.backend.service-id=backend",
            "ribbon.eureka.enabled=false",
            "backend.ribbon.NFLoadBalancerRuleClassName=example.circuitbreaker.zuul.ZuulCircuitBreakerExample$DownstreamInstanceRule",
            "spring.cloud.consul.host=127.0.0.1"};

    public static void main(String[] args) throws Exception {
        new Backend(8091);
        new SpringApplicationBuilder(ZuulCircuitBreakerExample.class).properties(PROPERTIES)
                .properties("server.port=8080", "backend.ribbon.listOfServers=127.0.0.1:8091").run(args);
    }

    /**
     * Stands in for the host's own routing, which puts the namespace it routes into before the route filters run.
     */
    @Bean
    public ZuulFilter downstreamNamespaceFilter() {
        return new ZuulFilter() {
            @Override
            public String filterType() {
                return "pre";
            }

            @Override
            public int filterOrder() {
                return 0;
            }

            @Override
            public boolean shouldFilter() {
                return true;
            }

            @Override
            public Object run() {
                CircuitBreakerInstrumentHelper.putDownstreamNamespaceId("ns-1");
                return null;
            }
        };
    }

    /**
     * Stands in for the host's own load balancing, which puts the instance Ribbon chose for the request.
     */
    public static class DownstreamInstanceRule extends RoundRobinRule {

        @Override
        public Server choose(Object key) {
            Server server = super.choose(key);
            CircuitBreakerInstrumentHelper.putDownstreamInstance(server);
            return server;
        }
    }

    @Bean
    public StateTransmitEventConsumer printTransitions() {
        return event -> System.out.println("circuit breaker " + event.getCircuitBreakerName() + ": " + event.getStateTransition());
    }
}
