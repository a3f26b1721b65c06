/*
 * Stand-in for the vendor's org.springframework.tsf.core.TsfContextCore (not served by any registry):
 * the current request's downstream service, API and HTTP method, held per thread.
 */
package org.springframework.tsf.core;

import java.util.HashMap;
import java.util.Map;

public class TsfContextCore {

    private static final ThreadLocal<Map<String, String>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    public static void putDownstreamServiceName(String serviceName) {
        CONTEXT.get().put("downstreamServiceName", serviceName);
    }

    public static String getDownstreamServiceName() {
        return CONTEXT.get().get("downstreamServiceName");
    }

    public static void putDownstreamApi(String api) {
        CONTEXT.get().put("downstreamApi", api);
    }

    public static String getDownstreamApi() {
        return CONTEXT.get().get("downstreamApi");
    }

    public static void putRequestHttpMethod(String method) {
        CONTEXT.get().put("requestHttpMethod", method);
    }

    public static String getRequestHttpMethod() {
        return CONTEXT.get().get("requestHttpMethod");
    }
}
