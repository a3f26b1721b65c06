/*
 * Continues or starts an EagleEye trace for each incoming Spring MVC request. preHandle builds the
 * RPC context from the EagleEye headers and installs it, then records the server receive with URL,
 * method and client IP. afterCompletion closes that server span with response size and HTTP
 * status. postHandle does nothing, so the span covers everything from before the handler until the
 * request completes.
 */
package org.springframework.cloud.aliware.eagleeye.web;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.EagleEyeRequestTracer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class EagleEyeHandlerInterceptor implements HandlerInterceptor {
    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o) throws Exception {
        String traceId = httpServletRequest.getHeader("EagleEye-TraceId");
        // A missing or empty header means this server is the first hop, so a new trace id is
        // generated.
        if (StringUtils.isEmpty(traceId)) {
            traceId = EagleEye.generateTraceId(null);
        }
        String rpcId = httpServletRequest.getHeader("EagleEye-RpcId");
        // With no caller-supplied rpc id, the fixed root value "9" is used.
        if (StringUtils.isEmpty(rpcId)) {
            rpcId = "9";
        }
        String userData = httpServletRequest.getHeader("EagleEye-UserData");
        Map<String, String> context = new HashMap<String, String>();
        context.put("traceId", traceId);
        context.put("rpcId", rpcId);
        // User data has no fallback, so the map may hold null when the header is absent.
        context.put("eagleEyeUserData", userData);
        EagleEye.setRpcContext(context);

        String url = getRequestUrl(httpServletRequest);
        String method = getRequestMethod(httpServletRequest);
        String clientIp = EagleEyeRequestTracer.getRemoteAddress(httpServletRequest);
        EagleEye.rpcServerRecv(url, method);
        EagleEye.remoteIp(clientIp);
        // Always true: tracing never blocks a request.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, Exception e) throws Exception {
        EagleEye.responseSize(httpServletResponse.getBufferSize());
        EagleEye.attribute("rpcName", "HTTP");
        // The status goes out as a decimal string, e.g. 404 becomes "404".
        EagleEye.rpcServerSend(getStatusCode(httpServletResponse), 92);
    }


    private String getRequestUrl(HttpServletRequest httpRequest) {
        // getRequestURL gives scheme, host, port and path without the query string; when it is
        // null, only the request URI path is used.
        StringBuffer sb = httpRequest.getRequestURL();
        String url;
        if (sb != null) {
            url = sb.toString();
        } else {
            url = httpRequest.getRequestURI();
        }
        return url;
    }

    private String getRequestMethod(HttpServletRequest httpRequest) {
        String method = httpRequest.getMethod();
        // A null or empty method is reported as "UNKNOWN".
        if (StringUtils.isEmpty(method)) {
            method = "UNKNOWN";
        }
        return method;
    }

    private String getStatusCode(HttpServletResponse response) {
        int status = response.getStatus();
        return Integer.toString(status);
    }
}
