/*
 * Handles follow-up events, meaning final results that arrive after the first inspection. On the
 * consume path it records stats, an intercepted entity upsert and an update of the already stored
 * inspection event in the shared batch. On the produce path it sends these events to the ASDS, NDR
 * and reputation service generators. The only check on top of the shared inspection time check is
 * on the TN_ID.
 */
package com.vmware.nsx.sa.eventsprocessor.chain;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.eventsprocessor.dao.InspectionEventsDao;
import com.vmware.nsx.sa.eventsprocessor.dao.InterceptedEntityDao;
import com.vmware.nsx.sa.eventsprocessor.kafka.generator.AsdsEventGenerator;
import com.vmware.nsx.sa.eventsprocessor.kafka.generator.NdrEventGenerator;
import com.vmware.nsx.sa.eventsprocessor.kafka.generator.ReputationServiceEventGenerator;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.util.List;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(4)
public class FinalAsyncEventProcessor extends EventProcessor {

   private StatsProcessor statsProcessor;
   private InterceptedEntityDao interceptedEntityDao;
   private InspectionEventsDao inspectionEventsDao;
   private NdrEventGenerator ndrEventGenerator;
   private ReputationServiceEventGenerator reputationServiceEventGenerator;
   private AsdsEventGenerator asdsEventGenerator;
   private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

   public FinalAsyncEventProcessor(StatsProcessor statsProcessor, InterceptedEntityDao interceptedEntityDao,
                                   InspectionEventsDao inspectionEventsDao, NdrEventGenerator ndrEventGenerator,
                                   ReputationServiceEventGenerator reputationServiceEventGenerator, AsdsEventGenerator asdsEventGenerator) {
      this.statsProcessor = statsProcessor;
      this.interceptedEntityDao = interceptedEntityDao;
      this.inspectionEventsDao = inspectionEventsDao;
      this. ndrEventGenerator = ndrEventGenerator;
      this.reputationServiceEventGenerator = reputationServiceEventGenerator;
      this.asdsEventGenerator = asdsEventGenerator;
   }

   /**
    * Only TN_ID is checked, against a limit of 48 through EventProcessUtils.isValidColumn. Hash
    * and file size checks are not applied to follow-up events.
    */
   @Override
   protected boolean isCustomizedValidationPassed(FileInspectionEvent fileInspectionEvent) {
      return (test(fileInspectionEvent1 -> {return EventProcessUtils.isValidColumn.test(fileInspectionEvent1.getTnId(), 48);}, "VALID TN_ID", fileInspectionEvent));
   }

   /**
    * Selects every event flagged as a follow-up, whatever its analysis status or ASDS flag.
    */
   @Override
   protected boolean isMatched(FileInspectionEvent event) {
      return event.isFollowupEvent();
   }

   /**
    * Follow-up events go into the update context instead of the insert context because they refer
    * to an inspection event recorded earlier; intercepted entities are upserted.
    */
   @Override
   protected void takeMeasures(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
      statsProcessor.takeMeasures(events, eventBatchDo);
      interceptedEntityDao.addToUpsertContext(events, eventBatchDo);
      inspectionEventsDao.addToUpdateContext(events, eventBatchDo);
   }

   /**
    * The NDR generator gets the final async variant of its message, unlike the sync variant sent
    * by the known and rapid sync processors.
    */
   @Override
   protected void produceMessage(List<FileInspectionEvent> events) {
      asdsEventGenerator.publishEvent(events);
      ndrEventGenerator.publishFinalAsyncEvent(events);
      reputationServiceEventGenerator.publishEvent(events);
   }
}
