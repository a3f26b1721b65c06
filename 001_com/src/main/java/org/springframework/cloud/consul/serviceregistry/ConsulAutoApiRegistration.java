/*
 * Spring lifecycle bean that, when the context starts, copies the "$api_metas" environment
 * property into the metadata of the Consul registration's service under a fixed key. The atomic
 * running flag makes start do the copy once per start/stop cycle, and stop only clears the flag,
 * so metadata already written stays on the service. Phase -1 starts it before beans with the
 * default phase 0.
 */
package org.springframework.cloud.consul.serviceregistry;

import com.ecwid.consul.v1.agent.model.NewService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

public class ConsulAutoApiRegistration implements SmartLifecycle, Ordered {
    private Logger logger = LoggerFactory.getLogger(ConsulAutoApiRegistration.class);

    private AtomicBoolean running = new AtomicBoolean(false);

    private static final String API_META_KEY = "TSF_API_METAS";
    private ConsulRegistration registration;
    private ApplicationContext applicationContext;

    public ConsulAutoApiRegistration (ConsulRegistration registration, ApplicationContext applicationContext) {
        this.registration = registration;
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable runnable) {
        // If stop() throws, the callback is not run and the error is only logged.
        try {
            stop();
            runnable.run();
        } catch (Exception e) {
            logger.error("A problem occurred attempting to stop consul api registration lifecycle",e);
        }
    }

    @Override
    public void start() {
        // compareAndSet makes a repeated start a no-op until stop resets the flag to false.
        if (running.compareAndSet(false,true)) {
            setServiceApiMeta(registration.getService(), applicationContext);
        }
    }

    @Override
    public void stop() {
        running.set(false);
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public int getPhase() {
        return -1;
    }

    @Override
    public int getOrder() {
        return -1;
    }

    // Copies the API metadata from the environment into the service's Consul meta
    private static void setServiceApiMeta(NewService service, ApplicationContext context) {
        String apiMetaData = context.getEnvironment().getProperty("$api_metas");
        // A missing or empty property leaves the service meta untouched.
        if(!StringUtils.isEmpty(apiMetaData)) {
            Map serviceMeta = new HashMap();
            // An existing meta map is reused, so its entries are kept; a new map is set only when
            // meta is null.
            if(service.getMeta() == null) {
                service.setMeta(serviceMeta);
            }

            // Overwrites any earlier value stored under the same key.
            service.getMeta().put(API_META_KEY, apiMetaData);
        }
    }
}
