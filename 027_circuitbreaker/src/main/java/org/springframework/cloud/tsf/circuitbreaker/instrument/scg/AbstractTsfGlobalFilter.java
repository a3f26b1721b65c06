package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * A global filter that runs doFilter only when shouldFilter accepts the exchange, and passes it on otherwise.
 */
public abstract class AbstractTsfGlobalFilter implements GlobalFilter, Ordered {

    public abstract boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain);

    public abstract Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain);

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return shouldFilter(exchange, chain) ? doFilter(exchange, chain) : chain.filter(exchange);
    }
}
