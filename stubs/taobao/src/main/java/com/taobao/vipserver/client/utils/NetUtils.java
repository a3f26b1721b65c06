// Stand-in for the registry client's network helper: this host's address.
package com.taobao.vipserver.client.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {
    public static String localIP() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }
}
