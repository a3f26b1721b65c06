package com.vmware.nsx.sa.eventsprocessor.kafka.common;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Data;

/**
 * Kafka settings of the events processor (prefix "kafka").
 */
@Data
@Component
@ConfigurationProperties(prefix = "kafka")
public class EventProcessorKafkaConfigurationProperties {

    private String bootstrapServers;

    private EventsProcessorProducerConsumer eventsProcessorProducerConsumer = new EventsProcessorProducerConsumer();

    @Data
    public static class EventsProcessorProducerConsumer {
        /** Topic of the FileSeenEventMsg records. */
        private String topic;
        private String groupId;
        /** Poll timeout in milliseconds. */
        private long consumerPollIntervalTimeout = 1000;
    }
}
