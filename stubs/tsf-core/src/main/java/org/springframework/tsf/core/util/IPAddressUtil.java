/*
 * Stand-in for the vendor's org.springframework.tsf.core.util.IPAddressUtil (not served by any registry):
 * writes a host so that ":port" can follow it (IPv6 literals in brackets).
 */
package org.springframework.tsf.core.util;

public class IPAddressUtil {

    public static String getIpCompatible(String host) {
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
            return "[" + host + "]";
        }
        return host;
    }
}
