/*
 * Starts a Spring Boot application that registers one byte-array function bean, which passes every
 * incoming payload through unchanged.
 */
package org.springframework.cloud.stream.binder.nats;

import java.util.function.Function;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class ProcessorSample
{
    public static void main(final String[] args) {
        SpringApplication.run(ProcessorSample.class, args);
    }

    @Bean
    public Function<byte[], byte[]> processor() {
        // Returns the same array reference it receives, so output bytes are exactly the input
        // bytes.
        return payload -> payload;
    }
}
