/*
 * Boots the Spring Boot application, whose component scan of this package registers the
 * refreshable message controller.
 */
package com.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

// Annotations to scan for various components
@SpringBootApplication
public class PubSubConfigApplication {

    public static void main(String[] args) {
        // Passing args lets command-line options such as --example.message override configured
        // properties.
        SpringApplication.run(PubSubConfigApplication.class, args);
    }
}
