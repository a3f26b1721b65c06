/*
 * Stores and reads file inspection events in the inspection_events table. Batch insert, batch
 * update and single insert each run inside the database retry template, with the per-attempt work
 * in a private attemptTo method that tags the retry context and issues the SQL. After a batch
 * insert the generated ids are read back by sha256, inspection time and tn id and set on the event
 * objects, which is where the ids used for http_header rows come from. The read methods look up
 * one event by sha256 or join events with their http_header rows by submission uuid, and turn
 * database errors into a null or an empty list after logging.
 */
package com.vmware.nsx.sa.eventsprocessor.dao;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.core.SaRetryTemplate;
import com.vmware.nsx.sa.common.core.SaRetryTemplateFactory;
import com.vmware.nsx.sa.eventsprocessor.converters.FileInspectionEventConverter;
import com.vmware.nsx.sa.eventsprocessor.dao.sql.InspectionEventsDaoSql;
import com.vmware.nsx.sa.eventsprocessor.exceptions.EventsProcessorErrorCode;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.model.IdEventsDo;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.retry.RetryContext;
import org.springframework.stereotype.Repository;

/**
 * @Description: This DAO class provide interface for batch inserting
 * FileInspectionEvents into the event table
 */
@Repository
public class InspectionEventsDao {
    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;
    private FileInspectionEventConverter converter;
    /**
     * Built from the JDBC template's data source by the autowired constructor or passed in by the
     * other one; only the single-row insert uses it.
     */
    private SimpleJdbcInsert simpleJdbcInsert;
    private SaRetryTemplate saRetryTemplate;


    @Autowired
    public InspectionEventsDao(NamedParameterJdbcTemplate namedParameterJdbcTemplate, JdbcTemplate jdbcTemplate,
                               FileInspectionEventConverter converter, SaRetryTemplateFactory saRetryTemplateFactory) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
        this.converter = converter;
        this.saRetryTemplate = saRetryTemplateFactory.getDatabaseRetryTemplate();
        // SimpleJdbcInsert reads the inspection_events column metadata and takes values for those
        // columns from the parameter map by name.
        this.simpleJdbcInsert = new SimpleJdbcInsert(jdbcTemplate.getDataSource())
                .withTableName("inspection_events");
    }

    /**
     * Takes a ready SimpleJdbcInsert and retry template directly; namedParameterJdbcTemplate is
     * not assigned here and stays null.
     */
    public InspectionEventsDao(final JdbcTemplate jdbcTemplate, final SimpleJdbcInsert simpleJdbcInsert,
                               final FileInspectionEventConverter converter, SaRetryTemplate saRetryTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.converter = converter;
        this.saRetryTemplate = saRetryTemplate;
        this.simpleJdbcInsert = simpleJdbcInsert;
    }

    /**
     * Hands the events to the batch object's consumeBatch together with its insert list; no
     * database work happens here.
     */
    public void addToInsertContext(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
        eventBatchDo.consumeBatch(eventBatchDo.getInsertInspectionEvents(), events);
    }

    /**
     * Same as addToInsertContext, but with the batch object's update list.
     */
    public void addToUpdateContext(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
        eventBatchDo.consumeBatch(eventBatchDo.getUpdateInspectionEvents(), events);
    }


    /**
     * Inserts the given batch of FileInspectionEvent into inspection_events table.
     *
     * @return Array of integers indicating the number of rows affected for
     * each event.
     */
    public int[] batchInsert(List<FileInspectionEvent> events) {
        logger.info("Trying to insert {} batch of events into inspection_events table", events.size());
        // The lambda cannot assign a local, so the result of the latest attempt is kept in this
        // one-element array and returned after execute.
        int[][] successfulInserts = new int[1][];
        saRetryTemplate.getTemplate().execute(
                retryContext -> {
                    successfulInserts[0] = attemptToBatchInsert(events, retryContext);
                    return successfulInserts[0];
                },
                retryContext -> EventProcessUtils.handleException()
        );
        return successfulInserts[0];
    }

    /**
     * batch Update the provided batch of FileInspectionEvent objects to the inspection_events table
     *
     * @return Array of integers indicating the number of rows affected for
     * each event.
     */
    public int[] batchUpdate(List<FileInspectionEvent> fileInspectionEvents) {
        logger.info("Trying to batch update events into inspection_events table");
        int[][] successfulUpdate = new int[1][];
        saRetryTemplate.getTemplate().execute(
                retryContext -> {
                    successfulUpdate[0] = attemptToBatchUpdate(fileInspectionEvents, retryContext);
                    return successfulUpdate[0];
                },
                retryContext -> EventProcessUtils.handleException()
        );
        return successfulUpdate[0];
    }


    /**
     * Inserts the given FileInspectionEvent into the inspection_events table.
     */
    public void insert(FileInspectionEvent fileInspectionEvent) {
        logger.info("Trying to insert event with sha256 {} and inspection_time {} into inspection_events table",
                fileInspectionEvent.getSha256(), fileInspectionEvent.getInspectionTime());
        // The row count returned by attemptToInsert goes back to execute and is not passed on to
        // the caller.
        saRetryTemplate.getTemplate().execute(
                retryContext -> attemptToInsert(fileInspectionEvent, retryContext),
                retryContext -> EventProcessUtils.handleException()
        );
    }

    private int attemptToInsert(FileInspectionEvent event, RetryContext retryContext) {
        // A single insert always reports a batch size of 1 on the retry context.
        retryContext.setAttribute("batch_size", 1);
        retryContext.setAttribute("sql_verb", "insert");
        retryContext.setAttribute("table_name", "inspection-events");
        // SimpleJdbcInsert picks values from this map by column name and returns the number of
        // rows inserted, normally 1.
        Map<String, Object> parameters = converter.toMap(event);
        int result = simpleJdbcInsert.execute(parameters);
        logger.info("Event inserted with sha256 {} and inspection_time {} into DB successfully with result code {}",
                event.getSha256(), event.getInspectionTime(), result);
        return result;
    }

    private int[] attemptToBatchInsert(List<FileInspectionEvent> events, RetryContext retryContext) {
        // Tagging happens on every attempt and before the empty check.
        retryContext.setAttribute("batch_size", events.size());
        retryContext.setAttribute("sql_verb", "insert");
        retryContext.setAttribute("table_name", "inspection-events");
        // An empty batch returns a zero-length array without touching the database or looking up
        // ids.
        if(events.size() == 0){
            logger.debug("Empty record presented, hence not inserting into inspection_events");
            return new int[0];
        }
        List<SqlParameterSource> sourceList = new ArrayList<>();
        for (FileInspectionEvent event : events) {
            // BeanPropertySqlParameterSource resolves each :name in the SQL through the event's
            // bean property of that name, e.g. :foundByAsds via the foundByAsds accessor and
            // :followupEvent via isFollowupEvent.
            sourceList.add(new BeanPropertySqlParameterSource(event));
        }
        SqlParameterSource[] sources = sourceList.toArray(new SqlParameterSource[0]);
        // The measured time covers both the batch insert and the id lookup that follows it.
        long timeBeforeSubmittingTasks = System.nanoTime();
        // ON CONFLICT on (sha256, inspection_time, tn_id) skips events already stored under that
        // key, so a retried batch does not duplicate rows already written; skipped entries report
        // no row affected.
        int[] result = namedParameterJdbcTemplate.batchUpdate("INSERT INTO public.inspection_events (sha256, sha1, md5, file_name, file_type, file_size , inspection_time , client_ip, client_port, client_fqdn, client_vm_id, server_ip, server_port, server_fqdn, server_vm_id , application_protocol, submitted_by , is_found_by_asds, is_blocked, is_allow_listed, verdict, score, analyst_uuid, submission_uuid, malware_class, malware_family , start_time, end_time, is_file_upload , node_type, gateway_id, tn_id , error_code, error_message, analysis_status, is_follow_up_event) VALUES (:sha256, :sha1, :md5, :fileName, :fileType, :fileSize, :inspectionTime, :clientIp, :clientPort, :clientFqdn, :clientVmId, :serverIp, :serverPort, :serverFqdn, :serverVmId, :applicationProtocol, :submittedBy, :foundByAsds, :blocked, :allowListed,:verdict, :score, :analystUuid, :submissionUuid, :malwareClass, :malwareFamily, :startTime, :endTime, :fileUpload, :nodeType, :gatewayId, :tnId, :errorCode, :errorMessage, :analysisStatus, :followupEvent) ON CONFLICT (sha256, inspection_time, tn_id) DO NOTHING",
                sources);
        // Ids are fetched after the insert and matched back onto the events, so an event that hit
        // the conflict clause still gets the id of the row already stored.
        appendIdsToEvents(events);
        long timeAfterSubmittingTasks = System.nanoTime();
        logger.info("{} events insert into DB successfully in {} nanoseconds", result.length,
                (timeAfterSubmittingTasks - timeBeforeSubmittingTasks));
        return result;
    }

    /**
     * Fetches the event from the inspection_events table for a given SHA256 value.
     */
    public FileInspectionEvent getFileInspectionEventBySha256(String sha256) {
        Object[] args = new Object[]{sha256};
        FileInspectionEvent event = null;
        try {
            // queryForObject expects exactly one row: none, or several such as the same sha256
            // inspected twice, raises a DataAccessException, which is logged below and leaves the
            // result null.
            event = jdbcTemplate
                    .queryForObject("SELECT * FROM inspection_events WHERE sha256 = ?", args, new RowMapper<FileInspectionEvent>() {
                        @Override
                        public FileInspectionEvent mapRow(ResultSet resultSet, int i) throws SQLException {
                            // Only six columns are mapped and every other field keeps its default;
                            // a null score or is_found_by_asds reads as 0 or false.
                            FileInspectionEvent msg = new FileInspectionEvent();
                            //Read the required fields from the inspection events table
                            msg.setSha256(resultSet.getString("sha256"));
                            msg.setSha1(resultSet.getString("sha1"));
                            msg.setFileName(resultSet.getString("file_name"));
                            msg.setVerdict(resultSet.getString("verdict"));
                            msg.setScore(resultSet.getInt("score"));
                            msg.setFoundByAsds(resultSet.getBoolean("is_found_by_asds"));
                            return msg;
                        }
                    });
        } catch (DataAccessException e) {
            logger.error(EventsProcessorErrorCode.DAO_SERVICE_EXCEPTION.getId(), e.getMessage());
        }
        return event;
    }

    private int[] attemptToBatchUpdate(List<FileInspectionEvent> events, RetryContext retryContext) {
        // getRetryCount is 0 on the first attempt and grows by one with each retry.
        logger.info("Attempting to update {} into inspection_events , Try number : {}", events.size(), retryContext.getRetryCount());
        retryContext.setAttribute("batch_size", events.size());
        retryContext.setAttribute("sql_verb", "update");
        retryContext.setAttribute("table_name", "inspection-events");
        if(events.size() == 0){
            logger.debug("Empty record presented, hence not inserting into inspection_events");
            return new int[0];
        }
        // One statement per event: Spring calls setValues with i from 0 to getBatchSize() - 1 and
        // sends them as one batch.
        int[] successfulUpdates =  jdbcTemplate.batchUpdate(InspectionEventsDaoSql.buildUpdateQuery(), new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                // Positions 1 to 11 must line up with the placeholders in the query from
                // InspectionEventsDaoSql.buildUpdateQuery; changing either side means changing
                // both.
                ps.setString(1, events.get(i).getErrorMessage());
                ps.setString(2, events.get(i).getErrorCode());
                ps.setString(3, events.get(i).getAnalysisStatus());
                ps.setString(4, events.get(i).getVerdict());
                ps.setInt(5, events.get(i).getScore());
                ps.setString(6, events.get(i).getMalwareFamily());
                ps.setString(7, events.get(i).getMalwareClass());
                ps.setBoolean(8, events.get(i).isFollowupEvent());
                ps.setLong(9, events.get(i).getInspectionTime());
                ps.setString(10, events.get(i).getAnalystUuid());
                ps.setString(11, events.get(i).getSubmissionUuid());
            }

            @Override
            public int getBatchSize() {
                return events.size();
            }

        });
        logger.info("updated {} records successfully in inspection_events",successfulUpdates);
        return successfulUpdates;
    }

    public List<FileInspectionEvent> getFileInspectionEventForFinalAsyncEvents(List<String> submissionUuids) {
        logger.info("Getting event details for submissionUuids {} ", submissionUuids);
        MapSqlParameterSource inQueryParams = new MapSqlParameterSource();
        // NamedParameterJdbcTemplate expands the list into one placeholder per uuid for the IN
        // clause, e.g. three uuids become (?, ?, ?).
        inQueryParams.addValue("submission_uuids", submissionUuids);
        try {
            // Columns map to properties by name, with underscores matched to camel case, which is
            // why http_path, http_user_agent and http_referer are aliased to path, user_agent and
            // referer; null columns for primitive properties get the primitive default instead of
            // failing the row.
            BeanPropertyRowMapper<FileInspectionEvent> beanPropertyRowMapper = new BeanPropertyRowMapper<FileInspectionEvent>(FileInspectionEvent.class);
            beanPropertyRowMapper.setPrimitivesDefaultedForNullValue(true);
            // The subquery first narrows inspection_events to the given submission uuids; the
            // inner join then drops any event without an http_header row, so such events never
            // appear in the result.
            return namedParameterJdbcTemplate.query("SELECT ie.id, sha256, sha1, md5, file_name, file_type, file_size , inspection_time , client_ip, client_port, client_fqdn, client_vm_id, server_ip, server_port, server_fqdn, server_vm_id , application_protocol, submitted_by , is_found_by_asds, is_blocked, is_allow_listed, verdict, score, analyst_uuid, submission_uuid, malware_class, malware_family , start_time, end_time, is_file_upload , node_type, gateway_id, tn_id , http_method, http_domain, http_path as path, http_user_agent as user_agent, http_referer as referer, content_disposition_file_name  FROM (SELECT id, sha256, sha1, md5, file_name, file_type, file_size , inspection_time , client_ip, client_port, client_fqdn, client_vm_id, server_ip, server_port, server_fqdn, server_vm_id , application_protocol, submitted_by , is_found_by_asds, is_blocked, is_allow_listed, verdict, score, analyst_uuid, submission_uuid, malware_class, malware_family , start_time, end_time, is_file_upload , node_type, gateway_id, tn_id FROM inspection_events WHERE submission_uuid in (:submission_uuids)) as ie  INNER JOIN http_header as he ON ie.id = he.event_id",
                    inQueryParams, beanPropertyRowMapper);
        } catch (EmptyResultDataAccessException e) {
            // Both catches turn a failure into an empty list after logging, so callers cannot tell
            // a missing match from a database error.
            logger.warn("No record found matching submissionUuids {} in inspection events table", submissionUuids);
            return Collections.EMPTY_LIST;
        } catch (Exception e) {
            logger.error(EventsProcessorErrorCode.DAO_SERVICE_EXCEPTION.getId(), e.getMessage(), e, " No data sent to NDR for submission Uuids {} ", submissionUuids.toString());
            return Collections.EMPTY_LIST;
        }
    }

    private void appendIdsToEvents(List<FileInspectionEvent> events) {
        // For each event the first returned row that equalsToEvent accepts supplies the id; an
        // event with no accepted row keeps whatever id it had.
        List<IdEventsDo> idEventsDos = getIdsForEvents(events);
        for (FileInspectionEvent event : events) {
            idEventsDos.stream().filter(ide -> ide.equalsToEvent(event)).findFirst()
                    .ifPresent(ide -> event.setId(ide.getId()));
        }
    }

    private List<IdEventsDo> getIdsForEvents(final List<FileInspectionEvent> events) {
        logger.debug("Obtaining Ids for Events for matching the unique index: {}", events);
        // Each column gets its own IN list, so the query can also return rows that pair one
        // event's sha256 with another event's time or tn id, e.g. events (A, t1) and (B, t2) also
        // match a stored row (A, t2); choosing the right row per event is left to equalsToEvent.
        SqlParameterSource source = new MapSqlParameterSource()
                .addValue("sha256", events.stream().map(FileInspectionEvent::getSha256).collect(Collectors.toList()))
                .addValue("inspectionTime", events.stream().map(FileInspectionEvent::getInspectionTime)
                        .collect(Collectors.toList()))
                .addValue("tnId", events.stream().map(FileInspectionEvent::getTnId).collect(Collectors.toList()));
        return namedParameterJdbcTemplate.query("SELECT id, sha256, inspection_time, tn_id from public.inspection_events WHERE sha256 IN (:sha256) and inspection_time IN (:inspectionTime) and tn_id IN (:tnId)", source,
                new RowMapper<IdEventsDo>() {
                    @Override
                    public IdEventsDo mapRow(ResultSet resultSet, int i) throws SQLException {
                        IdEventsDo eventsDo = new IdEventsDo();
                        eventsDo.setId(resultSet.getLong("id"));
                        eventsDo.setInspection_time(resultSet.getLong("inspection_time"));
                        eventsDo.setSha256(resultSet.getString("sha256"));
                        // tn_id is copied only when the column is not null; otherwise the
                        // IdEventsDo keeps its default.
                        if(resultSet.getString("tn_id") != null) {
                            eventsDo.setTn_id(resultSet.getString("tn_id"));
                        }
                        return eventsDo;
                    }
                });
    }

}
