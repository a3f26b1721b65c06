/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.core.SaTimeUtils (not served by any
 * registry).
 */
package com.vmware.nsx.sa.common.core;

import java.util.concurrent.TimeUnit;

public final class SaTimeUtils {

    private SaTimeUtils() {
    }

    public static long hoursToMilliSeconds(int hours) {
        return TimeUnit.HOURS.toMillis(hours);
    }
}
