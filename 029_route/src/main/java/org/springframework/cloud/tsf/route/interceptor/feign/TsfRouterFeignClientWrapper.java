/*
 * Feign client that wraps another client. Unless the current call is marked as crossing to another
 * namespace, it stores the request URL's host as the downstream service name in the shared
 * context, delegates the call, and then clears the route random number held for this request.
 */
package org.springframework.cloud.tsf.route.interceptor.feign;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.util.RequestRouteDestRandomValueUtil;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.instrument.feign.TsfFeignClient;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

public class TsfRouterFeignClientWrapper extends TsfFeignClient {
    private static final Logger logger = LoggerFactory.getLogger(TsfRouterFeignClientWrapper.class);
    public TsfRouterFeignClientWrapper(final Client client) {
        super(client);
        logger.info("[TSF ROUTER] TsfRouterFeignClientWrapper wrapped client:{}. ", client);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // On this path the host is not recorded and the route random number is not cleared; the
        // call goes straight to the wrapped client.
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Tsf Route Feign Client Wrapper request isTransToOtherNamespace, no need to perform this wrapper");
            }

            return client.execute(request, options);
        }

        try {
            URL url = new URL(request.url());
            String host = url.getHost();
            logger.debug("tsf route feign client aop to get downstream service name: {}", host);

            // 将本次调用的 downstream service name 存储到 tsf context 中
            TsfContextCore.updateValidDownstreamServiceName(host);
        } catch (Throwable t) {
            // A malformed URL or a context failure is only logged; the request is still sent and
            // the stored name is left as it was.
            logger.error("tsf route feign client aop to get downstream service name occur exception", t);
        }

        // If the delegate throws an IOException, it propagates before the clearing step below
        // runs.
        Response response = client.execute(request, options);

        // 拿到 response 后清理路由随机数字，等待下次的调用
        RequestRouteDestRandomValueUtil.clearRouteRandomNum();

        return response;
    }
}
