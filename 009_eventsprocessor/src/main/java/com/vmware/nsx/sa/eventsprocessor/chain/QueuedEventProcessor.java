/*
 * Handles events whose analysis is still in progress by adding them to the batch's insert context
 * so the inspection is recorded now. It sends no message. Validation requires the SHA-256 and
 * TN_ID checks on top of the shared inspection time check.
 */
package com.vmware.nsx.sa.eventsprocessor.chain;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.core.InspectionStatusEnum;
import com.vmware.nsx.sa.eventsprocessor.dao.InspectionEventsDao;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(3)
public class QueuedEventProcessor extends EventProcessor {

   private InspectionEventsDao inspectionEventsDao;
   private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

   @Autowired
   public QueuedEventProcessor(InspectionEventsDao inspectionEventsDao) {
      this.inspectionEventsDao = inspectionEventsDao;
   }

   /**
    * SHA-256 must pass the fixed-length check with 64 and TN_ID must pass isValidColumn with 48;
    * the checks stop at the first failure.
    */
   @Override
   protected boolean isCustomizedValidationPassed(FileInspectionEvent fileInspectionEvent) {
      return (test(fileInspectionEvent1 -> {return EventProcessUtils.isValidColumnWithFixedLength.test(fileInspectionEvent1.getSha256(), 64);}, "VALID SHA256", fileInspectionEvent)) &&
              (test(fileInspectionEvent1 -> {return EventProcessUtils.isValidColumn.test(fileInspectionEvent1.getTnId(), 48);}, "VALID TN_ID", fileInspectionEvent));
   }

   /**
    * Matches by comparing the IN_PROGRESS enum's string form with the event's analysis status; a
    * null status does not match.
    */
   @Override
   protected boolean isMatched(FileInspectionEvent event) {
      return InspectionStatusEnum.IN_PROGRESS.toString().equals(event.getAnalysisStatus());
   }

   /**
    * Only an insert is recorded; queued events add no stats and no intercepted entity upsert.
    */
   @Override
   protected void takeMeasures(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
      inspectionEventsDao.addToInsertContext(events, eventBatchDo);
   }

   /**
    * Queued events cause no outgoing message, but produceBatchEvents still passes the list on to
    * the next processor.
    */
   @Override
   protected void produceMessage(List<FileInspectionEvent> events) {

   }
}
