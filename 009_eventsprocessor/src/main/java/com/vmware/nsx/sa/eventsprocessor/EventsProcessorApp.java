/*
 * Starts the events processor as a Spring Boot application, either standalone through main or
 * deployed as a WAR through the servlet initializer hook. Scheduling and retry support are
 * switched on, Hibernate JPA auto-configuration is left out, and component scanning covers this
 * module plus shared common, ASDS and file reputation packages, which are given as one
 * comma-separated string.
 */
package com.vmware.nsx.sa.eventsprocessor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Scheduling and retry annotations let beans in the scanned packages use scheduled and retryable
 * methods; excluding the Hibernate JPA auto-configuration means Spring Boot does not build a JPA
 * entity manager on its own.
 */
@SpringBootApplication
@EnableScheduling
@EnableRetry
@EnableAutoConfiguration(exclude={HibernateJpaAutoConfiguration.class})
@ComponentScan(
        basePackages = {
                "com.vmware.nsx.sa.eventsprocessor, " +
                "com.vmware.nsx.sa.common, " +
                "com.vmware.nsx.sa.asds, " +
                "com.vmware.nsx.reputation.file"
})
public class EventsProcessorApp extends SpringBootServletInitializer {
    // Used when the application is deployed as a WAR in a servlet container, so that container
    // start-up gets the same configuration class as main.
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        return builder.sources(EventsProcessorApp.class);
    }

    // Entry point when the application runs as a standalone process.
    public static void main(String[] args) {
        SpringApplication.run(EventsProcessorApp.class, args);
    }
}
