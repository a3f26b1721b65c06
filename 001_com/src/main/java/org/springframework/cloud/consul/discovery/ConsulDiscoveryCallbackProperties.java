package org.springframework.cloud.consul.discovery;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.commons.util.InetUtils;

/**
 * The discovery properties plus the settings of the service-change watch callbacks, bound from
 * the same prefix. Registered in place of the plain {@link ConsulDiscoveryProperties} bean.
 */
@ConfigurationProperties("spring.cloud.consul.discovery")
public class ConsulDiscoveryCallbackProperties extends ConsulDiscoveryProperties {

    /**
     * Threads that run the watch callbacks.
     */
    private int callbackPoolSize = 5;

    /**
     * Milliseconds from application ready to the first watch query.
     */
    private long callbackInitialDelay = 10_000;

    /**
     * Milliseconds a watch task waits after a failed query.
     */
    private long callbackErrorDelay = 30_000;

    public ConsulDiscoveryCallbackProperties(InetUtils inetUtils) {
        super(inetUtils);
    }

    public int getCallbackPoolSize() {
        return callbackPoolSize;
    }

    public void setCallbackPoolSize(int callbackPoolSize) {
        this.callbackPoolSize = callbackPoolSize;
    }

    public long getCallbackInitialDelay() {
        return callbackInitialDelay;
    }

    public void setCallbackInitialDelay(long callbackInitialDelay) {
        this.callbackInitialDelay = callbackInitialDelay;
    }

    public long getCallbackErrorDelay() {
        return callbackErrorDelay;
    }

    public void setCallbackErrorDelay(long callbackErrorDelay) {
        this.callbackErrorDelay = callbackErrorDelay;
    }
}
