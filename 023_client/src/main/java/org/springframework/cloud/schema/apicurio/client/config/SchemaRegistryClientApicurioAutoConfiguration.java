/*
 * Supplies a fallback RestTemplate bean, built from a fresh RestTemplateBuilder, for code that
 * needs an HTTP client.
 */
package org.springframework.cloud.schema.apicurio.client.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SchemaRegistryClientApicurioAutoConfiguration {

    /**
     * Backs off when any RestTemplate bean already exists, so a user-defined template wins.
     */
    @Bean
    @ConditionalOnMissingBean(RestTemplate.class)
    RestTemplate restTemplate() {
        return new RestTemplateBuilder().build();
    }
}
