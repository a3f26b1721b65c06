/*
 * Reports the outcome of each proxied gateway request to the CircuitBreakerService singleton.
 * doFilter wraps the response in a decorator whose writeWith judges the HTTP status once the body
 * is written. It also adds an error mapper on the downstream chain that reports
 * ResponseStatusException and TsfCircuitBreakerException failures. Both paths read the target
 * instance and namespace from exchange attributes that the status record filter stores later in
 * the chain.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import com.netflix.loadbalancer.Server;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.tsf.circuitbreaker.constant.TsfCircuitBreakerConstant;
import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class TsfGatewayCircuitBreakerFilter extends AbstractTsfGlobalFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayCircuitBreakerFilter.class);

    @Override
    public int getOrder() {
        // Lower order values run earlier, so this filter wraps the chain before the status record
        // filter (order 10101) sets the attributes it later reads.
        return -2;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Skips requests marked as external API proxies; an exchange without the attribute
        // defaults to false and is filtered.
        return !exchange.getAttributeOrDefault("tsf_gateway_external_api_proxy", false);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {

        ServerHttpResponse originalResponse = exchange.getResponse();
        // Taken before the chain runs, so the success response time spans the downstream call up
        // to the first body write; for example, a start of 1000 and a write at 1250 report 250 ms.
        long startTime = System.currentTimeMillis();
        
        ServerHttpResponseDecorator decoratedResponse = new ServerHttpResponseDecorator(originalResponse) {
            @Override
            public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
                // Attributes are read at write time, after later filters have set them;
                // getRequiredAttribute throws when the API or service name is absent, and these
                // reads sit outside the try block.
                String api = exchange.getRequiredAttribute("tsf_gateway_request_api");
                String serviceName = exchange.getRequiredAttribute("TsfContextApiServiceName");
                String method = exchange.getRequest().getMethodValue();
                Server instance = exchange.getAttribute("tsfGatewayServiceInstance");
                String targetNamespaceId = exchange.getAttribute("tsfGatewayTargetNamespaceId");
                logger.debug("CircuitBreaker handle start, targetNamespaceId is {}, serviceName is {}", targetNamespaceId, serviceName);
                
                try {
                    HttpStatus status = getStatusCode();
                    // Any status of 400 or above counts as a failure reported with the shared mock
                    // exception, so a 503 fails the call while a 200 or 302 is a success with its
                    // elapsed time.
                    if (status.value() >= HttpStatus.BAD_REQUEST.value()) {
                        CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName,
                                method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
                    } else {
                        long responseTime = System.currentTimeMillis() - startTime;
                        CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(targetNamespaceId,
                                serviceName, method, api, responseTime, instance);
                    }
                } catch (Exception e) {
                    logger.warn("[TSF CIRCUIT BREAKER ERROR] TsfGatewayCircuitBreakerAfterRouteFilter invoke error.", e);
                    // An error while judging or reporting the status still counts as a failed
                    // request; the nested catch keeps a second reporting error from stopping the
                    // body write.
                    try {
                        CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName,
                                method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
                    } catch (Exception ex) {
                        logger.warn("[TSF CIRCUIT BREAKER ERROR] handleFailedServiceRequest occur error.", ex);
                    }
                }

                // The body is passed on whatever the reporting outcome was.
                return super.writeWith(body);
            }
        };

        // The mutated exchange carries the decorated response to the rest of the chain; the mapper
        // returns the same throwable, so reporting never changes the error its caller sees.
        return chain.filter(exchange.mutate().response(decoratedResponse).build()).onErrorMap(t -> {
            try {
                String api = exchange.getRequiredAttribute("tsf_gateway_request_api");
                String serviceName = exchange.getRequiredAttribute("TsfContextApiServiceName");
                String method = exchange.getRequest().getMethodValue();
                Server instance = exchange.getAttribute("tsfGatewayServiceInstance");
                String targetNamespaceId = exchange.getAttribute("tsfGatewayTargetNamespaceId");
                // Only these two exception types are reported; other errors pass through
                // unreported.
                if (t instanceof ResponseStatusException || t instanceof TsfCircuitBreakerException) {
                    logger.debug("Report ResponseStatusException to CircuitBreakerService");
                    CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName,
                            method, api, instance, t);
                }
            } catch (Exception e) {
                logger.warn("[TSF CIRCUIT BREAKER ERROR] handleFailedServiceRequest occur error.", e);
            } catch (Throwable e) {
                // 上报失败不影响原始异常的传递
            }
            return t;
        });
    }

}
