/*
 * Reads and writes the intercepted-entities table for file inspection events. The single and batch
 * upserts each run a private attempt method inside the database retry template taken from the
 * factory at construction. Once retries are spent, a recovery callback delegates to
 * EventProcessUtils. The attempt methods build complete SQL text through InterceptedEntityDaoSql,
 * passing the configured retention window converted to milliseconds, and run it with the plain
 * JdbcTemplate. The analyst-details lookup uses the named-parameter template under the same retry
 * wrapper, while the single-event lookup calls JdbcTemplate directly with no retry.
 */
package com.vmware.nsx.sa.eventsprocessor.dao;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.utils.CollectionUtils;
import com.vmware.nsx.sa.common.core.SaRetryTemplate;
import com.vmware.nsx.sa.common.core.SaRetryTemplateFactory;
import com.vmware.nsx.sa.common.core.SaTimeUtils;
import com.vmware.nsx.sa.eventsprocessor.dao.sql.InterceptedEntityDaoSql;
import com.vmware.nsx.sa.eventsprocessor.exceptions.EventsProcessorErrorCode;
import com.vmware.nsx.sa.eventsprocessor.model.AnalystDetails;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.retry.RetryContext;
import org.springframework.stereotype.Repository;

@Repository
public class InterceptedEntityDao {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private JdbcTemplate jdbcTemplate;

    NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    private SaRetryTemplate saRetryTemplate;

    /**
     * Retention period in hours from the retention.time.hours property; every upsert converts it
     * to milliseconds and hands it to the query builder.
     */
    @Value("${retention.time.hours}")
    private int retentionTimeHours;

    @Autowired
    public InterceptedEntityDao(NamedParameterJdbcTemplate namedParameterJdbcTemplate, JdbcTemplate jdbcTemplate,
            SaRetryTemplateFactory saRetryTemplateFactory) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
        this.saRetryTemplate = saRetryTemplateFactory.getDatabaseRetryTemplate();
    }

    /**
     * getAnalystDetails catches Exception itself, so a failed query normally comes back here as an
     * empty map rather than triggering a retry.
     */
    public Map<String, AnalystDetails> getMissingAnalystDetails(final List<String> sha256List) {
        return this.saRetryTemplate.getTemplate().execute(r -> getAnalystDetails(sha256List),
                                                          r -> EventProcessUtils.handleException());
    }

    private Map<String, AnalystDetails> getAnalystDetails(List<String> sha256List) {
        logger.info("Trying to get last known analyst task UUID for SHA256 values {}", sha256List.toString());
        // An empty list returns an empty map before any query is built or sent.
        if (sha256List.isEmpty()) {
            return Collections.EMPTY_MAP;
        }

        MapSqlParameterSource inQueryParams = new MapSqlParameterSource();
        // The whole list is bound as one named parameter, which NamedParameterJdbcTemplate expands
        // into one placeholder per element.
        inQueryParams.addValue("sha256s", sha256List);
        try {
            List<Map<String, Object>> resultList = namedParameterJdbcTemplate
                    .queryForList(InterceptedEntityDaoSql.ANALYST_UUID_SQL, inQueryParams);
            logger.info("Get last known analyst task UUID and other details call obtained {}"
                    + " records. Result: {}", resultList.size(), resultList);
            // Keyed by the sha256 column; if several rows share a hash, the later row overwrites
            // the earlier one, so each hash ends with a single entry.
            Map<String, AnalystDetails> analystDetailsMap = new HashMap<>();
            resultList.forEach(record ->
                    analystDetailsMap.put((String) record.get("sha256"),
                                          AnalystDetails.builder()
                                                        .analystUuid((String) record.get("analyst_uuid"))
                                                        .malwareClass((String) record.get("malware_class"))
                                                        .malwareFamily((String) record.get("malware_family"))
                                                        .build()));
            return analystDetailsMap;
        } catch (EmptyResultDataAccessException e) {
            logger.warn("No record found matching sha256 {} in intercepted entities table", sha256List);
            return Collections.EMPTY_MAP;
        } catch (Exception e) {
            // Logged with the DAO error code and then falls through to the empty map, so callers
            // cannot tell a failed query from hashes that simply have no rows.
            logger.error(EventsProcessorErrorCode.DAO_SERVICE_EXCEPTION.getId(), e.getMessage(), e,
                         "Get event details failed for sha256 list {} ", sha256List);
        }
        return Collections.EMPTY_MAP;
    }


    public void upsert(FileInspectionEvent fileInspectionEvent) {
        logger.info("Trying to update event with sha256 {} and inspection_time {} into intercepted entities table",
                    fileInspectionEvent.getSha256(), fileInspectionEvent.getInspectionTime());
        // The attempt's row count is discarded; a failure reaches the caller only if it propagates
        // out of the retry template.
        this.saRetryTemplate.getTemplate().execute(r -> attemptToUpsert(fileInspectionEvent, r),
                                                        r -> EventProcessUtils.handleException());
    }

    /**
     * Does no database work: it only passes the events to the batch object's intercepted-entity
     * upsert collection through consumeBatch.
     */
    public void addToUpsertContext(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
        eventBatchDo.consumeBatch(eventBatchDo.getUpsertInterceptedEntity(), events);
    }

    public void batchUpsert(List<FileInspectionEvent> fileInspectionEventList) {
        logger.info("Trying to upsert {} batch of events into intercepted entities table"
                    , fileInspectionEventList.size());
        this.saRetryTemplate.getTemplate().execute(r -> attemptToBatchUpsert(fileInspectionEventList, r),
                                                        r -> EventProcessUtils.handleException());
    }

    private int attemptToUpsert(FileInspectionEvent fileInspectionEvent, RetryContext r) {
        int result;
        // These attributes label the current attempt on the retry context; they are set at the
        // start of every attempt, so each retry carries the same values.
        r.setAttribute("batch_size", 1);
        r.setAttribute("sql_verb", "upsert");
        r.setAttribute("table_name", "intercepted-entities");

        // update is called with the query text alone and no bound arguments, so every value,
        // including the retention window, must already be written into the string.
        String updateQuery = InterceptedEntityDaoSql.buildUpsertQuery(fileInspectionEvent,
                               SaTimeUtils.hoursToMilliSeconds(retentionTimeHours));
        logger.info("Upsert query constructed is {}", updateQuery);
        result = this.jdbcTemplate.update(updateQuery);

        logger.info("Updated intercepted entities table successfully with result code {} for sha256 {}"
                    + " with verdict {}", result, fileInspectionEvent.getSha256(),
                                                                     fileInspectionEvent.getVerdict());
        return result;
    }

    private int attemptToBatchUpsert(List<FileInspectionEvent> fileInspectionEventList, RetryContext r) {
        int result;
        r.setAttribute("batch_size", fileInspectionEventList.size());
        r.setAttribute("sql_verb", "upsert");
        r.setAttribute("table_name", "intercepted-entities");
        // A null or empty input counts as success with result 1 and sends nothing to the database.
        if (CollectionUtils.isNullOrEmpty(fileInspectionEventList)) {
            logger.info("Empty list of events provided, hence not upserting into intercepted entity table.");
            return 1;
        }
        // Only the events kept in the filtered map reach the query, while the success log below
        // still reports the size of the original list.
        Map<String, FileInspectionEvent> eventMap = InterceptedEntityDaoSql.sortAndFilter(fileInspectionEventList);
        logger.info("Filtered events: {}", eventMap.toString());
        // If filtering drops every event, the method returns 1 without querying, the same value as
        // the empty-input case.
        if (eventMap.isEmpty()) {
            logger.info("No event with a valid sha256 left, hence not upserting into intercepted entity table.");
            return 1;
        }

        String updateQuery = InterceptedEntityDaoSql.buildUpsertQuery(eventMap,
                                    SaTimeUtils.hoursToMilliSeconds(retentionTimeHours));
        logger.info("Upsert query constructed is {}", updateQuery);
        result = this.jdbcTemplate.update(updateQuery);
        logger.info("Updated {} batch of events into intercepted entities table successfully with result code {}",
                    fileInspectionEventList.size(), result);
        return result;
    }

    /**
     * Reads one row without the retry template; the mapper fills only sha256, sha1, file name,
     * verdict and file type, leaving the event's other fields at their defaults.
     */
    public FileInspectionEvent getFileInspectionEventBySha256(String sha256) {
        Object[] args = new Object[] { sha256 };
        FileInspectionEvent event = null;
        try {
             event = this.jdbcTemplate.queryForObject(
                     InterceptedEntityDaoSql.GET_EVENT_BY_SHA256, args, new RowMapper<FileInspectionEvent>() {
                        @Override
                        public FileInspectionEvent mapRow(ResultSet resultSet, int i) throws SQLException {
                            FileInspectionEvent msg = new FileInspectionEvent();
                            msg.setSha256(resultSet.getString("sha256"));
                            msg.setSha1(resultSet.getString("sha1"));
                            msg.setFileName(resultSet.getString("file_name"));
                            msg.setVerdict(resultSet.getString("verdict"));
                            msg.setFileType(resultSet.getString("file_type"));
                            return msg;
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            // No matching row makes queryForObject throw this exception, which is logged and turns
            // into a null return; other data access errors, including more than one row, propagate
            // to the caller.
            logger.error(EventsProcessorErrorCode.DAO_SERVICE_EXCEPTION.getId(), e.getMessage());
        }
        return event;
    }

}
