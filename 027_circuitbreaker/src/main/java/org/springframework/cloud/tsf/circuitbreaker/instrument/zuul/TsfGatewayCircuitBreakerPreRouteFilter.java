/*
 * Records the downstream call context used for circuit breaking, as a Zuul route filter at order 9
 * that runs only while the response is still being sent and the request is not an external API
 * proxy call. When route mode is off and no serviceId exists, it takes the serviceId from the
 * route host and stores the downstream instance and namespace. It then derives the service name,
 * API path and HTTP method and puts them in TsfContextCore. Last, it stamps the request context
 * with a pre-route time and a routing-state flag.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.zuul;

import com.netflix.loadbalancer.Server;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.util.Assert;
import org.springframework.web.util.UriUtils;

/**
 * 计算熔断上下文参数
 *
 */
public class TsfGatewayCircuitBreakerPreRouteFilter extends ZuulFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayCircuitBreakerPreRouteFilter.class);

    public TsfGatewayCircuitBreakerPreRouteFilter() {
    }

    @Override
    public String filterType() {
        return "route";
    }

    @Override
    public int filterOrder() {
        return 9;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        return !(ctx.getBoolean("tsf_gateway_external_api_proxy", false)) && ctx.sendZuulResponse();
    }

    @Override
    public Object run() {
        final RequestContext context = RequestContext.getCurrentContext();

        HttpServletRequest request = context.getRequest();

        // The flag defaults to true, so the route-host fallback below runs only when an earlier
        // step set it to false.
        boolean isTsfGatewayRouteMode = context.getBoolean("tsf_gateway_route_mode", true);

        String serviceId = (String) context.get("serviceId");

        if (!isTsfGatewayRouteMode && StringUtils.isBlank(serviceId)) {
            final URL url = context.getRouteHost();
            if (url != null) {
                // The authority keeps any explicit port, e.g. a host "svc:8080" gives serviceId
                // "svc:8080".
                serviceId = url.getAuthority();
                context.set("serviceId", serviceId);
                Server instance = new Server(url.getProtocol(), url.getHost(),
                        url.getPort());
                CircuitBreakerInstrumentHelper.putDownstreamInstance(instance);
            }

            String namespaceId = GatewayModeHolder.getDownstreamNamespaceId();
            // An already stored namespace wins; the gateway value only fills an empty one.
            if (StringUtils.isEmpty(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId())) {
                CircuitBreakerInstrumentHelper.putDownstreamNamespaceId(namespaceId);
            }
        }

        // In route mode a missing serviceId fails here with IllegalArgumentException.
        Assert.notNull(serviceId, "serviceId may not be null");

        String api = buildZuulRequestURI(request);

        String serviceName = null;
        String method = null;

        // "svc" gives "svc"; "ns/svc" and "/svc" both give "svc"; "a/b/c" gives "b".
        String[] uriArr = serviceId.split("/");

        if (uriArr.length < 2) {
            serviceName = uriArr[0];
        } else {
            serviceName = uriArr[1];
        }

        // 服务端类型(METHOD)
        method = request.getMethod() == null ? "GET" : request.getMethod();

        // 下游服务名称
        TsfContextCore.putDownstreamServiceName(serviceName);

        // 下游服务API
        TsfContextCore.putDownstreamApi(api);

        // HTTP方法
        TsfContextCore.putRequestHttpMethod(method);

        //记录gateway请求到provider的时间戳
        context.set("preRouteTime", System.currentTimeMillis());

        // 是否进入routing状态
        context.set("isInRoutingState", true);

        return null;
    }

    private String buildZuulRequestURI(HttpServletRequest request) {
        final RequestContext context = RequestContext.getCurrentContext();
        String uri = request.getRequestURI();

        // A requestURI set by earlier filters takes precedence over the raw servlet URI, which
        // stays the fallback if encoding throws.
        String contextURI = (String) context.get("requestURI");
        if (contextURI != null) {
            try {
                uri = UriUtils.encodePath(contextURI, characterEncoding(request));
            } catch (Exception e) {
                logger.debug("unable to encode uri path from context, falling back to uri from request",
                        e);
            }
        }
        // One pass only: "/a//b" becomes "/a/b", but "///" becomes "//".
        uri = uri.replace("//", "/");
        return uri;
    }

    private String characterEncoding(HttpServletRequest request) {
        return (request.getCharacterEncoding() != null) ? request.getCharacterEncoding()
                : "ISO-8859-1";
    }


}
