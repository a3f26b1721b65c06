/*
 * Boots the application against the Consul server that ConsulStandIn starts, then checks
 * discovery, Ribbon server lists, the own-service watch, registered API metadata and the disk
 * cache. The server and its registrations are set up in the static block before the Spring context
 * starts. The tests run by Order and share that server, the queue of callback reports and the
 * cache directory, so each later test builds on what the earlier ones left.
 */
package org.springframework.cloud.consul.discovery;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.ConsulException;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.loadbalancer.Server;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceChangeCallback;
import com.tencent.tsf.serviceregistry.watch.LocalServiceChangeListener;
import consul.standin.ConsulStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Several settings shape the tests below. The fixed instance id local-app-1 is what the watch
 * excludes and what the watch test deregisters. query-passing=true keeps orders-2, whose TTL check
 * is never passed, out of discovery. The zero initial delay starts the watch at once. The cache
 * directory puts, e.g., the orders list in target/consul-cache/orders.json. Methods run by their
 * Order values, not their place in the file, so the API metadata test (3) runs before the watch
 * test (4).
 */
@SpringBootTest(classes = ConsulDiscoveryWatchTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.application.name=local-app",
        "spring.cloud.consul.discovery.instance-id=local-app-1",
        "spring.cloud.consul.discovery.register-health-check=false",
        "spring.cloud.consul.discovery.query-passing=true",
        "spring.cloud.consul.discovery.callback-initial-delay=0",
        "spring.cloud.consul.discovery.cache-dir=target/consul-cache",
        "$api_metas=[{\"path\":\"/orders\"}]"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsulDiscoveryWatchTest {

    // Static so the server runs before the Spring context is built, and its port can be passed in
    // by consulPort.
    static final ConsulStandIn consul;

    static final ConsulRawClient raw;

    // Filled by LocalWatch on the watch thread. The tests take entries with a 10 second timeout,
    // so a missing report fails the assertion with null rather than hanging.
    static final BlockingQueue<String> changes = new LinkedBlockingQueue<>();

    static {
        try {
            consul = ConsulStandIn.start(0, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        raw = new ConsulRawClient("127.0.0.1", consul.getPort());
        register("{\"ID\":\"orders-1\",\"Name\":\"orders\",\"Address\":\"127.0.0.1\",\"Port\":9001,\"Tags\":[\"zone=zone-a\"],\"Check\":{\"TTL\":\"60s\"}}");
        // Passing the TTL check of orders-1 makes it the only passing orders instance; the check
        // of orders-2 is never passed.
        raw.makePutRequest("/v1/agent/check/pass/service:orders-1", "");
        register("{\"ID\":\"orders-2\",\"Name\":\"orders\",\"Address\":\"127.0.0.1\",\"Port\":9002,\"Check\":{\"TTL\":\"60s\"}}");
        // The nid parameter places this instance in namespace ns, which the Ribbon client named
        // ns/orders reads.
        register("{\"ID\":\"orders-ns-1\",\"Name\":\"orders\",\"Address\":\"127.0.0.1\",\"Port\":9101}", new SingleUrlParameters("nid", "ns"));
    }

    static void register(String service, SingleUrlParameters... params) {
        // A rejected registration fails class setup instead of a later test.
        assertEquals(200, raw.makePutRequest("/v1/agent/service/register", service, params).getStatusCode());
    }

    @DynamicPropertySource
    static void consulPort(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.consul.host", () -> "127.0.0.1");
        registry.add("spring.cloud.consul.port", consul::getPort);
    }

    @AfterAll
    static void stopConsul() {
        consul.stop();
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App {
        @Bean
        LocalWatch localWatch() {
            return new LocalWatch();
        }
    }

    // Keeps the default of excluding the local instance, so local-app-1 never appears in a report.
    @LocalServiceChangeListener
    static class LocalWatch implements ConsulServiceChangeCallback {
        @Override
        public void setCurrentServices(List<HealthService> currentServices) {
            changes.add("current " + ids(currentServices));
        }

        @Override
        public void callback(List<HealthService> currentServices, List<HealthService> addServices, List<HealthService> deleteServices) {
            changes.add("added " + ids(addServices) + " deleted " + ids(deleteServices));
        }
    }

    static List<String> ids(List<HealthService> services) {
        List<String> ids = new ArrayList<>();
        for (HealthService service : services) {
            ids.add(service.getService().getId());
        }
        return ids;
    }

    @Autowired
    ConsulDiscoveryClient discoveryClient;

    @Autowired
    SpringClientFactory ribbon;

    @Test
    @Order(1)
    void discoveryListsPassingInstancesAndTheCatalog() {
        List<ServiceInstance> instances = discoveryClient.getInstances("orders");
        // Of the three orders instances, only orders-1 is both passing and outside namespace ns.
        assertEquals(1, instances.size());
        assertEquals(9001, instances.get(0).getPort());
        // The zone metadata comes from the tag zone=zone-a on orders-1.
        assertEquals("zone-a", instances.get(0).getMetadata().get("zone"));
        assertEquals("[local-app, orders]", discoveryClient.getServices().toString());
    }

    @Test
    @Order(2)
    void ribbonClientsGetServersOfTheirNamespaceWithZone() throws Exception {
        List<Server> servers = ribbon.getLoadBalancer("orders").getAllServers();
        assertEquals("[127.0.0.1:9001]", servers.toString());
        assertEquals("zone-a", servers.get(0).getZone());
        // The client name ns/orders selects namespace ns, where only orders-ns-1 on port 9101 is
        // registered so far.
        assertEquals("[127.0.0.1:9101]", ribbon.getLoadBalancer("ns/orders").getAllServers().toString());
        // the updater thread's blocking query returns on the change
        register("{\"ID\":\"orders-ns-2\",\"Name\":\"orders\",\"Address\":\"127.0.0.1\",\"Port\":9102}", new SingleUrlParameters("nid", "ns"));
        // Waits at most 50 × 100 ms, about 5 seconds, for the updater to see orders-ns-2.
        for (int i = 0; i < 50 && ribbon.getLoadBalancer("ns/orders").getAllServers().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("[127.0.0.1:9101, 127.0.0.1:9102]", ribbon.getLoadBalancer("ns/orders").getAllServers().toString());
    }

    @Test
    @Order(4)
    void watchReportsOtherInstancesOfTheOwnServiceOnlyAfterReady() throws Exception {
        // The first response lists only local-app-1, which is excluded, so the current list is
        // empty and no added/deleted report follows.
        assertEquals("current []", changes.poll(10, TimeUnit.SECONDS));
        register("{\"ID\":\"local-app-2\",\"Name\":\"local-app\",\"Address\":\"127.0.0.1\",\"Port\":9201}");
        // Each change gives two reports in order: first the current list, then the differences.
        assertEquals("current [local-app-2]", changes.poll(10, TimeUnit.SECONDS));
        assertEquals("added [local-app-2] deleted []", changes.poll(10, TimeUnit.SECONDS));
        raw.makePutRequest("/v1/agent/service/deregister/local-app-2", "");
        assertEquals("current []", changes.poll(10, TimeUnit.SECONDS));
        assertEquals("added [] deleted [local-app-2]", changes.poll(10, TimeUnit.SECONDS));
        // the own instance leaving and coming back raises no event
        raw.makePutRequest("/v1/agent/service/deregister/local-app-1", "");
        register("{\"ID\":\"local-app-3\",\"Name\":\"local-app\",\"Address\":\"127.0.0.1\",\"Port\":9203}");
        assertEquals("current [local-app-3]", changes.poll(10, TimeUnit.SECONDS));
        assertEquals("added [local-app-3] deleted []", changes.poll(10, TimeUnit.SECONDS));
        // Re-registering local-app-1 is again silent; only the removal of local-app-3 is reported.
        register("{\"ID\":\"local-app-1\",\"Name\":\"local-app\",\"Address\":\"127.0.0.1\",\"Port\":9200}");
        raw.makePutRequest("/v1/agent/service/deregister/local-app-3", "");
        assertEquals("current []", changes.poll(10, TimeUnit.SECONDS));
        assertEquals("added [] deleted [local-app-3]", changes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(3)
    void apiMetasReachTheRegisteredService() {
        // Reads the own registration straight from Consul with passing=false, as the app registers
        // no health check.
        List<HealthService> self = new ConsulClient("127.0.0.1", consul.getPort()).getHealthServices("local-app", false, QueryParams.DEFAULT).getValue();
        assertEquals("[{\"path\":\"/orders\"}]", self.get(0).getService().getMeta().get("TSF_API_METAS"));
    }

    @Test
    @Order(5)
    void discoveryAnswersFromTheDiskCacheWhenConsulIsDown() throws Exception {
        consul.stop();
        // a refused reply fails the call and leaves the last good list in the cache
        ConsulStandIn guarded = ConsulStandIn.start(consul.getPort(), "T");
        assertThrows(ConsulException.class, () -> discoveryClient.getInstances("orders"));
        guarded.stop();
        // With nothing listening, the call falls back to the list saved by earlier successful
        // calls: orders-1 on port 9001.
        List<ServiceInstance> instances = discoveryClient.getInstances("orders");
        assertEquals(1, instances.size());
        assertEquals(9001, instances.get(0).getPort());
        // a service with nothing cached gets an empty server list
        System.setProperty("consulErrorSleep", "100");
        assertEquals(0, ribbon.getLoadBalancer("payments").getAllServers().size());
    }
}
