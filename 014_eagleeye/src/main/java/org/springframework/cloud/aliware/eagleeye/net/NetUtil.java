package org.springframework.cloud.aliware.eagleeye.net;

import java.net.InetAddress;

public class NetUtil {

    /**
     * This host's address, or the loopback address when it cannot be resolved.
     */
    public static String localIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
