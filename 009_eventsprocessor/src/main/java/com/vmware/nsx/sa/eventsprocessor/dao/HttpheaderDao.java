/*
 * Batch-inserts the HTTP header details of file inspection events into the http_header table,
 * keyed by each event's id. batchInsert runs attemptToBatchInsert inside the database retry
 * template obtained at construction, so every retry rebuilds the parameter sources and reissues
 * the whole batch; the id each row uses is the one InspectionEventsDao.batchInsert writes back
 * onto the events.
 */
package com.vmware.nsx.sa.eventsprocessor.dao;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.core.SaRetryTemplate;
import com.vmware.nsx.sa.common.core.SaRetryTemplateFactory;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.retry.RetryContext;
import org.springframework.stereotype.Repository;

/**
 * @Description: This DAO class provide interface for batch inserting
 * FileInspectionEvents into the http_header table
 */
@Repository
public class HttpheaderDao {
    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private SaRetryTemplate saRetryTemplate;


    @Autowired
    public HttpheaderDao(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                         SaRetryTemplateFactory saRetryTemplateFactory) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        // Only the database retry template is kept from the factory; every batchInsert call runs
        // through it.
        this.saRetryTemplate = saRetryTemplateFactory.getDatabaseRetryTemplate();
    }

    /**
     * Inserts the given batch of FileInspectionEvent into http_header table.
     *
     * @return Array of integers indicating the number of rows affected for
     * each event.
     */
    public int[] batchInsert(List<FileInspectionEvent> events) {
        logger.info("Trying to insert {} batch of events into http_header table", events.size());
        // One-element holder: the retry callback is a lambda and cannot assign a local variable,
        // so it stores the latest attempt's result here for the return below.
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

    private int[] attemptToBatchInsert(List<FileInspectionEvent> events, RetryContext retryContext) {
        // The attributes are written on every attempt and before the empty check, so even an empty
        // batch labels its retry context with size 0, the verb and the table.
        retryContext.setAttribute("batch_size", events.size());
        retryContext.setAttribute("sql_verb", "insert");
        retryContext.setAttribute("table_name", "http-header");
        // An empty list skips the database entirely and returns a zero-length array.
        if(events.size() == 0){
            logger.debug("Empty record presented, hence not inserting into http_header");
            return new int[0];
        }
        List<SqlParameterSource> sourceList = new ArrayList<>();
        for (FileInspectionEvent event : events) {
            // Parameters bind by name, so the addValue order need not follow the column list;
            // path, userAgent and referer feed http_path, http_user_agent and http_referer.
            SqlParameterSource source = new MapSqlParameterSource()
                    .addValue("eventId", event.getId())
                    .addValue("httpMethod", event.getHttpMethod())
                    .addValue("httpDomain", event.getHttpDomain())
                    .addValue("path", event.getPath())
                    .addValue("referer", event.getReferer())
                    .addValue("userAgent", event.getUserAgent())
                    .addValue("contentDispositionFileName", event.getContentDispositionFileName());
            sourceList.add(source);
        }
        SqlParameterSource[] sources = sourceList.toArray(new SqlParameterSource[0]);
        // ON CONFLICT (event_id) DO NOTHING keeps an existing header row for the same event id, so
        // that entry reports no row affected instead of failing the whole batch.
        int[] result = namedParameterJdbcTemplate.batchUpdate("INSERT INTO public.http_header( event_id, http_method, http_domain, http_path, http_user_agent, http_referer, content_disposition_file_name) VALUES (:eventId, :httpMethod, :httpDomain, :path, :userAgent, :referer, :contentDispositionFileName)  ON CONFLICT (event_id) DO NOTHING",
                sources);
        logger.info("{} events insert into DB successfully", result.length);
        return result;
    }


}
