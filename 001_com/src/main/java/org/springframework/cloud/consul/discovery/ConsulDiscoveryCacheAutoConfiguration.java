/*
 * Wires discovery with a disk cache and the service-change watch. The one cache client is shared
 * by the discovery client and every Ribbon server list, while the raw client and the callback
 * properties feed the watch listener. Ordering after the Consul base configuration lets its
 * ConsulClient and ConsulProperties beans be injected here. Ordering before the discovery and
 * registry configurations means these beans are defined before those configurations are processed.
 */
package org.springframework.cloud.consul.discovery;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceRefreshEventListener;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceRefreshPublisher;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.consul.ConsulAutoConfiguration;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistryAutoConfiguration;
import org.springframework.cloud.consul.tsf.cache.ConsulDiscoveryCacheClient;
import org.springframework.cloud.consul.tsf.util.TsfConsulSpringContextAware;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the cached discovery client (before the library's two-argument one), the raw client,
 * the disk cache, the service-change watch and, for every Ribbon client, the cached server list.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnConsulEnabled
@ConditionalOnConsulDiscoveryEnabled
@AutoConfigureAfter(ConsulAutoConfiguration.class)
@AutoConfigureBefore({ConsulDiscoveryClientConfiguration.class, ConsulServiceRegistryAutoConfiguration.class})
@RibbonClients(defaultConfiguration = ConsulCacheRibbonClientConfiguration.class)
public class ConsulDiscoveryCacheAutoConfiguration {

    // One object serves two roles: ConsulDiscoveryProperties for the discovery client and the
    // server lists, and ConsulDiscoveryCallbackProperties for the watch listener.
    @Bean
    @ConditionalOnMissingBean
    public ConsulDiscoveryCallbackProperties consulDiscoveryProperties(InetUtils inetUtils) {
        return new ConsulDiscoveryCallbackProperties(inetUtils);
    }

    // Built from host and port only; the watch listener is its only consumer here.
    @Bean
    @ConditionalOnMissingBean
    public ConsulRawClient consulRawClient(ConsulProperties consulProperties) {
        return new ConsulRawClient(consulProperties.getHost(), consulProperties.getPort());
    }

    // Default path is java.io.tmpdir plus /consul-discovery-cache, e.g.
    // /tmp/consul-discovery-cache, where the cache key orders is kept as
    // /tmp/consul-discovery-cache/orders.json.
    @Bean
    @ConditionalOnMissingBean
    public ConsulDiscoveryCacheClient consulDiscoveryCacheClient(
            @Value("${spring.cloud.consul.discovery.cache-dir:${java.io.tmpdir}/consul-discovery-cache}") String cacheDir) {
        return new ConsulDiscoveryCacheClient(cacheDir);
    }

    // Static bean methods run without creating this configuration class, so these three beans can
    // be made early in context startup without its other beans.
    @Bean
    public static TsfConsulSpringContextAware consulSpringContextAware() {
        return new TsfConsulSpringContextAware();
    }

    @Bean
    @ConditionalOnMissingBean
    public ConsulDiscoveryClient consulDiscoveryClient(ConsulClient consulClient, ConsulDiscoveryProperties properties,
                                                       ConsulDiscoveryCacheClient cacheClient) {
        return new ConsulDiscoveryClient(consulClient, properties, cacheClient);
    }

    @Bean
    public static ConsulServiceRefreshEventListener consulServiceRefreshEventListener(ConsulRawClient consulRawClient,
            ConsulDiscoveryCallbackProperties properties, ApplicationContext applicationContext) {
        return new ConsulServiceRefreshEventListener(consulRawClient, properties, applicationContext);
    }

    @Bean
    public static ConsulServiceRefreshPublisher consulServiceRefreshPublisher() {
        return new ConsulServiceRefreshPublisher();
    }
}
