/*
 * Writes the work collected in an EventBatchDo to the database through DAOs, with each public
 * method running in its own Spring transaction. The processor chain fills the batch's lists; this
 * handler only reads those lists and persists them. buildMissingContext is the only method that
 * changes the batch: it copies stored data into follow-up events. For those filled fields to be
 * written, it has to be called before the intercepted entity upsert and the non-idempotent
 * transaction. The last method stores the Kafka offsets in the same transaction as its inserts and
 * upserts.
 */
package com.vmware.nsx.sa.eventsprocessor.chain;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.eventsprocessor.dao.HttpheaderDao;
import com.vmware.nsx.sa.eventsprocessor.dao.InspectionEventsDao;
import com.vmware.nsx.sa.eventsprocessor.dao.InterceptedEntityDao;
import com.vmware.nsx.sa.eventsprocessor.dao.NonBenignEventsDaoService;
import com.vmware.nsx.sa.eventsprocessor.dao.SummaryDaoService;
import com.vmware.nsx.sa.eventsprocessor.kafka.dao.OffsetManagerDao;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean that holds the DAOs, which are injected through the constructor and never
 * reassigned.
 */
@Component
public class DatabaseHandler {

    private SummaryDaoService summaryDaoService;
    private NonBenignEventsDaoService nonBenignEventsDaoService;
    private InspectionEventsDao inspectionEventsDao;
    private InterceptedEntityDao interceptedEntityDao;
    private HttpheaderDao httpheaderDao;
    private OffsetManagerDao offsetManagerDao;
    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    @Autowired
    public DatabaseHandler(SummaryDaoService summaryDaoService, NonBenignEventsDaoService nonBenignEventsDaoService,
                           InspectionEventsDao inspectionEventsDao, InterceptedEntityDao interceptedEntityDao,
                           HttpheaderDao httpheaderDao, OffsetManagerDao offsetManagerDao) {
        this.summaryDaoService = summaryDaoService;
        this.nonBenignEventsDaoService = nonBenignEventsDaoService;
        this.inspectionEventsDao = inspectionEventsDao;
        this.interceptedEntityDao = interceptedEntityDao;
        this.httpheaderDao = httpheaderDao;
        this.offsetManagerDao = offsetManagerDao;
    }

    /**
     * Upserts intercepted entities in one transaction.
     */
    @Transactional
    public void handleInterceptedEntities(EventBatchDo eventBatchDo) {
        interceptedEntityDao.batchUpsert(eventBatchDo.getUpsertInterceptedEntity());
    }

    /**
     * The same event list is written to the inspection events table and to the HTTP header table
     * inside one transaction, so one of these writes cannot commit without the other.
     */
    @Transactional
    public void handleInsertInspectionEvents(EventBatchDo eventBatchDo) {
        List<FileInspectionEvent> events = eventBatchDo.getInsertInspectionEvents();
        inspectionEventsDao.batchInsert(events);
        httpheaderDao.batchInsert(events);
    }

    @Transactional
    public void handleUpdateInspectionEvents(EventBatchDo eventBatchDo) {
        inspectionEventsDao.batchUpdate(eventBatchDo.getUpdateInspectionEvents());
    }

    /**
     * Gathers the submission UUIDs of follow-up events from three batch lists, skipping events
     * whose UUID is null or empty. The HashSet removes duplicates across the lists. For example,
     * two follow-up events that share UUID "a" plus one with an empty UUID give the single lookup
     * key "a".
     */
    @Transactional
    public void buildMissingContext(EventBatchDo eventBatchDo) {
        Set<String> submissionUuids = new HashSet<>();
        submissionUuids.addAll(eventBatchDo.getUpsertInterceptedEntity().stream().filter(FileInspectionEvent::isFollowupEvent)
                .filter(e -> StringUtils.isNotEmpty(e.getSubmissionUuid()))
                .map(FileInspectionEvent::getSubmissionUuid).collect(Collectors.toSet()));
        submissionUuids.addAll(eventBatchDo.getInsertNonBenignEvents().stream().filter(FileInspectionEvent::isFollowupEvent)
                .filter(e -> StringUtils.isNotEmpty(e.getSubmissionUuid()))
                .map(FileInspectionEvent::getSubmissionUuid).collect(Collectors.toSet()));
        submissionUuids.addAll(eventBatchDo.getUpsertSummaryEvents().stream().filter(FileInspectionEvent::isFollowupEvent)
                .filter(e -> StringUtils.isNotEmpty(e.getSubmissionUuid()))
                .map(FileInspectionEvent::getSubmissionUuid).collect(Collectors.toSet()));
        // The database lookup and field filling are skipped when no follow-up event has a UUID, so
        // a batch without follow-ups costs no query.
        if (!submissionUuids.isEmpty()) {
            List<FileInspectionEvent> events = inspectionEventsDao.getFileInspectionEventForFinalAsyncEvents(new ArrayList<>(submissionUuids));
            eventBatchDo.fillMissingFields(eventBatchDo.getUpsertInterceptedEntity(), events);
            eventBatchDo.fillMissingFields(eventBatchDo.getInsertNonBenignEvents(), events);
            eventBatchDo.fillMissingFields(eventBatchDo.getUpsertSummaryEvents(), events);
        }
    }

    /**
     * Puts the non-benign inserts, the summary upserts and the Kafka offset save in one
     * transaction. The offsets therefore commit only together with the rows written for the batch,
     * and any failure rolls all three back together.
     */
    @Transactional
    public void handleNonIdempotentTransaction(EventBatchDo eventBatchDo) {
        logger.info("Executing non-idempotent transaction");
        nonBenignEventsDaoService.batchInsert(eventBatchDo.getInsertNonBenignEvents());
        summaryDaoService.batchUpsert(eventBatchDo.getUpsertSummaryEvents());
        // Offsets are saved last, after both writes in this transaction have been issued.
        offsetManagerDao.saveOffsets(eventBatchDo.getKafkaOffsets());
    }
}
