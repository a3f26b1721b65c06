// Stand-in for the tracer's per-thread context: one span of a trace (trace id, rpc id, user data,
// the parent span, and what is recorded about the call until the span is finished).
package com.taobao.eagleeye;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RpcContext_inner {
    final String traceId;
    final String rpcId;
    final RpcContext_inner parent;
    final Map<String, String> userData = new LinkedHashMap<>();
    final Map<String, String> attributes = new LinkedHashMap<>();
    final AtomicInteger children = new AtomicInteger();
    String kind;
    String serviceName;
    String methodName;
    String remoteIp;
    long responseSize = -1;
    long startTime;

    RpcContext_inner(String traceId, String rpcId, RpcContext_inner parent) {
        this.traceId = traceId;
        this.rpcId = rpcId;
        this.parent = parent;
    }

    public RpcContext_inner getParentRpcContext() {
        return parent;
    }

    public String exportPrintableUserData() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : userData.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    void importPrintableUserData(String data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        for (String pair : data.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                userData.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
    }
}
