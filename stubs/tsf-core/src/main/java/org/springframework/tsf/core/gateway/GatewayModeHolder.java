/*
 * Stand-in for the vendor's org.springframework.tsf.core.gateway.GatewayModeHolder (not served by any
 * registry): the namespace a gateway routes the current request into, held per thread.
 */
package org.springframework.tsf.core.gateway;

public class GatewayModeHolder {

    private static final ThreadLocal<String> DOWNSTREAM_NAMESPACE_ID = new ThreadLocal<>();

    public static void putDownstreamNamespaceId(String namespaceId) {
        DOWNSTREAM_NAMESPACE_ID.set(namespaceId);
    }

    public static String getDownstreamNamespaceId() {
        return DOWNSTREAM_NAMESPACE_ID.get();
    }
}
