/*
 * Builds two beans for each Ribbon client context: a server list that also takes the disk cache
 * client, and a polling updater that drives that list.
 */
package org.springframework.cloud.consul.discovery;

import com.ecwid.consul.v1.ConsulClient;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListUpdater;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.consul.tsf.cache.ConsulDiscoveryCacheClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Per Ribbon client: the cached server list (under the library's bean name, so it replaces the
 * library's two-argument one) and its blocking-query updater.
 */
@Configuration(proxyBeanMethods = false)
public class ConsulCacheRibbonClientConfiguration {

    @Bean
    public ServerList<?> ribbonServerList(IClientConfig config, ConsulClient client, ConsulDiscoveryProperties properties,
                                          ConsulDiscoveryCacheClient cacheClient) {
        ConsulServerList serverList = new ConsulServerList(client, properties, cacheClient);
        // Passes the client's configuration to the list before Ribbon first asks it for servers.
        serverList.initWithNiwsConfig(config);
        return serverList;
    }

    /**
     * ConditionalOnMissingBean lets a client that defines its own updater keep it; otherwise each
     * client context makes a new one, so each client gets its own update thread.
     */
    @Bean
    @ConditionalOnMissingBean
    public ServerListUpdater ribbonServerListUpdater() {
        return new ConsulPollingServerListUpdater();
    }
}
