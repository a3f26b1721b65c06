/*
 * Holds the current flattened configuration for readers. It is replaced whole, first by the
 * initial snapshot and then by each ConsulRefreshEvent. Both writers only swap the reference, and
 * readers see the latest map through the volatile field.
 */
package com.tencent.tsf.consul.config.watch;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

/**
 * 配置刷新事件监听器: keeps the latest flattened Consul configuration, first the snapshot handed
 * over by the publisher, then the data of each refresh event.
 */
public class ConsulRefreshEventListener implements ApplicationListener<ConsulRefreshEvent> {

    private static final Logger log = LoggerFactory.getLogger(ConsulRefreshEventListener.class);

    /**
     * Starts as an empty map, so a read before any snapshot gets an empty map rather than null.
     * The volatile field makes a swap done on one thread visible to readers on other threads.
     */
    private volatile Map<String, Object> consulConfigData = Collections.emptyMap();

    /**
     * A null snapshot is ignored, and the current map stays in place.
     */
    public void initiateConsulConfigData(Map<String, Object> consulConfigData) {
        if (consulConfigData != null) {
            this.consulConfigData = consulConfigData;
            log.info("consul config initiated, {} properties", consulConfigData.size());
        }
    }

    @Override
    public void onApplicationEvent(ConsulRefreshEvent event) {
        // Replaces the map with no merge. After a refresh that carries only b=2, a key "a" from
        // the earlier snapshot is gone.
        this.consulConfigData = event.getConsulConfigData();
        log.info("consul config refreshed, {} properties", consulConfigData.size());
    }

    public Map<String, Object> getConsulConfigData() {
        return consulConfigData;
    }
}
