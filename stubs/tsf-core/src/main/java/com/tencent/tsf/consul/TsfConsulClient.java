/*
 * Stand-in for the vendor's com.tencent.tsf.consul.TsfConsulClient (not served by any registry): the
 * Consul clients (consul-api) for the agent at the given host and port.
 */
package com.tencent.tsf.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;

public class TsfConsulClient {

    private final ConsulRawClient consulRawClient;

    private final ConsulClient consulClient;

    public TsfConsulClient(String host, int port) {
        this.consulRawClient = new ConsulRawClient(host, port);
        this.consulClient = new ConsulClient(consulRawClient);
    }

    public ConsulClient consulClient() {
        return consulClient;
    }

    public ConsulRawClient consulRawClient() {
        return consulRawClient;
    }
}
