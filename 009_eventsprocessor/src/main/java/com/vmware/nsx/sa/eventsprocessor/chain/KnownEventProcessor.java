/*
 * Handles events whose file the ASDS already knows. On the consume path it records stats and
 * enriches known non-benign events with analyst data looked up by SHA-256 through the intercepted
 * entity DAO. It then adds the events to the batch's insert context. On the produce path it
 * publishes an NDR sync event. Its validation requires a SHA-256 hash, allows SHA-1 and MD5 to be
 * missing, and checks file size and TN_ID.
 */
package com.vmware.nsx.sa.eventsprocessor.chain;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.utils.CollectionUtils;
import com.vmware.nsx.sa.eventsprocessor.dao.InspectionEventsDao;
import com.vmware.nsx.sa.eventsprocessor.dao.InterceptedEntityDao;
import com.vmware.nsx.sa.eventsprocessor.kafka.generator.NdrEventGenerator;
import com.vmware.nsx.sa.eventsprocessor.model.AnalystDetails;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class KnownEventProcessor extends EventProcessor {

   private StatsProcessor statsProcessor;
   private InspectionEventsDao inspectionEventsDao;
   private NdrEventGenerator ndrEventGenerator;
   private InterceptedEntityDao interceptedEntityDao;
   private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

   public KnownEventProcessor(StatsProcessor statsProcessor, InspectionEventsDao inspectionEventsDao,
                              NdrEventGenerator ndrEventGenerator, InterceptedEntityDao interceptedEntityDao) {
      this.statsProcessor = statsProcessor;
      this.inspectionEventsDao = inspectionEventsDao;
      this.ndrEventGenerator = ndrEventGenerator;
      this.interceptedEntityDao = interceptedEntityDao;
   }

   /**
    * Checks run in order and stop at the first failure, so only that failure is logged. SHA-256
    * must pass the fixed-length check with 64, while SHA-1 and MD5 may be empty but otherwise must
    * pass with 40 and 32. File size must be 0 or more, and TN_ID must pass isValidColumn with 48.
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
    * Matches every ASDS-known event, including ones that are also follow-ups or in progress, so
    * such events can be handled by another processor as well.
    */
   @Override
   protected boolean isMatched(FileInspectionEvent event) {
      return event.isFoundByAsds();
   }

   /**
    * Known non-benign means found by ASDS with a score from 30 to 100 inclusive: 29 and 101 fail,
    * while 30 and 100 pass.
    */
   private boolean isKnownNonBenignEvent(FileInspectionEvent event) {
      return event.isFoundByAsds() && (event.getScore() >= 30 && event.getScore() <= 100);
   }

   /**
    * Enrichment runs before addToInsertContext, so the events handed to the insert context already
    * carry the analyst fields.
    */
   @Override
   protected void takeMeasures(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
      statsProcessor.takeMeasures(events, eventBatchDo);
      updateKnownEventDetails(events);
      inspectionEventsDao.addToInsertContext(events, eventBatchDo);
   }

   /**
    * Known events only produce an NDR sync message; unlike the rapid sync path, no ASDS or
    * reputation event is sent.
    */
   @Override
   protected void produceMessage(List<FileInspectionEvent> events) {
      ndrEventGenerator.publishSyncEvent(events);
   }

   /**
    * Makes one DAO lookup for all known non-benign events in the list, using their SHA-256 values,
    * instead of one lookup per event.
    */
   private void updateKnownEventDetails(List<FileInspectionEvent> events) {
      // Returns early on a null or empty list.
      if (CollectionUtils.isNullOrEmpty(events)) {
         logger.debug("no events provided hence cannot update them");
         return;
      }
      List<String> sha256List = events.stream().filter(this::isKnownNonBenignEvent)
              .map(FileInspectionEvent::getSha256).collect(Collectors.toList());
      Map<String, AnalystDetails> analystUuidMap = interceptedEntityDao.getMissingAnalystDetails(sha256List);
      // The result map is keyed by SHA-256. A non-benign event whose hash has no entry keeps its
      // current analyst UUID, malware class and family, and events outside the 30 to 100 score
      // range are not touched.
      for (FileInspectionEvent event : events) {
         if (isKnownNonBenignEvent(event)) {
            AnalystDetails analystDetails = analystUuidMap.get(event.getSha256());
            if (analystDetails != null) {
               event.setAnalystUuid(analystDetails.getAnalystUuid());
               event.setMalwareClass(analystDetails.getMalwareClass());
               event.setMalwareFamily(analystDetails.getMalwareFamily());
            }
         }
      }
   }
}
