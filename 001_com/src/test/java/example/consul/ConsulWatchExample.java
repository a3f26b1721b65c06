/*
 * Boots a web application against a local Consul agent and registers one callback bean marked
 * LocalServiceChangeListener, which prints instance ids as the watch reports them. The two
 * endpoints only pass through to ConsulDiscoveryClient and format its answers.
 */
package example.consul;

import com.ecwid.consul.v1.health.model.HealthService;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceChangeCallback;
import com.tencent.tsf.serviceregistry.watch.LocalServiceChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registers itself in Consul (127.0.0.1:8500) as "watch-example" on port 8081, prints the other
 * instances of its own service as they register or leave, and answers
 * GET /instances/{serviceId} and GET /services through the discovery client.
 */
@SpringBootApplication
@RestController
public class ConsulWatchExample {

    public static void main(String[] args) {
        // A callback initial delay of 0 sends the first watch query as soon as the application is
        // ready, instead of after the default 10 seconds.
        new SpringApplicationBuilder(ConsulWatchExample.class).properties(
                "spring.application.name=watch-example",
                "server.port=8081",
                "spring.cloud.consul.host=127.0.0.1",
                "spring.cloud.consul.port=8500",
                "spring.cloud.consul.discovery.heartbeat.enabled=true",
                "spring.cloud.consul.discovery.callback-initial-delay=0").run(args);
    }

    @Autowired
    private ConsulDiscoveryClient discoveryClient;

    @GetMapping("/instances/{serviceId}")
    public List<String> instances(@PathVariable String serviceId) {
        List<String> instances = new ArrayList<>();
        for (ServiceInstance instance : discoveryClient.getInstances(serviceId)) {
            instances.add(instance.getHost() + ":" + instance.getPort());
        }
        return instances;
    }

    @GetMapping("/services")
    public List<String> services() {
        return discoveryClient.getServices();
    }

    /**
     * Registered as a bean because the listener annotation marks callback beans; the static nested
     * class carries no component annotation, so it is not picked up on its own.
     */
    @Bean
    public OwnServiceWatch ownServiceWatch() {
        return new OwnServiceWatch();
    }

    /**
     * excludeLocalInstance is left at true, so this application's own instance is kept out of
     * every list the callback gets.
     */
    @LocalServiceChangeListener
    static class OwnServiceWatch implements ConsulServiceChangeCallback {

        @Override
        public void setCurrentServices(List<HealthService> currentServices) {
            // Called with the whole current list, before callback reports the difference for the
            // same change.
            System.out.println("[watch] other instances: " + ids(currentServices));
        }

        @Override
        public void callback(List<HealthService> currentServices, List<HealthService> addServices, List<HealthService> deleteServices) {
            System.out.println("[watch] added: " + ids(addServices) + " deleted: " + ids(deleteServices));
        }

        private static List<String> ids(List<HealthService> services) {
            List<String> ids = new ArrayList<>();
            for (HealthService service : services) {
                ids.add(service.getService().getId() + "@" + service.getService().getAddress() + ":" + service.getService().getPort());
            }
            return ids;
        }
    }
}
