/*
 * Builds the Kafka clients from the "kafka" configuration properties. The consumer reads string
 * keys and byte-array values from the events topic with auto-commit off. It is subscribed with a
 * rebalance listener that seeks to the offsets kept by OffsetManagerDao, so the database and not
 * Kafka decides where reading resumes. The producer writes string keys with byte-array values.
 */
package com.vmware.nsx.sa.eventsprocessor.kafka.common;

import com.vmware.nsx.sa.eventsprocessor.kafka.KafkaConsumerRebalanceListener;
import com.vmware.nsx.sa.eventsprocessor.kafka.dao.OffsetManagerDao;

import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.stereotype.Component;

/**
 * Creates the Kafka clients of the events processor.
 */
@Component
public class EventsProcessorKafkaClientFactory {

    /**
     * Both are set once by constructor injection and read on each client build.
     */
    private EventProcessorKafkaConfigurationProperties properties;
    private OffsetManagerDao offsetManagerDao;

    public EventsProcessorKafkaClientFactory(EventProcessorKafkaConfigurationProperties properties,
                                             OffsetManagerDao offsetManagerDao) {
        this.properties = properties;
        this.offsetManagerDao = offsetManagerDao;
    }

    /**
     * A consumer subscribed to the events topic. Offsets are committed by the caller; on assignment
     * it resumes after the offsets saved in the database, else from the earliest record.
     */
    public Consumer<String, byte[]> newEventsConsumer() {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, properties.getBootstrapServers());
        props.put(ConsumerConfig.GROUP_ID_CONFIG, properties.getEventsProcessorProducerConsumer().getGroupId());
        // With auto-commit off, Kafka never advances the group offset on its own. The position
        // after a restart then comes from the offsets saved in the database.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        // "earliest" applies only when the group has no committed offset in Kafka. The listener's
        // seek then overrides the position for any partition that has a saved database offset.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        // Values stay raw bytes, and parsing into messages happens after poll.
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        Consumer<String, byte[]> consumer = new KafkaConsumer<>(props);
        // The listener is given this same consumer so it can call seek while partitions are
        // assigned. That callback runs inside poll on the consumer's own thread.
        consumer.subscribe(Collections.singleton(properties.getEventsProcessorProducerConsumer().getTopic()),
                new KafkaConsumerRebalanceListener(consumer, offsetManagerDao));
        return consumer;
    }

    /**
     * Each call builds a new producer with Kafka's default acks and retries. Only the servers and
     * serializers are set.
     */
    public Producer<String, byte[]> newProducer() {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, properties.getBootstrapServers());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        return new KafkaProducer<>(props);
    }
}
