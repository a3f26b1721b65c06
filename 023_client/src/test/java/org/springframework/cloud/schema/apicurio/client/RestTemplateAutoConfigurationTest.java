/*
 * Starts two non-web apps with auto-configuration. One defines no RestTemplate and should get a
 * single bean named restTemplate. The other defines its own under another name, which should be
 * the only RestTemplate, so the auto-configured one backs off.
 */
package org.springframework.cloud.schema.apicurio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

class RestTemplateAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class PlainApp {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class OwnTemplateApp {
        /**
         * Held in a static field so the test can check by identity that the context returns this
         * very instance.
         */
        static final RestTemplate OWN = new RestTemplate();

        @Bean
        RestTemplate myRestTemplate() {
            return OWN;
        }
    }

    @Test
    void appGetsRestTemplateUnlessItDefinesOne() {
        // Each app runs in its own try block, so the first context is closed before the second
        // starts.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(PlainApp.class)
                .web(WebApplicationType.NONE).run()) {
            // Exactly one bean, and its name is restTemplate.
            assertEquals(Collections.singleton("restTemplate"), context.getBeansOfType(RestTemplate.class).keySet());
        }
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(OwnTemplateApp.class)
                .web(WebApplicationType.NONE).run()) {
            // Only one bean exists even though its name is not restTemplate, so the
            // auto-configured bean is skipped because of the type.
            assertEquals(1, context.getBeansOfType(RestTemplate.class).size());
            assertSame(OwnTemplateApp.OWN, context.getBean(RestTemplate.class));
        }
    }
}
