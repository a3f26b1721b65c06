/*
 * Supplies the routing load balancer for Ribbon clients when the discovery server list class is
 * present, and is processed before RibbonClientConfiguration so this bean is in place first.
 */
package org.springframework.cloud.tsf.route.config;

import com.tencent.tsf.discovery.TsfServerList;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.netflix.ribbon.RibbonClientConfiguration;
import org.springframework.cloud.tsf.route.loadbalancer.TsfRibbonRouteLoadbalancer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Order
@Configuration
@ConditionalOnClass(com.tencent.tsf.discovery.TsfServerList.class)
@AutoConfigureBefore(RibbonClientConfiguration.class)
public class TsfRouteRibbonRuleAutoConfiguration {

    /**
     * ConditionalOnMissingBean means any TsfRibbonRouteLoadbalancer bean that is already defined
     * takes precedence over this default one.
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfRibbonRouteLoadbalancer tsfRibbonCustomizeRuleLoadbalancer() {
        return new TsfRibbonRouteLoadbalancer();
    }
}
