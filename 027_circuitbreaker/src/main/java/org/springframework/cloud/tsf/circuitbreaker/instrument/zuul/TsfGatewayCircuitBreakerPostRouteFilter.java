/*
 * Runs as a Zuul route filter after the remote call and reports its outcome to the
 * CircuitBreakerService singleton. A status of 400 or above, a missing response in TSF route mode,
 * or any error while reporting counts as a failure, and anything else as a success with its
 * response time. The downstream instance and namespace come from the thread-bound
 * CircuitBreakerInstrumentHelper, the service, API and method from TsfContextCore, and the start
 * time from the request context. The finally block resets the routing state and clears the helper
 * on every run that gets past reading the start time.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.zuul;

import com.netflix.loadbalancer.Server;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.constant.TsfCircuitBreakerConstant;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.util.Assert;

public class TsfGatewayCircuitBreakerPostRouteFilter extends ZuulFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayCircuitBreakerPostRouteFilter.class);

    @Override
    public String filterType() {
        return "route";
    }

    @Override
    public int filterOrder() {
        return 11;
    }

    // 非外部API代理且需要转发响应时才执行本过滤器
    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // A request whose Zuul response is switched off is not reported.
        return !ctx.getBoolean("tsf_gateway_external_api_proxy", Boolean.FALSE) && ctx.sendZuulResponse();
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext context = RequestContext.getCurrentContext();
        
        Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
        String targetNamespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
        String serviceName = TsfContextCore.getDownstreamServiceName();
        String api = TsfContextCore.getDownstreamApi();
        String method = TsfContextCore.getRequestHttpMethod();
        // The start time must already be in the context as a Long; if it is missing, the cast or
        // unboxing throws here, before the try and finally blocks.
        long startTime = (Long) context.get("preRouteTime");

        try {
            boolean isTsfRouteMode = context.getBoolean("tsf_gateway_route_mode", true);
            ClientHttpResponse resp = (ClientHttpResponse) context.get("zuulResponse");
            
            // Outside TSF route mode a missing response is not reported at all.
            if (!isTsfRouteMode && resp == null) {
                return null;
            }
            
            // In TSF route mode a missing response throws here and is reported as a failure by the
            // catch below.
            Assert.notNull(resp, "call remote service response may not be null");

            HttpStatus status = resp.getStatusCode();
            if (status.value() >= HttpStatus.BAD_REQUEST.value()) {
                CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method,
                        api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
            } else {
                // For example, a preRouteTime of 5000 and a current time of 5120 report 120 ms.
                long responseTime = System.currentTimeMillis() - startTime;
                CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(targetNamespaceId, serviceName,
                        method, api, responseTime, instance);
            }
        } catch (Exception e) {
            logger.warn("[TSF CIRCUIT BREAKER ERROR] TsfGatewayCircuitBreakerAfterRouteFilter invoke error.", e);
            // A reporting error is itself reported as a failure; the nested catch keeps a second
            // error from escaping before the finally block runs.
            try {
                CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method,
                        api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
            } catch (Exception ex) {
                logger.warn("[TSF CIRCUIT BREAKER ERROR] handleFailedServiceRequest occur error.", ex);
            }
        } finally {
            // 路由流程结束之后，还原请求路由状态
            context.set("isInRoutingState", Boolean.FALSE);
            // The request ends here: its downstream instance and namespace must not reach the next request on this thread.
            CircuitBreakerInstrumentHelper.clear();
        }
        return null;
    }

}
