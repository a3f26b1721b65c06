/*
 * Sends file events to the events processor and prints what arrives on its output topics.
 * The description file holds one FileSeenEventMsg per line in protobuf text format (fields as in
 * file_details.proto), '#' starts a comment, and the word "undecodable" sends bytes that are no
 * FileSeenEventMsg. Args: [file] [seconds to watch the output topics] (default: the bundled
 * events.txt, 20). System property kafka.bootstrap-servers (default 127.0.0.1:9092).
 */
package stubs.nsx;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import vmware.nsx.antimalware.FileDetails.FileSeenEventMsg;
import vmware.nsx.ndr.CloudConnector.FileEventMsg;
import vmware.nsx.reputation.FileReputation.FileHashMsg;

public class EventSender {

    private static final byte[] UNDECODABLE = {0x0a, (byte) 0xff};

    public static void main(String[] args) throws Exception {
        String servers = System.getProperty("kafka.bootstrap-servers", "127.0.0.1:9092");
        List<String> lines = args.length > 0 ? Files.readAllLines(Paths.get(args[0])) : bundledEvents();
        long watchMs = (args.length > 1 ? Long.parseLong(args[1]) : 20) * 1000;

        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps(servers));
             KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(producerProps(servers))) {
            List<TopicPartition> outputs = new ArrayList<>();
            for (String topic : Arrays.copyOfRange(KafkaBrokerLauncher.TOPICS, 1, KafkaBrokerLauncher.TOPICS.length)) {
                consumer.partitionsFor(topic).forEach(p -> outputs.add(new TopicPartition(topic, p.partition())));
            }
            consumer.assign(outputs);
            consumer.seekToEnd(outputs);
            outputs.forEach(consumer::position);

            List<Future<RecordMetadata>> sends = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            for (String line : lines) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                byte[] value = UNDECODABLE;
                if (!text.equals("undecodable")) {
                    FileSeenEventMsg.Builder event = FileSeenEventMsg.newBuilder();
                    TextFormat.merge(text, event);
                    value = event.build().toByteArray();
                }
                // sent together (linger) so the processor gets them as one batch
                sends.add(producer.send(new ProducerRecord<>(KafkaBrokerLauncher.TOPICS[0], value)));
                texts.add(text);
            }
            producer.flush();
            for (int i = 0; i < sends.size(); i++) {
                RecordMetadata sent = sends.get(i).get();
                System.out.printf("sent %s-%d@%d: %s%n", sent.topic(), sent.partition(), sent.offset(), texts.get(i));
            }

            long end = System.currentTimeMillis() + watchMs;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    System.out.printf("received %s-%d@%d: %s%n", record.topic(), record.partition(), record.offset(),
                            decode(record.topic(), record.value()));
                }
            }
        }
    }

    private static String decode(String topic, byte[] value) throws InvalidProtocolBufferException {
        switch (topic) {
            case "file-event":
                return TextFormat.shortDebugString(FileEventMsg.parseFrom(value));
            case "filehash-from-clients":
                return TextFormat.shortDebugString(FileHashMsg.parseFrom(value));
            default:
                return value == null ? "null" : new String(value, StandardCharsets.UTF_8);
        }
    }

    private static List<String> bundledEvents() throws IOException {
        try (InputStream in = EventSender.class.getResourceAsStream("/events.txt")) {
            return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        }
    }

    private static Properties producerProps(String servers) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        props.put(ProducerConfig.LINGER_MS_CONFIG, 500);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        return props;
    }

    private static Properties consumerProps(String servers) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        return props;
    }
}
