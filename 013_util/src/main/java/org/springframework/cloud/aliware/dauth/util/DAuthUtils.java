/*
 * Decides, from system and Spring properties, whether this application must check auth, and starts
 * the SPAS service when it must. It also exposes a fixed set of five paths.
 */
package org.springframework.cloud.aliware.dauth.util;

import java.util.HashSet;
import java.util.Set;

import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

public class DAuthUtils {
    private static Set<String> openPaths = new HashSet<>();

    static {
        openPaths.add("/resources");
        openPaths.add("/static");
        openPaths.add("/public");
        openPaths.add("/error");
        openPaths.add("/index.html");
    }

    /**
     * Returns the shared set itself, so a change made by any caller is seen by every other caller.
     */
    public static Set<String> getOpenPaths() {
        return openPaths;
    }

    public static boolean isCheckAuth(Environment environment) {
        boolean isConsumerAppProperties = false;
        boolean needAuthProperties = true;
        if (environment != null) {
            needAuthProperties = environment.getProperty(Constants.EDAS_DAUTH_ENABLE_KEY, Boolean.class,
                    true);
            // A non-blank isAppConsumer system property overrides spring.edas.dauth.consumer.mode.
            // With a null environment, auth stays on and consumer mode stays off.
            String isAppConsumer = System.getProperty("isAppConsumer");
            if (!StringUtils.isEmpty(isAppConsumer)) {
                isConsumerAppProperties = Boolean.valueOf(isAppConsumer.trim());
            } else {
                isConsumerAppProperties = environment.getProperty(Constants.EDAS_DAUTH_CONSUMER_MODE_KEY, Boolean.class,
                        false);
            }
        }
        // Only the first call across the process fixes the auth switch; later calls keep that
        // first value.
        SpasUtils.initAuthValue(needAuthProperties);
        if (SpasUtils.isAuth() && !isConsumerAppProperties) {
            SpasUtils.initSpas();
            return true;
        }
        return false;
    }

}
