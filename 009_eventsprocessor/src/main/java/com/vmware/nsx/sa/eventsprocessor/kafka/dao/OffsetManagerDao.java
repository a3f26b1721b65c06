/*
 * Saves and reads the last handled Kafka offset of each topic partition in the kafka_offsets
 * table. The rebalance listener uses getOffset to decide where reading resumes.
 */
package com.vmware.nsx.sa.eventsprocessor.kafka.dao;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.eventsprocessor.model.KafkaOffset;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;

/**
 * Keeps the offset of the last handled record per topic partition in kafka_offsets.
 */
@Repository
public class OffsetManagerDao {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;

    public OffsetManagerDao(NamedParameterJdbcTemplate namedParameterJdbcTemplate, JdbcTemplate jdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * An upsert on (topic, partition) keeps one row per partition, and a later save overwrites the
     * earlier offset. createBatch binds :topic, :partition and :committedOffset from the
     * KafkaOffset properties of those names, one statement per list element.
     */
    public void saveOffsets(List<KafkaOffset> kafkaOffsets) {
        logger.info("Saving kafka offsets {}", kafkaOffsets);
        namedParameterJdbcTemplate.batchUpdate("INSERT INTO public.kafka_offsets (topic, partition, committed_offset) "
                        + "VALUES (:topic, :partition, :committedOffset) ON CONFLICT (topic, partition) "
                        + "DO UPDATE SET committed_offset = EXCLUDED.committed_offset",
                SqlParameterSourceUtils.createBatch(kafkaOffsets));
    }

    /**
     * Returns the saved offset, or null when none is saved for the partition.
     */
    public Long getOffset(String topic, int partition) {
        // queryForList returns an empty list when no row exists, so getOffset yields null rather
        // than throwing. The conflict key allows at most one row per partition.
        List<Long> offsets = jdbcTemplate.queryForList(
                "SELECT committed_offset FROM public.kafka_offsets WHERE topic = ? AND partition = ?",
                Long.class, topic, partition);
        return offsets.isEmpty() ? null : offsets.get(0);
    }
}
