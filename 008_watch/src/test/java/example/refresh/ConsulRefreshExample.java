/*
 * Runnable demo of the refresh path. One snapshot is published before the Spring application
 * starts, which the auto-configured listener takes up as its starting data. A second snapshot is
 * published while the context runs, and the listener's map is printed after each step, showing
 * "hello" and then "bonjour".
 */
package example.refresh;

import com.tencent.tsf.consul.config.watch.ConsulRefreshEventListener;
import com.tencent.tsf.consul.config.watch.ConsulRefreshPublisher;

import java.util.Collections;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.MapPropertySource;

/**
 * Publishes one config snapshot before the application starts and one after; prints what the
 * auto-configured listener holds each time.
 */
@SpringBootApplication
public class ConsulRefreshExample {

    public static void main(String[] args) {
        // Published before run, so the listener is expected to show greeting=hello at start.
        ConsulRefreshPublisher.publishConsulConfigRefreshEvent("example", composite("greeting", "hello"));
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ConsulRefreshExample.class)
                .web(WebApplicationType.NONE).run(args)) {
            ConsulRefreshEventListener listener = context.getBean(ConsulRefreshEventListener.class);
            System.out.println("at start: " + listener.getConsulConfigData());
            // The new map replaces the old one, so the next print is expected to show
            // greeting=bonjour.
            ConsulRefreshPublisher.publishConsulConfigRefreshEvent("example", composite("greeting", "bonjour"));
            System.out.println("after refresh: " + listener.getConsulConfigData());
        }
    }

    private static CompositePropertySource composite(String key, String value) {
        CompositePropertySource composite = new CompositePropertySource("consul");
        // The explicit type arguments make the map a Map<String, Object>, the type
        // MapPropertySource takes.
        composite.addPropertySource(new MapPropertySource("config/example/", Collections.<String, Object>singletonMap(key, value)));
        return composite;
    }
}
