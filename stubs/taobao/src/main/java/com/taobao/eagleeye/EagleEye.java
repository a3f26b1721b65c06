// Stand-in for the tracer: keeps the current span per thread, numbers child spans "<parent>.<n>",
// and prints every finished span to standard output as one "[EagleEye] ..." line.
package com.taobao.eagleeye;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EagleEye {
    private static final ThreadLocal<RpcContext_inner> current = new ThreadLocal<>();
    private static final AtomicInteger sequence = new AtomicInteger();

    public static RpcContext_inner getRpcContext() {
        return current.get();
    }

    @SuppressWarnings("unchecked")
    public static void setRpcContext(Object context) {
        if (context == null) {
            current.remove();
        } else if (context instanceof RpcContext_inner) {
            current.set((RpcContext_inner) context);
        } else if (context instanceof Map) {
            Map<String, String> map = (Map<String, String>) context;
            String traceId = map.get("traceId");
            RpcContext_inner ctx = new RpcContext_inner(traceId == null ? generateTraceId(null) : traceId,
                    map.get("rpcId") == null ? "0" : map.get("rpcId"), null);
            ctx.importPrintableUserData(map.get("eagleEyeUserData"));
            current.set(ctx);
        }
    }

    public static void clearRpcContext() {
        current.remove();
    }

    public static String generateTraceId(String ip) {
        return String.format("%x%013x%04x", Math.abs((ip == null ? "" : ip).hashCode()) & 0xff,
                System.currentTimeMillis(), sequence.incrementAndGet() & 0xffff);
    }

    public static String getTraceId() {
        RpcContext_inner ctx = current.get();
        return ctx == null ? null : ctx.traceId;
    }

    public static String getRpcId() {
        RpcContext_inner ctx = current.get();
        return ctx == null ? null : ctx.rpcId;
    }

    public static void startRpc(String serviceName, String methodName) {
        RpcContext_inner parent = current.get();
        RpcContext_inner child = parent == null ? new RpcContext_inner(generateTraceId(null), "0", null)
                : new RpcContext_inner(parent.traceId, parent.rpcId + "." + parent.children.incrementAndGet(), parent);
        if (parent != null) {
            child.userData.putAll(parent.userData);
        }
        child.kind = "client";
        child.serviceName = serviceName;
        child.methodName = methodName;
        child.startTime = System.currentTimeMillis();
        current.set(child);
    }

    public static void rpcClientSend() {
        RpcContext_inner ctx = current.get();
        if (ctx != null) {
            ctx.attributes.put("sent", String.valueOf(System.currentTimeMillis() - ctx.startTime) + "ms");
        }
    }

    public static void rpcClientRecv(String resultCode, int type) {
        finish("client", resultCode, type);
    }

    public static void rpcServerRecv(String serviceName, String methodName) {
        RpcContext_inner ctx = current.get();
        if (ctx == null) {
            ctx = new RpcContext_inner(generateTraceId(null), "0", null);
            current.set(ctx);
        }
        ctx.kind = "server";
        ctx.serviceName = serviceName;
        ctx.methodName = methodName;
        ctx.startTime = System.currentTimeMillis();
    }

    public static void rpcServerSend(String resultCode, int type) {
        finish("server", resultCode, type);
    }

    public static void remoteIp(String ip) {
        RpcContext_inner ctx = current.get();
        if (ctx != null) {
            ctx.remoteIp = ip;
        }
    }

    public static void responseSize(long size) {
        RpcContext_inner ctx = current.get();
        if (ctx != null) {
            ctx.responseSize = size;
        }
    }

    public static void attribute(String key, String value) {
        RpcContext_inner ctx = current.get();
        if (ctx != null) {
            ctx.attributes.put(key, value);
        }
    }

    /** Ends the current span if it is of the given kind, prints it and makes its parent current. */
    private static void finish(String kind, String resultCode, int type) {
        RpcContext_inner ctx = current.get();
        if (ctx == null || !kind.equals(ctx.kind)) {
            return;
        }
        System.out.println("[EagleEye] traceId=" + ctx.traceId + " rpcId=" + ctx.rpcId + " kind=" + kind
                + " type=" + type + " service=" + ctx.serviceName + " method=" + ctx.methodName
                + " result=" + resultCode + " rt=" + (System.currentTimeMillis() - ctx.startTime) + "ms"
                + (ctx.remoteIp == null ? "" : " remoteIp=" + ctx.remoteIp)
                + (ctx.responseSize < 0 ? "" : " size=" + ctx.responseSize)
                + " attributes=" + ctx.attributes + " userData=" + ctx.userData);
        setRpcContext(ctx.parent);
    }
}
