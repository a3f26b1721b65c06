/*
 * Lets code outside the Spring container, such as the watch tasks, publish refresh and init events
 * through static methods, using the publisher Spring hands to this bean.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class ConsulServiceRefreshPublisher implements ApplicationEventPublisherAware {


    private static final Logger log = LoggerFactory.getLogger(ConsulServiceRefreshPublisher.class);

    /**
     * Static, so the last bean instance to be wired sets it for the whole JVM; it is null until
     * this bean exists.
     */
    private static ApplicationEventPublisher PUBLISHER;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        PUBLISHER = applicationEventPublisher;
    }

    public static void publishConsulConfigRefreshEvent(Object source, String serviceName, boolean global, List<HealthService> allServices, List<HealthService> addServices, List<HealthService> deleteServices) {
        // Before the publisher is set, events are dropped with only a debug log, while the task's
        // state still moves on.
        if (PUBLISHER != null) {
            PUBLISHER.publishEvent(new ConsulServiceRefreshEvent(source, serviceName, global, allServices, addServices, deleteServices));
        } else {
            log.debug("PUBLISHER is null, service{}", serviceName);
        }

    }

    public static void publishConsulConfigInitEvent(Object source, String serviceName, boolean global, List<HealthService> allServices) {
        if (PUBLISHER != null) {
            PUBLISHER.publishEvent(new ConsulServiceInitEvent(source, serviceName, global, allServices));
        } else {
            log.debug("PUBLISHER is null, service{}", serviceName);
        }

    }

}
