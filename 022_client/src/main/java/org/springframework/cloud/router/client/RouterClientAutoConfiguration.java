/*
 * Auto-configuration that registers RouterClientConfiguration as the default configuration for
 * every Ribbon client and RouterFeignConfiguration as the default for every Feign client. It
 * declares no beans itself, so all of its effect comes from the class annotations.
 */
package org.springframework.cloud.router.client;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.router.client.feign.RouterFeignConfiguration;
import org.springframework.cloud.router.client.ribbon.RouterClientConfiguration;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties()
@ConditionalOnBean(SpringClientFactory.class)
@AutoConfigureAfter(RibbonAutoConfiguration.class)
@RibbonClients(defaultConfiguration = RouterClientConfiguration.class)
@EnableFeignClients(defaultConfiguration = RouterFeignConfiguration.class)
public class RouterClientAutoConfiguration {

}
