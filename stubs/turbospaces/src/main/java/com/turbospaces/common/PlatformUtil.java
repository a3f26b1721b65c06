// Stand-in for the vendor's com.turbospaces.common.PlatformUtil (not served by any registry):
// the host's address and free TCP ports.
package com.turbospaces.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

public final class PlatformUtil {
    private PlatformUtil() {
    }

    /**
     * The first IPv4 address of an interface that is up and no loopback, else the local host's.
     */
    public static String detectIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback())
                    for (InetAddress addr : Collections.list(ni.getInetAddresses()))
                        if (addr instanceof Inet4Address)
                            return addr.getHostAddress();
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException err) {
            throw new UncheckedIOException(err);
        }
    }

    public static int findAvailableTcpPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException err) {
            throw new UncheckedIOException(err);
        }
    }
}
