/*
 * Starts PubSubConfigApplication on a free port, with an empty properties file imported as
 * configuration, and checks that /message answers none. It then writes example.message=changed
 * into the file, posts to the actuator refresh endpoint and expects /message to return the new
 * value.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

class PubSubConfigApplicationTest {

    @Test
    void servesMessageAndRefreshesIt(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("app.properties");
        // The file starts empty, so example.message is unset, and in that case the test expects
        // the reply none.
        Files.writeString(config, "");
        // The optional: prefix lets startup continue even when the file is absent.
        try (ConfigurableApplicationContext context = SpringApplication.run(PubSubConfigApplication.class,
                "--server.port=0", "--spring.config.import=optional:file:" + config)) {
            // WebServerApplicationContext gives the port the server actually bound, which
            // --server.port=0 leaves unknown in advance.
            String base = "http://127.0.0.1:" + ((WebServerApplicationContext) context).getWebServer().getPort();
            RestTemplate http = new RestTemplate();
            assertEquals("none", http.getForObject(base + "/message", String.class));

            Files.writeString(config, "example.message=changed");
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // A POST with a JSON content type and no body; the test relies on this refresh
            // reloading the imported file before the next GET.
            http.postForObject(base + "/actuator/refresh", new HttpEntity<>(headers), String.class);
            assertEquals("changed", http.getForObject(base + "/message", String.class));
        }
    }
}
