/*
 * Checks that ConfigurableCloudConnector combines application properties with environment
 * variables supplied by the build. It must report an instance whose host and index come from the
 * environment while other fields come from config. It must also report four services: two from
 * service.*.uri entries, a Kafka one read from the file named by UPS_KAFKA_FILE, and a raw one.
 * Finally, it must put one certificate into the key store.
 */
package org.springframework.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.turbospaces.cfg.ApplicationConfig;
import com.turbospaces.cfg.ApplicationProperties;
import com.turbospaces.ups.KafkaServiceInfo;
import com.turbospaces.ups.RawServiceInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.cloud.service.common.RedisServiceInfo;

// The environment (HOSTNAME, INDEX, UPS_*, CACERT_*) is set by surefire, see pom.xml.
class ConfigurableCloudConnectorTest {

    @Test
    void loadsInstanceServicesAndCertificates() throws Exception {
        // The Kafka URI must be in the file named by UPS_KAFKA_FILE before load, because the kafka
        // service is built from that file.
        Files.write(Paths.get(System.getenv("UPS_KAFKA_FILE")), "kafka://127.0.0.1:9092".getBytes(StandardCharsets.UTF_8));
        ApplicationConfig cfg = new ApplicationConfig();
        cfg.setProperty("cloud.application.host", "10.0.0.1");
        cfg.setProperty("cloud.application.port", "random");
        cfg.setProperty("cloud.application.secondary-port", "9001");
        cfg.setProperty("cloud.application.instance_index", "7");
        cfg.setProperty("cloud.application.space_name", "dev");
        cfg.setProperty("cloud.application.app-id", "demo-app");
        cfg.setProperty("cloud.application.name", "demo");
        cfg.setProperty("service.postgres-app.uri", "postgres://postgres@127.0.0.1:5432/test");
        cfg.setProperty("service.cache.uri", "redis://127.0.0.1:6379");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);

        ConfigurableCloudConnector connector = new ConfigurableCloudConnector();
        connector.load(new ApplicationProperties(cfg), keyStore);

        assertTrue(connector.isInMatchingCloud());
        assertEquals("demo-app", connector.getApplicationInstanceInfo().getAppId());
        Map<String, Object> info = connector.getApplicationInstanceInfo().getProperties();
        // The host is app-1.internal, not the configured value, so the environment takes
        // precedence over config here.
        assertEquals("app-1.internal", info.get("cloud.application.host"));
        // With port=random, the test checks only that the port differs from 8089.
        assertNotEquals(8089, info.get("cloud.application.port"));
        // The configured secondary-port comes back as an Integer. tertiary-port, which is never
        // configured, comes back as 8093.
        assertEquals(9001, info.get("cloud.application.secondary-port"));
        assertEquals(8093, info.get("cloud.application.tertiary-port"));
        // The index is "3", not the configured 7, and it is kept as a string.
        assertEquals("3", info.get("cloud.application.instance_index"));
        assertEquals("dev", info.get("cloud.application.space_name"));
        assertEquals("demo", info.get("cloud.application.name"));

        Map<String, ServiceInfo> services = connector.getServiceInfos().stream()
                .collect(Collectors.toMap(ServiceInfo::getId, Function.identity()));
        // Four services: postgres-app and cache from config, kafka from the file, and api_key, a
        // raw value, from the environment.
        assertEquals(4, services.size());
        assertTrue(services.get("postgres-app") instanceof PostgresqlServiceInfo);
        assertTrue(services.get("cache") instanceof RedisServiceInfo);
        assertEquals(9092, ((KafkaServiceInfo) services.get("kafka")).getPort());
        assertTrue(services.get("api_key") instanceof RawServiceInfo);

        // A single certificate entry, not a key entry, loaded from the CACERT_* variables.
        assertEquals(1, keyStore.size());
        assertTrue(keyStore.isCertificateEntry(Collections.list(keyStore.aliases()).get(0)));
    }
}
