package org.springframework.cloud.tsf.circuitbreaker.instrument;

import com.netflix.loadbalancer.Server;

/**
 * The downstream instance and namespace of the request the current thread handles, from routing until the
 * outcome is reported; clear() ends it.
 */
public class CircuitBreakerInstrumentHelper {

    private static final ThreadLocal<Server> DOWNSTREAM_INSTANCE = new ThreadLocal<>();

    private static final ThreadLocal<String> DOWNSTREAM_NAMESPACE_ID = new ThreadLocal<>();

    public static void putDownstreamInstance(Server instance) {
        DOWNSTREAM_INSTANCE.set(instance);
    }

    public static Server getDownstreamInstance() {
        return DOWNSTREAM_INSTANCE.get();
    }

    public static void putDownstreamNamespaceId(String namespaceId) {
        DOWNSTREAM_NAMESPACE_ID.set(namespaceId);
    }

    public static String getDownstreamNamespaceId() {
        return DOWNSTREAM_NAMESPACE_ID.get();
    }

    public static void clear() {
        DOWNSTREAM_INSTANCE.remove();
        DOWNSTREAM_NAMESPACE_ID.remove();
    }
}
