/*
 * Writes file inspection events into a summary table and reads back a total inspection count.
 * Single and batch upserts build one SQL string through SummaryDaoSql.getUpsertCountsSql and run
 * it with JdbcTemplate.execute inside the database retry template. The count read bypasses the
 * retry template and turns data access errors into zero.
 */
package com.vmware.nsx.sa.eventsprocessor.dao;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.core.SaRetryTemplate;
import com.vmware.nsx.sa.common.core.SaRetryTemplateFactory;
import com.vmware.nsx.sa.eventsprocessor.dao.sql.SummaryDaoSql;
import com.vmware.nsx.sa.eventsprocessor.exceptions.EventsProcessorErrorCode;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.retry.RetryContext;
import org.springframework.stereotype.Repository;

@Repository
public class SummaryDaoService {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private JdbcTemplate jdbcTemplate;

    private SaRetryTemplate saRetryTemplate;

    @Autowired
    public SummaryDaoService(JdbcTemplate jdbcTemplate, SaRetryTemplateFactory saRetryTemplateFactory) {
        this.jdbcTemplate = jdbcTemplate;
        this.saRetryTemplate = saRetryTemplateFactory.getDatabaseRetryTemplate();
    }

    /**
     * Nothing is written here; the events go into the batch object's summary upsert collection
     * through consumeBatch.
     */
    public void addToInsertContext(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
        eventBatchDo.consumeBatch(eventBatchDo.getUpsertSummaryEvents(), events);
    }

    public void batchUpsert(final List<FileInspectionEvent> fileInspectionEventList) {
        logger.info("Trying to insert {} batch of events into summary-table"
                , fileInspectionEventList.size());
        this.saRetryTemplate.getTemplate()
                .execute(r -> attemptToBatchUpsert(fileInspectionEventList, r),
                         r -> EventProcessUtils.handleException());
    }

    public void upsert(FileInspectionEvent event) {
        logger.info("Trying to insert event into summary table with sha256 {} and inspection_time {}.}",
                    event.getSha256(), event.getInspectionTime());
        this.saRetryTemplate.getTemplate().execute(r -> attemptToUpsert(event, r),
                                                        r -> EventProcessUtils.handleException());
    }

    /**
     * execute returns no row count, so the attempt always reports 1, which means only that no
     * exception was thrown.
     */
    private int attemptToUpsert(FileInspectionEvent event, RetryContext r) {
        r.setAttribute("batch_size", 1);
        r.setAttribute("sql_verb", "upsert");
        r.setAttribute("table_name", "count-summary-table");
        // The single event is wrapped in a one-element list so that single and batch writes share
        // one SQL builder.
        String sql = SummaryDaoSql.getUpsertCountsSql(Arrays.asList(event));
        logger.debug("Sql query for inserting data into summary table {}", sql);
        this.jdbcTemplate.execute(sql);
        logger.info("File Event with sha256 {} inserted into Count Summary table successfully", event.getSha256());
        return 1;
    }

    private int attemptToBatchUpsert(List<FileInspectionEvent> eventList, RetryContext r) {
        r.setAttribute("batch_size", eventList.size());
        r.setAttribute("sql_verb", "upsert");
        r.setAttribute("table_name", "summary-table");
        // An empty list skips the database entirely but still returns 1, like a completed upsert.
        if (eventList.size() > 0) {
            String sql = SummaryDaoSql.getUpsertCountsSql(eventList);
            logger.debug("Sql query for inserting data into summary table {}", sql);
            this.jdbcTemplate.execute(sql);
            logger.info("{} batch of events upserted into count-summary-table successfully", eventList.size());
        }
        return 1;
    }

    /**
     * Not wrapped in the retry template: a data access failure is logged once and reported as 0,
     * the same value as an empty result.
     */
    public Long getEventCount() {
        try {
            return this.jdbcTemplate.query(SummaryDaoSql.COUNT_EVENT,
                    new ResultSetExtractor<Long>() {
                @Override
                public Long extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                    // Stays 0 when the query returns no rows. With several rows, each row
                    // overwrites the last, so rows with counts 5 then 7 yield 7. JDBC getLong also
                    // returns 0 for a SQL NULL.
                    Long value = 0L;
                    while (resultSet.next()) {
                        value = resultSet.getLong("inspection_count");
                    }
                    logger.info("Total Event History count is: {}", String.valueOf(value));
                    return value;
                }
            });
        } catch (DataAccessException e) {
            logger.error(EventsProcessorErrorCode.DAO_SERVICE_EXCEPTION.getId(), e.getMessage());
        }
        return 0L;
    }

}
