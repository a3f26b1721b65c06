/*
 * Declares the two beans of the refresh path: the listener that holds the configuration, and the
 * publisher built around that listener. Either bean gives way to one the application defines
 * itself.
 */
package com.tencent.tsf.consul.config.watch;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the config-refresh listener and the publisher that feeds it.
 */
@Configuration(proxyBeanMethods = false)
public class ConsulRefreshAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ConsulRefreshEventListener consulRefreshEventListener() {
        return new ConsulRefreshEventListener();
    }

    /**
     * The listener comes in as a parameter, not through a call to consulRefreshEventListener().
     * With proxyBeanMethods = false such a call would build a second, unregistered listener.
     */
    @Bean
    @ConditionalOnMissingBean
    public ConsulRefreshPublisher consulRefreshPublisher(ConsulRefreshEventListener listener) {
        return new ConsulRefreshPublisher(listener);
    }
}
