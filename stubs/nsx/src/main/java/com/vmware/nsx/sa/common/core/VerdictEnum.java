/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.core.VerdictEnum (not served by any
 * registry): file verdicts.
 */
package com.vmware.nsx.sa.common.core;

public enum VerdictEnum {
    UNKNOWN
}
