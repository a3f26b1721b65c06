/*
 * Spring Boot integration test that runs the events processor end to end. Records go to the
 * file-seen-event topic on an embedded Kafka broker; the app consumes them and writes to a
 * PostgreSQL database; assertions then poll the tables, the saved offset and the output topics. A
 * static block recreates the database before the context starts. Helpers build protobuf messages
 * for three kinds of event (rapid verdict, queued for analysis, follow-up carrying the result),
 * send them, and read counts and offsets back. All tests share one database and broker, so each
 * uses its own hashes, submission ids and inspection times.
 */
package com.vmware.nsx.sa.eventsprocessor;

import com.vmware.nsx.sa.eventsprocessor.chain.EventProcessorBuilder;
import com.vmware.nsx.sa.eventsprocessor.converters.FileInspectionEventConverter;
import com.vmware.nsx.sa.eventsprocessor.kafka.KafkaConsumerRebalanceListener;
import com.vmware.nsx.sa.eventsprocessor.kafka.dao.OffsetManagerDao;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import vmware.nsx.antimalware.CoreAmTypes.NodeType;
import vmware.nsx.antimalware.FileDetails.FileSeenEventMsg;
import vmware.nsx.ndr.CloudConnector.FileEventMsg;
import vmware.nsx.reputation.FileReputation.FileHashMsg;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Runs the app against an in-JVM Kafka broker and the machine's PostgreSQL (a fresh database).
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/eventsprocessor_test",
        "kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "sa.retry.backoff-ms=10"})
@EmbeddedKafka(partitions = 1, topics = {"file-seen-event", "file-event", "filehash-from-clients", "asds-verdict-update"})
@ExtendWith(OutputCaptureExtension.class)
class EventsProcessorAppTest {

    // Input topic consumed by the app. The broker is created with one partition per topic, so
    // every saved offset is looked up under partition 0.
    private static final String INPUT = "file-seen-event";

    static {
        // runs before the application context (and its consumer) starts
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            // FORCE drops the database even while it is in use, so a connection left from an
            // earlier run cannot block the fresh start.
            c.createStatement().execute("DROP DATABASE IF EXISTS eventsprocessor_test WITH (FORCE)");
            c.createStatement().execute("CREATE DATABASE eventsprocessor_test");
        } catch (SQLException e) {
            // Throwing here fails class initialisation, so no test runs against a database that
            // was not recreated.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private EmbeddedKafkaBroker broker;
    @Autowired
    private JdbcTemplate jdbc;
    // The processing chain, called directly by chainRoutesEachKindOfEvent with no Kafka in
    // between.
    @Autowired
    private EventProcessorBuilder builder;
    // Turns built protobuf messages into FileInspectionEvent objects for the direct chain test.
    @Autowired
    private FileInspectionEventConverter converter;
    // Reads the saved offset per topic partition; both offset() and the restart check depend on
    // it.
    @Autowired
    private OffsetManagerDao offsetManagerDao;

    @Test
    void failingBatchFallsBackToRecordsAndSavesOffsets(CapturedOutput output) throws Exception {
        String good = hash('a');
        // Sends three records: a short raw byte record, then an event whose 300-character file
        // name is refused, then a valid one. The bad records fail the batch, and the app must fall
        // back to handling records one by one so that the valid one still lands.
        List<RecordMetadata> sent = send(new byte[] {0x0a, (byte) 0xff},
                rapid(hash('b'), 1_100_000_000_000L).setFileName(repeat('x', 300)).build().toByteArray(),
                rapid(good, 1_100_000_000_000L).build().toByteArray());

        // Waits for both the good row and an offset equal to the third record's. This shows the
        // offset is saved through the last record even though the earlier ones failed.
        await().atMost(Duration.ofSeconds(30)).until(() -> count("inspection_events WHERE sha256 = ?", good) == 1
                && offset() == sent.get(2).offset());
        assertThat(count("inspection_events WHERE sha256 = ?", hash('b'))).isZero();
        // The log must show the batch failure's error id and the switch to per-record handling.
        assertThat(output).contains("[error 101001]", "processing events sequentially");
    }

    @Test
    void chainRoutesEachKindOfEvent(CapturedOutput output) {
        // Builds five events through the converter, one for each routing case: found by ASDS,
        // rapid verdict, queued, follow-up, and a 3-character SHA256 that fails validation.
        FileInspectionEvent known = event(rapid(hash('c'), 1_200_000_000_000L).setFoundByAsds(true));
        FileInspectionEvent rapid = event(rapid(hash('d'), 1_200_000_000_000L));
        FileInspectionEvent queued = event(queued(hash('e'), "sub-chain"));
        FileInspectionEvent followup = event(followup("sub-chain"));
        FileInspectionEvent invalid = event(rapid("abc", 1_200_000_000_000L));
        EventBatchDo batch = new EventBatchDo(converter);

        // The batch collects what each kind of write would receive; the assertions then check,
        // list by list and in order, which events reached it.
        builder.getEventProcessor().consumeBatchEvents(Arrays.asList(known, rapid, queued, followup, invalid), batch);

        // Only the follow-up is an update rather than an insert. The invalid event appears in no
        // list, and the queued and ASDS-found events skip intercepted_entities.
        assertThat(batch.getInsertInspectionEvents()).containsExactly(known, rapid, queued);
        assertThat(batch.getUpdateInspectionEvents()).containsExactly(followup);
        assertThat(batch.getUpsertInterceptedEntity()).containsExactly(rapid, followup);
        assertThat(batch.getUpsertSummaryEvents()).containsExactly(known, rapid, followup);
        assertThat(batch.getInsertNonBenignEvents()).containsExactly(known, rapid, followup);
        assertThat(output).contains("sha256=abc", "failed to satisfy VALID SHA256 criteria");
    }

    @Test
    void writesTablesAndResumesFromSavedOffset() throws Exception {
        String sha = hash('f');
        long time = 1_320_000_000_000L;
        // The queued event and its follow-up share a submission id, and the follow-up is one
        // second later.
        List<RecordMetadata> sent = send(queued(sha, "sub-db").setInspectionTime(time).build().toByteArray(),
                followup("sub-db").setInspectionTime(time + 1000).build().toByteArray());

        // Once the offset reaches the second record's, both records have been handled, so the
        // tables can be read.
        await().atMost(Duration.ofSeconds(30)).until(() -> offset() >= sent.get(1).offset());
        // The follow-up's result has overwritten the queued row's status, score and analyst.
        assertThat(jdbc.queryForMap("SELECT analysis_status, score, analyst_uuid FROM inspection_events WHERE sha256 = ?", sha))
                .containsEntry("analysis_status", "COMPLETED").containsEntry("score", 90).containsEntry("analyst_uuid", "analyst-1");
        assertThat(count("http_header h JOIN inspection_events e ON e.id = h.event_id WHERE e.sha256 = ?", sha)).isOne();
        assertThat(count("intercepted_entities WHERE sha256 = ? AND analyst_uuid = 'analyst-1'", sha)).isOne();
        assertThat(count("non_benign_table WHERE sha256 = ? AND is_follow_up_event", sha)).isOne();
        // 1_320_000_000_000 is a multiple of 60 000, so the follow-up at time + 1000 falls in the
        // minute starting at time and is counted there as a cloud inspection.
        assertThat(jdbc.queryForObject("SELECT cloud_inspection_count FROM summary_table WHERE inspection_time = ?",
                Long.class, time)).isEqualTo(1L);

        // a consumer given the partition (as after a restart) continues after the saved offset
        try (Consumer<byte[], byte[]> consumer = consumer("restarted")) {
            TopicPartition partition = new TopicPartition(INPUT, 0);
            consumer.assign(Collections.singleton(partition));
            new KafkaConsumerRebalanceListener(consumer, offsetManagerDao).onPartitionsAssigned(Collections.singleton(partition));
            // The position is one past the saved offset, because the saved value is the last
            // record handled, not the next one to read.
            assertThat(consumer.position(partition)).isEqualTo(offset() + 1);
        }
    }

    @Test
    void followupWithoutStoredEventIsStillCounted() throws Exception {
        // The follow-up's submission id is carried by no queued event, so there is no
        // inspection_events row to update; the summary row must still appear.
        long time = 1_380_000_000_000L;
        send(followup("sub-unknown").setInspectionTime(time).build().toByteArray());

        await().atMost(Duration.ofSeconds(30)).until(() -> count("summary_table WHERE inspection_time = ?", time) == 1);
    }

    @Test
    void publishesToOutputTopics() throws Exception {
        String rapid = hash('1');
        String host = hash('2');
        String queued = hash('3');
        try (Consumer<byte[], byte[]> consumer = consumer("publish")) {
            consumer.subscribe(Arrays.asList("file-event", "filehash-from-clients", "asds-verdict-update"));
            // Sends four records: an edge rapid event, a host rapid event, a queued edge event,
            // and its follow-up with the same submission id.
            send(rapid(rapid, 1_500_000_000_000L).build().toByteArray(),
                    rapid(host, 1_500_000_000_000L).setNodeType(NodeType.HOST).build().toByteArray(),
                    queued(queued, "sub-pub").build().toByteArray(), followup("sub-pub").build().toByteArray());

            List<String> ours = Arrays.asList(rapid, host, queued);
            List<String> received = new ArrayList<>();
            List<FileEventMsg> ndr = new ArrayList<>();
            // Polls until eight records for this test's hashes have arrived. Records from other
            // tests on the same topics are filtered out through ours.
            await().atMost(Duration.ofSeconds(30)).until(() -> {
                for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofMillis(200))) {
                    // file-event and filehash-from-clients carry protobuf messages, while
                    // asds-verdict-update values are read as raw SHA256 text.
                    String sha = r.topic().equals("file-event") ? parse(FileEventMsg::parseFrom, r.value()).getSha256()
                            : r.topic().equals("filehash-from-clients") ? parse(FileHashMsg::parseFrom, r.value()).getSha256()
                            : new String(r.value());
                    if (ours.contains(sha)) {
                        received.add(r.topic() + ":" + sha);
                    }
                    // Keeps the queued hash's file-event messages so the sent one can be
                    // inspected.
                    if (sha.equals(queued) && r.topic().equals("file-event")) {
                        ndr.add(parse(FileEventMsg::parseFrom, r.value()));
                    }
                }
                return received.size() >= 8;
            });
            // NDR gets edge events only; the final async one is read back with its stored flags
            assertThat(received).containsExactlyInAnyOrder("file-event:" + rapid, "file-event:" + queued,
                    "filehash-from-clients:" + rapid, "filehash-from-clients:" + host, "filehash-from-clients:" + queued,
                    "asds-verdict-update:" + rapid, "asds-verdict-update:" + host, "asds-verdict-update:" + queued);
            // The one file-event for the queued hash carries the follow-up's analyst together with
            // the queued event's blocked and file-upload flags.
            assertThat(ndr.get(0).getAnalystUuid()).isEqualTo("analyst-1");
            assertThat(ndr.get(0).getBlocked()).isTrue();
            assertThat(ndr.get(0).getFileUpload()).isTrue();
        }
    }

    // Edge-node event with a static verdict and score 70; its ttl is one hour (3 600 000 ms) past
    // the inspection time.
    private FileSeenEventMsg.Builder rapid(String sha256, long time) {
        return FileSeenEventMsg.newBuilder().setSha256(sha256).setFileName("f.exe").setFileType("PeExeFile")
                .setFileSize(10).setInspectionTime(time).setVerdict("MALICIOUS").setScore(70)
                .setNodeType(NodeType.EDGE).setTnId("edge-1").setTtl(time + 3_600_000);
    }

    // Clears the verdict, zeroes the score and marks analysis in progress. It also sets blocked
    // and file-upload, which the follow-up lacks.
    private FileSeenEventMsg.Builder queued(String sha256, String submission) {
        return rapid(sha256, 1_600_000_000_000L).clearVerdict().setScore(0).setAnalysisStatus("IN_PROGRESS")
                .setSubmissionUuid(submission).setBlocked(true).setFileUpload(true);
    }

    // Has no hash, file or tn id; it is tied to its queued event only through the submission id.
    // Its non-empty analyst UUID marks it as a cloud verdict.
    private FileSeenEventMsg.Builder followup(String submission) {
        return FileSeenEventMsg.newBuilder().setSubmissionUuid(submission).setFollowupEvent(true)
                .setVerdict("MALICIOUS").setScore(90).setAnalystUuid("analyst-1").setAnalysisStatus("COMPLETED")
                .setInspectionTime(1_600_000_060_000L).setTtl(1_700_000_000_000L);
    }

    private FileInspectionEvent event(FileSeenEventMsg.Builder msg) {
        return converter.toFileInspectionEvent(msg.build());
    }

    private List<RecordMetadata> send(byte[]... values) throws Exception {
        List<RecordMetadata> sent = new ArrayList<>();
        // Each send waits on get(), so records are written in order and their offsets are known
        // before the test waits on them. The producer is closed after each call.
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker),
                new ByteArraySerializer(), new ByteArraySerializer())) {
            for (byte[] value : values) {
                sent.add(producer.send(new ProducerRecord<>(INPUT, value)).get());
            }
        }
        return sent;
    }

    private Consumer<byte[], byte[]> consumer(String group) {
        // Auto-commit is off ("false"), so these consumers never move any group offsets.
        Map<String, Object> props = KafkaTestUtils.consumerProps(group, "false", broker);
        return new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer());
    }

    private long offset() {
        Long offset = offsetManagerDao.getOffset(INPUT, 0);
        // Returns -1 when nothing is saved yet. That is below any real offset, so waits keep
        // polling.
        return offset == null ? -1 : offset;
    }

    private int count(String from, Object... args) {
        // from is concatenated into the SQL; only args go through placeholders.
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + from, Integer.class, args);
    }

    private static String hash(char c) {
        // 64 copies of one character, the length of a hex SHA256 digest.
        return repeat(c, 64);
    }

    private static String repeat(char c, int n) {
        return String.valueOf(c).repeat(n);
    }

    // Lets parseFrom method references, which throw checked exceptions, be used inside the polling
    // lambda.
    private interface Parser<T> {
        T parse(byte[] bytes) throws Exception;
    }

    private static <T> T parse(Parser<T> parser, byte[] bytes) {
        try {
            return parser.parse(bytes);
        } catch (Exception e) {
            // Wraps parse failures so the lambda needs no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
