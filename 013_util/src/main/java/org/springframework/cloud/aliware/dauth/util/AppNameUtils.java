package org.springframework.cloud.aliware.dauth.util;

import org.springframework.util.StringUtils;

public class AppNameUtils {

    /**
     * The application's name from system property project.name, else spring.application.name,
     * else "unknown".
     */
    public static String getAppName() {
        String appName = System.getProperty("project.name");
        if (StringUtils.isEmpty(appName)) {
            appName = System.getProperty("spring.application.name");
        }
        return StringUtils.isEmpty(appName) ? "unknown" : appName;
    }
}
