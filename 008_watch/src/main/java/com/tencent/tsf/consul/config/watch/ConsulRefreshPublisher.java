/*
 * Copies a composite property source into an ordered map and publishes it as a refresh event
 * through Spring's event publisher. Until the publisher is injected, the latest map is held
 * statically, handed to the listener when this class is constructed, and then cleared.
 */
package com.tencent.tsf.consul.config.watch;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.core.env.CompositePropertySource;

/**
 * 配置刷新事件发布器
 *
 */
public class ConsulRefreshPublisher implements ApplicationEventPublisherAware {

    /**
     * Static so the static publish method can reach the publisher injected into the bean instance.
     */
    private static ApplicationEventPublisher PUBLISHER;

    private static Map<String, Object> INIT_CONSUL_CONFIG_DATA = null;

    public ConsulRefreshPublisher(final ConsulRefreshEventListener listener) {
        listener.initiateConsulConfigData(INIT_CONSUL_CONFIG_DATA);
        // Cleared so the held snapshot is handed over only once.
        INIT_CONSUL_CONFIG_DATA = null;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        PUBLISHER = applicationEventPublisher;
    }

    public static void publishConsulConfigRefreshEvent(Object source, CompositePropertySource composite) {
        // Keeps the composite's property order; a null composite gives an empty map.
        Map<String, Object> consulConfigData = new LinkedHashMap<>();
        if (null != composite) {
            for (String propertyName : composite.getPropertyNames()) {
                consulConfigData.put(propertyName, composite.getProperty(propertyName));
            }
        }
        // 发布器尚未注入时暂存配置，由之后创建的监听器初始化
        if (null == PUBLISHER) {
            // Each early call replaces the previous map, so only the last snapshot is kept.
            INIT_CONSUL_CONFIG_DATA = consulConfigData;
            return;
        }
        PUBLISHER.publishEvent(new ConsulRefreshEvent(source, consulConfigData));
    }
}
