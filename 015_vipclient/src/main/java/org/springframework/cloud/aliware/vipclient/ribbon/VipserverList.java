/*
 * Feeds Ribbon the servers of one VIPServer dom, fetched anew on every call; the initial and
 * updated lists both come from the same query, mapping each host's IP and port to a Server.
 */
package org.springframework.cloud.aliware.vipclient.ribbon;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.vipserver.client.core.Host;
import com.taobao.vipserver.client.core.VIPClient;

import java.util.ArrayList;
import java.util.List;

public class VipserverList implements ServerList<Server> {
    private static Logger logger = LoggerFactory.getLogger(VipserverList.class);
    private String dom;

    public VipserverList(String dom) {
        this.dom = dom;
    }

    @Override
    public List<Server> getInitialListOfServers() {
        try {
            List<Host> hosts = VIPClient.srvHosts(dom);
            List<Server> list = new ArrayList<>();
            for (Host host : hosts) {
                list.add(new Server(host.getIp(), host.getPort()));
            }

            return list;
        } catch (Exception e) {
            // Any failure, including a null host list, is logged and becomes an empty list instead
            // of an exception for Ribbon.
            logger.error("ERR-GET-SERVER-LIST", "failed to get server list, dom:" + dom, e);
        }

        return new ArrayList<>();
    }

    @Override
    public List<Server> getUpdatedListOfServers() {
        return getInitialListOfServers();
    }
}
