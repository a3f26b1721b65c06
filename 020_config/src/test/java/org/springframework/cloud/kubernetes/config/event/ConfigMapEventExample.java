/*
 * Builds an event from two versions of a map and prints each change kind with its entries.
 * ConfigMapEventTest's rules give: ADD has feature.y, DELETE has feature.x, UPDATE has server.port
 * going from 8080 to 9090.
 */
package org.springframework.cloud.kubernetes.config.event;

import java.util.HashMap;
import java.util.Map;
import org.springframework.core.env.MapPropertySource;

/** Example: the changes between two versions of a config map. */
public class ConfigMapEventExample {

    public static void main(String[] args) {
        Map<String, Object> before = new HashMap<>();
        before.put("server.port", "8080");
        before.put("feature.x", "on");
        Map<String, Object> after = new HashMap<>();
        after.put("server.port", "9090");
        after.put("feature.y", "on");
        ConfigMapEvent event = new ConfigMapEvent("example", new MapPropertySource("before", before),
                new MapPropertySource("after", after));
        // The iteration order of the kinds depends on the map that getConfigChanges returns.
        event.getConfigChanges().forEach((kind, changes) -> System.out.println(kind + " " + changes));
    }
}
