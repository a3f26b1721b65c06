/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.lib.AsdsVerdictUpdatePublisherService (not
 * served by any registry): tells ASDS that the verdict of a file changed by writing its SHA-256
 * (key and value) to the verdict update topic; returns the hashes the broker acknowledged.
 */
package com.vmware.nsx.sa.common.lib;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.kafka.exceptions.KafkaErrorCodes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AsdsVerdictUpdatePublisherService implements DisposableBean {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private final Producer<String, byte[]> producer;
    private final String topic;

    public AsdsVerdictUpdatePublisherService(@Value("${kafka.bootstrap-servers}") String bootstrapServers,
                                             @Value("${asds.verdict.update.topic:asds-verdict-update}") String topic) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        this.producer = new KafkaProducer<>(props);
        this.topic = topic;
    }

    public List<String> publishMsg(List<String> sha256List) {
        Map<String, Future<RecordMetadata>> sends = new LinkedHashMap<>();
        for (String sha256 : sha256List) {
            sends.put(sha256, producer.send(new ProducerRecord<>(topic, sha256,
                    sha256 == null ? null : sha256.getBytes(StandardCharsets.UTF_8))));
        }
        List<String> sent = new ArrayList<>();
        sends.forEach((sha256, future) -> {
            try {
                future.get();
                sent.add(sha256);
            } catch (Exception e) {
                logger.error(KafkaErrorCodes.FAILED_TO_PUBLISH_MSG.getId(), e, "Failed to send {} to {}", sha256, topic);
            }
        });
        return sent;
    }

    @Override
    public void destroy() {
        producer.close();
    }
}
