package org.springframework.cloud.stream.binder.nats;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scans this package and subpackages for beans and enables auto-configuration.
 */
@SpringBootApplication
public class ProcessorSample
{
    public static void main(final String[] args) {
        SpringApplication.run(ProcessorSample.class, args);
    }
}
