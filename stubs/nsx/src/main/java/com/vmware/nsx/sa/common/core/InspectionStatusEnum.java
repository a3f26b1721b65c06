/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.core.InspectionStatusEnum (not served by any
 * registry): analysis status of a file inspection.
 */
package com.vmware.nsx.sa.common.core;

public enum InspectionStatusEnum {
    IN_PROGRESS
}
