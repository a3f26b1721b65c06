/*
 * Handles events that get a verdict straight away without ASDS knowing the file. On the consume
 * path it records stats, an intercepted entity upsert and a new inspection event insert in the
 * shared batch. On the produce path it publishes to the ASDS, NDR sync and reputation service
 * generators. Its matching rule excludes ASDS-known, follow-up and in-progress events, so none of
 * its events match the known, final async or queued processors. Validation is the same hash, file
 * size and TN_ID set as the known processor.
 */
package com.vmware.nsx.sa.eventsprocessor.chain;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.core.InspectionStatusEnum;
import com.vmware.nsx.sa.eventsprocessor.dao.InspectionEventsDao;
import com.vmware.nsx.sa.eventsprocessor.dao.InterceptedEntityDao;
import com.vmware.nsx.sa.eventsprocessor.kafka.generator.AsdsEventGenerator;
import com.vmware.nsx.sa.eventsprocessor.kafka.generator.NdrEventGenerator;
import com.vmware.nsx.sa.eventsprocessor.kafka.generator.ReputationServiceEventGenerator;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
public class RapidSyncEventProcessor extends EventProcessor {

   private StatsProcessor statsProcessor;
   private InterceptedEntityDao interceptedEntityDao;
   private InspectionEventsDao inspectionEventsDao;
   private NdrEventGenerator ndrEventGenerator;
   private ReputationServiceEventGenerator reputationServiceEventGenerator;
   private AsdsEventGenerator asdsEventGenerator;
   private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

   public RapidSyncEventProcessor(StatsProcessor statsProcessor, InterceptedEntityDao interceptedEntityDao,
                                  InspectionEventsDao inspectionEventsDao, NdrEventGenerator ndrEventGenerator,
                                  ReputationServiceEventGenerator reputationServiceEventGenerator, AsdsEventGenerator asdsEventGenerator) {
      this.statsProcessor = statsProcessor;
      this.interceptedEntityDao = interceptedEntityDao;
      this.inspectionEventsDao = inspectionEventsDao;
      this.ndrEventGenerator = ndrEventGenerator;
      this.reputationServiceEventGenerator = reputationServiceEventGenerator;
      this.asdsEventGenerator = asdsEventGenerator;
   }

   /**
    * Same checks as KnownEventProcessor: SHA-256 is required at 64, SHA-1 and MD5 are optional at
    * 40 and 32, file size must be 0 or more, and TN_ID is checked with 48. The first failure stops
    * evaluation.
    */
   @Override
   protected boolean isCustomizedValidationPassed(FileInspectionEvent fileInspectionEvent) {
      return (test(fileInspectionEvent1 -> {return EventProcessUtils.isValidColumnWithFixedLength.test(fileInspectionEvent1.getSha256(), 64);}, "VALID SHA256", fileInspectionEvent)) &&
              (test(fileInspectionEvent1 -> {return StringUtils.isEmpty(fileInspectionEvent1.getSha1()) ||
              EventProcessUtils.isValidColumnWithFixedLength.test(fileInspectionEvent1.getSha1(), 40);}, "VALID SHA1", fileInspectionEvent)) &&
              (test(fileInspectionEvent1 -> {return StringUtils.isEmpty(fileInspectionEvent1.getMd5()) ||
              EventProcessUtils.isValidColumnWithFixedLength.test(fileInspectionEvent1.getMd5(), 32);}, "VALID MD5", fileInspectionEvent)) &&
              (test(fileInspectionEvent1 -> {return fileInspectionEvent1.getFileSize() > -1;}, "VALID FILE SIZE", fileInspectionEvent)) &&
              (test(fileInspectionEvent1 -> {return EventProcessUtils.isValidColumn.test(fileInspectionEvent1.getTnId(), 48);}, "VALID TN_ID", fileInspectionEvent));
   }

   /**
    * All four conditions must hold. For example, an event not found by ASDS, not a follow-up, not
    * in progress and with an empty verdict is skipped by this processor.
    */
   @Override
   protected boolean isMatched(FileInspectionEvent event) {
      return !event.isFoundByAsds() && verdictPresent(event) && !event.isFollowupEvent() && !isAnalysisInProgress(event);
   }

   /**
    * A null or empty verdict counts as absent.
    */
   public boolean verdictPresent(FileInspectionEvent event) {
      return StringUtils.isNotEmpty(event.getVerdict());
   }

   /**
    * Uses the same status comparison as QueuedEventProcessor, so an event is either in progress
    * there or eligible here, never both.
    */
   public boolean isAnalysisInProgress(FileInspectionEvent event) {
      return InspectionStatusEnum.IN_PROGRESS.toString().equals(event.getAnalysisStatus());
   }

   /**
    * Unlike the final async path, the inspection event goes into the insert context because it is
    * the first record for this inspection; the intercepted entity is upserted because the same
    * file may already exist.
    */
   @Override
   protected void takeMeasures(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
      statsProcessor.takeMeasures(events, eventBatchDo);
      interceptedEntityDao.addToUpsertContext(events, eventBatchDo);
      inspectionEventsDao.addToInsertContext(events, eventBatchDo);
   }

   /**
    * Sends the same three publications as the final async processor, except that NDR gets the sync
    * variant of its message.
    */
   @Override
   protected void produceMessage(List<FileInspectionEvent> events) {
      asdsEventGenerator.publishEvent(events);
      ndrEventGenerator.publishSyncEvent(events);
      reputationServiceEventGenerator.publishEvent(events);
   }
}
