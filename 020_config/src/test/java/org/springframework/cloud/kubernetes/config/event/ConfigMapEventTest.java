/*
 * Checks that ConfigMapEvent sorts the difference between a previous and a current property source
 * into ADD, DELETE and UPDATE maps.
 */
package org.springframework.cloud.kubernetes.config.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapDifference;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;

class ConfigMapEventTest {

    @Test
    void sortsChangesIntoAddUpdateDelete() {
        MapPropertySource previous = new MapPropertySource("config", ImmutableMap.of("a", "1", "b", "2"));
        MapPropertySource current = new MapPropertySource("config", ImmutableMap.of("b", "3", "c", "4"));

        // Keys "a", "b", "c": "c" is only in current, "a" only in previous, "b" in both with 2
        // then 3.
        Map<String, Map> changes = new ConfigMapEvent(this, previous, current).getConfigChanges();

        assertEquals(ImmutableMap.of("c", "4"), changes.get("ADD"));
        assertEquals(ImmutableMap.of("a", "1"), changes.get("DELETE"));
        // An UPDATE value is a Guava ValueDifference, with the old value on the left and the new
        // one on the right.
        MapDifference.ValueDifference<?> b = (MapDifference.ValueDifference<?>) changes.get("UPDATE").get("b");
        assertEquals("2", b.leftValue());
        assertEquals("3", b.rightValue());
        // The unchanged keys do not appear, so only b is an update.
        assertEquals(1, changes.get("UPDATE").size());
    }
}
