/*
 * Stand-in for the vendor's com.vmware.nsx.logging.LogMessageId (not served by any registry):
 * the log area a logger writes for.
 */
package com.vmware.nsx.logging;

public enum LogMessageId {
    SECURITY
}
