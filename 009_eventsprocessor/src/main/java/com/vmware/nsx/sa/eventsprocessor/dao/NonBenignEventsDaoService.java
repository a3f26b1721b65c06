/*
 * Records qualifying file inspection events in the non-benign-entities table. An event qualifies
 * when its score is at least 30 or it is allow-listed; other events are skipped without error. The
 * single and batch inserts each run an attempt method inside the database retry template. Both use
 * the same INSERT_EVENTS statement, with parameters taken from the event's bean properties, and
 * the batch path sends only the qualifying events.
 */
package com.vmware.nsx.sa.eventsprocessor.dao;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.core.SaRetryTemplate;
import com.vmware.nsx.sa.common.core.SaRetryTemplateFactory;
import com.vmware.nsx.sa.eventsprocessor.dao.sql.NonBenignEventsSql;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.retry.RetryContext;
import org.springframework.stereotype.Repository;

@Repository
public class NonBenignEventsDaoService {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private SaRetryTemplate saRetryTemplate;

    @Autowired
    public NonBenignEventsDaoService(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                     SaRetryTemplateFactory saRetryTemplateFactory) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.saRetryTemplate = saRetryTemplateFactory.getDatabaseRetryTemplate();
    }

    private boolean isValidEvent(FileInspectionEvent fileInspectionEvent) {
        // The boundary is inclusive: score 30 qualifies, while score 29 qualifies only when the
        // event is allow-listed.
        return fileInspectionEvent.getScore() >= 30 || fileInspectionEvent.isAllowListed();
    }

    /**
     * Nothing is written here; the events only go to the batch object's non-benign insert
     * collection through consumeBatch.
     */
    public void addToInsertContext(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
        eventBatchDo.consumeBatch(eventBatchDo.getInsertNonBenignEvents(), events);
    }

    public int[] batchInsert(final List<FileInspectionEvent> fileInspectionEventList) {
        logger.info("Trying to insert {} batch of events into non-benign-entities table"
                    , fileInspectionEventList.size());
        // holder so the retry callback can hand back the per-row insert counts
        int[][] successfulInserts = new int[1][];
        // The holder is filled only by an attempt that succeeds, so if the recovery callback runs
        // instead, this method returns null.
        this.saRetryTemplate.getTemplate()
                .execute(r -> successfulInserts[0] = attemptToBatchInsert(fileInspectionEventList, r),
                r -> EventProcessUtils.handleException());
        return successfulInserts[0];
    }

    public void insert(FileInspectionEvent fileInspectionEvent) {
        logger.info("Trying to insert event with sha256 {} and inspection_time {} into non-benign-entities table",
                    fileInspectionEvent.getSha256(), fileInspectionEvent.getInspectionTime());
        this.saRetryTemplate.getTemplate()
                .execute(r -> attemptToInsert(fileInspectionEvent, r),
                r -> EventProcessUtils.handleException());
    }

    private int attemptToInsert(FileInspectionEvent fileInspectionEvent, RetryContext r) {
        int result;
        r.setAttribute("batch_size", 1);
        r.setAttribute("sql_verb", "insert");
        r.setAttribute("table_name", "non-benign-entities");

        // A non-qualifying event returns 1, the same value as a one-row insert, so the result
        // alone does not show whether a row was written.
        if (!isValidEvent(fileInspectionEvent)) {
            logger.debug("benign file-sha {} provided hence not recording in non_benign_table",
                         fileInspectionEvent.getSha256());
            return 1;
        }

        // BeanPropertySqlParameterSource resolves each named parameter in the SQL from the event
        // getter of the same name.
        result = this.namedParameterJdbcTemplate.update(NonBenignEventsSql.INSERT_EVENTS,
                new BeanPropertySqlParameterSource(fileInspectionEvent));
        logger.info("File Event with sha256 {} and inspection_time {} inserted into table non-benign-entities successfully with result code {}",
                    fileInspectionEvent.getSha256(), fileInspectionEvent.getInspectionTime(), result);
        return result;
    }

    /**
     * Calling this directly requires a RetryContext, because its attributes are set before any
     * filtering.
     */
    public int[] attemptToBatchInsert(List<FileInspectionEvent> fileInspectionEventList, RetryContext r) {
        r.setAttribute("batch_size", fileInspectionEventList.size());
        r.setAttribute("sql_verb", "insert");
        r.setAttribute("table_name", "non-benign-entities");
        List<SqlParameterSource> sourceList = new ArrayList<>();
        boolean doExists = false;
        for (FileInspectionEvent fileInspectionEvent : fileInspectionEventList) {
            if (isValidEvent(fileInspectionEvent)) {
                logger.debug("Found a malicious event with sha: {}", fileInspectionEvent.getSha256());
                sourceList.add(new BeanPropertySqlParameterSource(fileInspectionEvent));
                doExists = true;
            }
        }

        SqlParameterSource[] sources = sourceList.toArray(new SqlParameterSource[0]);
        // When no event qualifies, an empty array is returned and no batch is sent.
        if (ArrayUtils.isEmpty(sources) || !doExists) {
            return new int[] {};
        }

        // batchUpdate returns one count per parameter source, in order, so indexes follow the
        // filtered events rather than the input list. For example, for input scores 50, 10 and 40,
        // the result has two entries, for the first and third events.
        int[] records = namedParameterJdbcTemplate.batchUpdate(NonBenignEventsSql.INSERT_EVENTS, sources);
        logger.info("Successfully inserted {} records", records.length);
        return records;
    }
}
