/*
 * Spring application event that carries a whole flattened configuration map to
 * ConsulRefreshEventListener.
 */
package com.tencent.tsf.consul.config.watch;

import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * 配置刷新事件: carries the flattened Consul properties (name to value).
 */
public class ConsulRefreshEvent extends ApplicationEvent {

    private static final long serialVersionUID = 3573402416329394612L;

    /**
     * The map is kept exactly as handed in, with no copy made, so the listener receives the same
     * instance.
     */
    private final Map<String, Object> consulConfigData;

    public ConsulRefreshEvent(Object source, Map<String, Object> consulConfigData) {
        super(source);
        this.consulConfigData = consulConfigData;
    }

    public Map<String, Object> getConsulConfigData() {
        return consulConfigData;
    }
}
