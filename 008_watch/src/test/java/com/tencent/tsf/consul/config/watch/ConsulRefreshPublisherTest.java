/*
 * Checks that a configuration published before the Spring context exists reaches the listener as
 * its starting data. It also checks that a later publish replaces that data. Both publishes go
 * through the static publisher entry point, and the state is read back from the listener bean.
 */
package com.tencent.tsf.consul.config.watch;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConsulRefreshPublisherTest {

    /**
     * App declares no beans of its own, so the listener bean fetched in the test has to come from
     * auto-configuration.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Builds the composite shape the publisher flattens: one map source with a single key, wrapped
     * in a composite named "consul".
     */
    static CompositePropertySource composite(String key, Object value) {
        CompositePropertySource composite = new CompositePropertySource("consul");
        composite.addPropertySource(new MapPropertySource("config/app/", Collections.singletonMap(key, value)));
        return composite;
    }

    @Test
    void earlySnapshotThenRefreshEventsReachTheListener() {
        // Published before the context starts, when no listener bean exists yet. The assertion
        // below expects it to become the initial snapshot.
        ConsulRefreshPublisher.publishConsulConfigRefreshEvent(this, composite("a", "1"));
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run()) {
            ConsulRefreshEventListener listener = context.getBean(ConsulRefreshEventListener.class);
            assertEquals(Collections.singletonMap("a", "1"), listener.getConsulConfigData());

            // The second publish happens while the context is running. The expected map holds only
            // "b" -> "2", which shows the "a" entry was replaced and not merged.
            ConsulRefreshPublisher.publishConsulConfigRefreshEvent(this, composite("b", "2"));
            assertEquals(Collections.singletonMap("b", "2"), listener.getConsulConfigData());
        }
    }
}
