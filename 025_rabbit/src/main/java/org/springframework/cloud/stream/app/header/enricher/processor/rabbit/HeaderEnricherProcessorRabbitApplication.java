/*
 * Boots a Spring Boot application whose context also holds the beans of the imported header
 * enricher function configuration.
 */
package org.springframework.cloud.stream.app.header.enricher.processor.rabbit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.fn.header.enricher.HeaderEnricherFunctionConfiguration;
import org.springframework.context.annotation.Import;

/**
 * The explicit import is needed because that configuration's package lies outside this class's
 * package, which is the only one component scanning covers.
 */
@Import({HeaderEnricherFunctionConfiguration.class})
@SpringBootApplication
public class HeaderEnricherProcessorRabbitApplication {

    public static void main(String[] args) {
        SpringApplication.run(HeaderEnricherProcessorRabbitApplication.class, args);
    }
}
