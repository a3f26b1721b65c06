/*
 * Resolves the downstream server and target namespace for a gateway request and stores them as
 * exchange attributes for the circuit breaker filter to read. It takes both from the thread-bound
 * CircuitBreakerInstrumentHelper, first filling them in when the exchange is not in TSF route
 * mode. It then clears the helper and rejects the request when either value is missing.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import com.netflix.loadbalancer.Server;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class TsfGatewayCircuitBreakerStatusRecordFilter extends AbstractTsfGlobalFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayCircuitBreakerStatusRecordFilter.class);

    @Override
    public int getOrder() {
        return 10101;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return !exchange.getAttributeOrDefault("tsf_gateway_external_api_proxy", false);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        
        // The attribute defaults to true, so the URL-based fallback runs only when route mode is
        // explicitly false.
        boolean isTsfGatewayRouteMode = exchange.getAttributeOrDefault("tsf_gateway_route_mode", true);
        if (!isTsfGatewayRouteMode) {
            URI url = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
            String schemePrefix = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_SCHEME_PREFIX_ATTR);
            // Only a direct URL gets a server built from it; a load-balanced request, marked by an
            // lb scheme or scheme prefix, is skipped. For example, scheme http, host svc-a and
            // port 8080 give a server with those three values, and a URL with no explicit port
            // gives -1 from URI.getPort.
            if (!"lb".equals(url.getScheme()) && !"lb".equals(schemePrefix)) {
                // An instance already held by the helper is kept; the URL only fills a gap.
                if (CircuitBreakerInstrumentHelper.getDownstreamInstance() == null) {
                    Server instance = new Server(url.getScheme(), url.getHost(), url.getPort());
                    CircuitBreakerInstrumentHelper.putDownstreamInstance(instance);
                }
            }
            
            String namespaceId = GatewayModeHolder.getDownstreamNamespaceId();
            // As with the instance, the namespace from GatewayModeHolder is used only when the
            // helper has none.
            if (StringUtils.isEmpty(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId())) {
                CircuitBreakerInstrumentHelper.putDownstreamNamespaceId(namespaceId);
            }
        }
        
        Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
        String targetNamespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
        // From here the exchange carries them: the thread's values must not reach the next request it handles.
        CircuitBreakerInstrumentHelper.clear();
        if (instance == null) {
            // Thrown synchronously from doFilter rather than returned as an error Mono.
            throw new TsfCircuitBreakerException("[TSF CIRCUIT BREAKER ERROR] Server instance is null");
        }
        
        if (StringUtils.isEmpty(targetNamespaceId)) {
            throw new TsfCircuitBreakerException("[TSF CIRCUIT BREAKER ERROR] TargetNamespaceId is null");
        }
        
        // These keys match the ones the circuit breaker filter reads when the response is written
        // or the chain errors.
        exchange.getAttributes().put("tsfGatewayServiceInstance", instance);
        exchange.getAttributes().put("tsfGatewayTargetNamespaceId", targetNamespaceId);
        
        return chain.filter(exchange);
    }

}
