/*
 * Supplies the default VIPServer client configuration bean and makes VipserverRibbonConfiguration
 * the default configuration for every Ribbon client, all only while vipserver.client.enabled is
 * unset or true.
 */
package org.springframework.cloud.aliware.vipclient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.aliware.vipclient.ribbon.VipserverRibbonConfiguration;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
@ConditionalOnProperty(value = "vipserver.client.enabled", matchIfMissing = true)
@RibbonClients(defaultConfiguration = {VipserverRibbonConfiguration.class})
public class VipserverClientAutoConfiguration {

    // Any bean of type VipserverClientConfig defined in this same context suppresses this default;
    // beans in parent contexts are not checked.
    @Bean
    @ConditionalOnMissingBean(value = VipserverClientConfig.class, search = SearchStrategy.CURRENT)
    public VipserverClientConfigBean vipserverClientConfigBean() {
        return new VipserverClientConfigBean();
    }

}
