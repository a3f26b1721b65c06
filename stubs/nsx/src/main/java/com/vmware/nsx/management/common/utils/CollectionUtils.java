/*
 * Stand-in for the vendor's com.vmware.nsx.management.common.utils.CollectionUtils (not served by
 * any registry).
 */
package com.vmware.nsx.management.common.utils;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
