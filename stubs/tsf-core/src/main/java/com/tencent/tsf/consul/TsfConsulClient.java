/*
 * Stand-in for the vendor's com.tencent.tsf.consul.TsfConsulClient (not served by any registry): the
 * Consul client (consul-api) for the agent at the given host and port.
 */
package com.tencent.tsf.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;

public class TsfConsulClient {

    private final ConsulClient consulClient;

    public TsfConsulClient(String host, int port) {
        this.consulClient = new ConsulClient(new ConsulRawClient(host, port));
    }

    public ConsulClient consulClient() {
        return consulClient;
    }
}
