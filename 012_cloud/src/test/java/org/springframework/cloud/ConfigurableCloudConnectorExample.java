/*
 * Runs in two phases. The first run, with no UPS_KAFKA_FILE in its environment, writes a temporary
 * file holding a Kafka URI. It then starts this class again in a child JVM on the same classpath
 * with three variables set, waits for the child, and removes the file. The child run builds
 * properties for the application and two services, then loads the connector into an empty PKCS12
 * key store. It prints the instance, each service sorted by id, and the key store aliases.
 */
package org.springframework.cloud;

import com.turbospaces.cfg.ApplicationConfig;
import com.turbospaces.cfg.ApplicationProperties;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

import org.springframework.cloud.app.ApplicationInstanceInfo;
import org.springframework.cloud.service.ServiceInfo;

/**
 * Loads the connector from config entries and environment variables and prints what it found.
 * The connector reads the environment itself, so the example runs again in a child JVM that has
 * the variables.
 */
public class ConfigurableCloudConnectorExample {

    public static void main(String[] args) throws Exception {
        // UPS_KAFKA_FILE also marks the phase: the child has it set, so it skips this block and
        // goes on to the load.
        if (System.getenv("UPS_KAFKA_FILE") == null) {
            Path secret = Files.createTempFile("kafka", ".secret");
            Files.write(secret, "kafka://127.0.0.1:9092".getBytes(StandardCharsets.UTF_8));
            StringBuilder classpath = new StringBuilder();
            // The child gets this process's classpath, rebuilt from the class loader's URLs as
            // filesystem paths joined by the platform separator.
            for (URL url : ((URLClassLoader) ConfigurableCloudConnectorExample.class.getClassLoader()).getURLs())
                classpath.append(Paths.get(url.toURI())).append(File.pathSeparator);
            // inheritIO sends the child's printed output to this process's console.
            ProcessBuilder child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classpath.toString(), ConfigurableCloudConnectorExample.class.getName()).inheritIO();
            child.environment().put("UPS_KAFKA_FILE", secret.toString());
            child.environment().put("UPS_API_KEY", "s3cr3t-value");
            // The CA certificate path points at the classpath resource cacert.pem.
            child.environment().put("CACERT_ROOT", Paths.get(ConfigurableCloudConnectorExample.class.getResource("/cacert.pem").toURI()).toString());
            int exit = child.start().waitFor();
            // The temp file is deleted once the child exits, before the exit code is checked.
            Files.delete(secret);
            if (exit != 0)
                throw new IllegalStateException("example exited with " + exit);
            return;
        }

        ApplicationConfig cfg = new ApplicationConfig();
        cfg.setProperty("cloud.application.app-id", "example-app");
        cfg.setProperty("cloud.application.name", "example");
        cfg.setProperty("cloud.application.space_name", "dev");
        cfg.setProperty("cloud.application.port", "random");
        cfg.setProperty("cloud.application.instance_index", "random");
        cfg.setProperty("service.postgres-app.uri", "postgres://postgres@127.0.0.1:5432/test");
        cfg.setProperty("service.cache.uri", "redis://127.0.0.1:6379");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty key store, which the connector then fills with
        // certificates.
        keyStore.load(null, null);

        ConfigurableCloudConnector connector = new ConfigurableCloudConnector();
        connector.load(new ApplicationProperties(cfg), keyStore);

        ApplicationInstanceInfo info = connector.getApplicationInstanceInfo();
        System.out.println("instance " + info.getInstanceId() + " of " + info.getAppId() + ": " + new TreeMap<>(info.getProperties()));
        // Sorting by id keeps the printed order the same from run to run.
        connector.getServiceInfos().stream().sorted(Comparator.comparing(ServiceInfo::getId))
                .forEach(si -> System.out.println("service " + si.getId() + " (" + si.getClass().getSimpleName() + "): " + si));
        System.out.println("certificates: " + Collections.list(keyStore.aliases()));
    }
}
