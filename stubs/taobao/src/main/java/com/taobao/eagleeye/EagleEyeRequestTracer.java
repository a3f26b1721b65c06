// Stand-in for the tracer's servlet helper: the caller's address, preferring proxy headers.
package com.taobao.eagleeye;

import javax.servlet.http.HttpServletRequest;

public class EagleEyeRequestTracer {
    public static String getRemoteAddress(HttpServletRequest request) {
        String ip = request.getHeader("X-Real-IP");
        if (ip == null || ip.isEmpty()) {
            ip = request.getHeader("X-Forwarded-For");
            if (ip != null && ip.contains(",")) {
                ip = ip.substring(0, ip.indexOf(',')).trim();
            }
        }
        return ip == null || ip.isEmpty() ? request.getRemoteAddr() : ip;
    }
}
