/*
 * Starts a non-web app with auto-configuration and prints the names of its RestTemplate beans;
 * RestTemplateAutoConfigurationTest expects the one bean "restTemplate" when the app defines none.
 */
package com.example.client;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

/** Example: an application that depends on 023 and gets its RestTemplate from the auto-configuration. */
@SpringBootApplication
public class RestTemplateAutoConfigurationExample {

    public static void main(String[] args) {
        // Non-web, so the app only builds its context and exits when try-with-resources closes it.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(RestTemplateAutoConfigurationExample.class)
                .web(WebApplicationType.NONE).run(args)) {
            System.out.println("RestTemplate beans: " + context.getBeansOfType(RestTemplate.class).keySet());
        }
    }
}
