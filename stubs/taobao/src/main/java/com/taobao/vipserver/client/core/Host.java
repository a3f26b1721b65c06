// Stand-in for the registry client's host entry: one registered instance of a dom.
package com.taobao.vipserver.client.core;

public class Host {
    private final String ip;
    private final int port;
    private final float weight;
    private final String cluster;

    public Host(String ip, int port, float weight, String cluster) {
        this.ip = ip;
        this.port = port;
        this.weight = weight;
        this.cluster = cluster;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return ip + ":" + port + " " + weight + " " + cluster;
    }
}
