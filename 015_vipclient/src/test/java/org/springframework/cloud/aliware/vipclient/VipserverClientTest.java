/*
 * Starts a non-web app with the VIPServer client enabled and checks the registry it shares with
 * the test through a temp directory. At start each dom in vipserver.register.doms is registered
 * with the configured ip and server.port. A Ribbon client specification exists for each subscribed
 * dom and for each name in @VipserverRibbonClient. Closing the context removes both registrations.
 */
package org.springframework.cloud.aliware.vipclient;

import com.netflix.loadbalancer.Server;
import com.taobao.vipserver.client.core.VIPClient;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.aliware.vipclient.ribbon.VipserverRibbonClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VipserverClientTest {

    @AfterEach
    void clear() {
        // Removes the registry directory setting so other tests do not use the deleted temp
        // directory.
        System.clearProperty("vipserver.registry.dir");
    }

    @Test
    void registersDomsAtStartFeedsRibbonClientsAndDeregistersAtStop(@TempDir Path registry) throws Exception {
        // Set before the first VIPClient call so every registration goes into the temp directory.
        System.setProperty("vipserver.registry.dir", registry.toString());
        // Puts one host under backend before start, so the subscribed Ribbon client has a server
        // to find.
        VIPClient.regDom("backend", "127.0.0.1", 9999, 1, "DEFAULT");

        // The dom list "svc-a, svc-b" has a space after the comma; the asserts expect both names
        // registered, so the list is trimmed.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE).run("--server.port=18081", "--vipserver.register.ip=127.0.0.1",
                        "--vipserver.register.doms=svc-a, svc-b", "--vipserver.subscribe.doms=backend")) {
            assertEquals("127.0.0.1", VIPClient.srvHosts("svc-a").get(0).getIp());
            // The registered port is server.port, even though no web server runs.
            assertEquals(18081, VIPClient.srvHosts("svc-a").get(0).getPort());
            assertEquals(1, VIPClient.srvHosts("svc-b").size());
            // Specification beans are named after the subscribed dom and after the annotation's
            // name.
            assertTrue(context.containsBean("backend.RibbonClientSpecification"));
            assertTrue(context.containsBean("named.RibbonClientSpecification"));
            List<Server> servers = context.getBean(SpringClientFactory.class).getLoadBalancer("backend").getAllServers();
            assertEquals("127.0.0.1:9999", servers.get(0).getHostPort());
        }
        // Read after try-with-resources has closed the context.
        assertTrue(VIPClient.srvHosts("svc-a").isEmpty());
        assertTrue(VIPClient.srvHosts("svc-b").isEmpty());
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableVipserverClient
    @VipserverRibbonClient(names = "named")
    static class App {
    }
}
