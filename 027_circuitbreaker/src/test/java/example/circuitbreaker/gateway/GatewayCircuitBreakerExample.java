package example.circuitbreaker.gateway;

import example.circuitbreaker.Backend;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.embedded.netty.NettyReactiveWebServerFactory;
import org.springframework.cloud.gateway.config.GatewayClassPathWarningAutoConfiguration;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * A Gateway host on :8081 routing /backend/** (service "backend" in namespace ns-1) to a Backend on :8092.
 * Rules come from Consul KV circuitbreaker/ns-1/gateway-example/ (Consul at 127.0.0.1:8500); transitions print.
 * Runs reactive on Netty; the test classpath also holds Zuul's Spring MVC, which the Gateway's check refuses.
 */
@SpringBootApplication(exclude = GatewayClassPathWarningAutoConfiguration.class)
public class GatewayCircuitBreakerExample {

    public static final String[] PROPERTIES = {
            "spring.application.name=gateway-example",
            "tsf_namespace_id=ns-1",
            "spring.cloud.gateway.routes[0].id=backend",
            "spring.cloud.gateway.routes[0].predicates[0]=Path=/backend/**",
            "spring.cloud.gateway.routes[0].filters[0]=StripPrefix=1",
            "spring.cloud.consul.host=127.0.0.1"};

    public static void main(String[] args) throws Exception {
        new Backend(8092);
        new SpringApplicationBuilder(GatewayCircuitBreakerExample.class).web(WebApplicationType.REACTIVE).properties(PROPERTIES)
                .properties("server.port=8081", "spring.cloud.gateway.routes[0].uri=http://127.0.0.1:8092").run(args);
    }

    @Bean
    public NettyReactiveWebServerFactory nettyReactiveWebServerFactory() {
        return new NettyReactiveWebServerFactory();
    }

    /**
     * Stands in for the host's own routing: direct (not TSF) route mode, the route's service and API, and the
     * namespace it routes into.
     */
    @Bean
    public GlobalFilter downstreamFilter() {
        return new DownstreamFilter();
    }

    /**
     * Stands in for the host's own routing: direct (not TSF) route mode, the route's service and API, and the
     * namespace it routes into, before the circuit breaker's filters look for them.
     */
    static class DownstreamFilter implements GlobalFilter, Ordered {

        @Override
        public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
            Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
            exchange.getAttributes().put("tsf_gateway_route_mode", false);
            exchange.getAttributes().put("TsfContextApiServiceName", route.getId());
            exchange.getAttributes().put("tsf_gateway_request_api", exchange.getRequest().getPath().value());
            GatewayModeHolder.putDownstreamNamespaceId("ns-1");
            return chain.filter(exchange);
        }

        @Override
        public int getOrder() {
            return 0;
        }
    }

    @Bean
    public StateTransmitEventConsumer printTransitions() {
        return event -> System.out.println("circuit breaker " + event.getCircuitBreakerName() + ": " + event.getStateTransition());
    }
}
