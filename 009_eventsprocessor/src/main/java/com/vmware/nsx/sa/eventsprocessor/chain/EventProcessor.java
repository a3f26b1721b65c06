/*
 * Base class for a chain of responsibility over batches of file inspection events. Each processor
 * keeps the events that it matches and that pass validation. It then either records database work
 * in a shared EventBatchDo (consume path) or publishes outgoing messages (produce path). After
 * that it hands the full, unfiltered list on to the next processor. The chain is built by calling
 * registerNext. Subclasses supply the matching rule, their own validation and the two actions.
 */
package com.vmware.nsx.sa.eventsprocessor.chain;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.utils.CollectionUtils;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class EventProcessor {

   private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);
   /**
    * Next processor in the chain; the chain ends where this is null.
    */
   EventProcessor next;

   /**
    * Returns the processor it was given rather than this one, so calls can be chained, as in
    * a.registerNext(b).registerNext(c) building a→b→c.
    */
   public EventProcessor registerNext(EventProcessor next) {
      this.next = next;
      return next;
   }

   /**
    * The original list, not the filtered one, goes to the next processor, so every processor sees
    * every event, and an event can be acted on by more than one processor if several of them match
    * it.
    */
   public void consumeBatchEvents(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
      List<FileInspectionEvent> filteredEvents = filterEvents(events);
      if (!CollectionUtils.isNullOrEmpty(filteredEvents)) {
         takeMeasures(filteredEvents, eventBatchDo);
      }
      if (next != null) {
         next.consumeBatchEvents(events, eventBatchDo);
      }
   }

   public void produceBatchEvents(List<FileInspectionEvent> events) {
      List<FileInspectionEvent> filteredEvents = filterEvents(events);
      if (!CollectionUtils.isNullOrEmpty(filteredEvents)) {
         produceMessage(filteredEvents);
      }
      if (next != null) {
         next.produceBatchEvents(events);
      }
   }

   /**
    * isMatched is checked before isValid. Because of short-circuit evaluation, validation warnings
    * are logged only for events this processor would handle.
    */
   protected List<FileInspectionEvent> filterEvents(List<FileInspectionEvent> events){
      List<FileInspectionEvent> filteredEvents = new ArrayList<>();
      events.forEach(event -> {
         if (isMatched(event) && isValid(event))
            filteredEvents.add(event);
      });
      return filteredEvents;
   }

   /**
    * Wraps a predicate so that every failed check logs the event and the name of the criterion
    * before returning false.
    */
   protected boolean test(Predicate<FileInspectionEvent> p, String criteria,FileInspectionEvent event) {
      if (!p.test(event)) {
         logger.warn("Inspection event with details: {} failed to satisfy {} criteria, hence not processed", event.toString(), criteria);
         return false;
      }
      return true;
   }

   private boolean isValid(FileInspectionEvent fileInspectionEvent) {
      return isCommonValidationPassed(fileInspectionEvent) && isCustomizedValidationPassed(fileInspectionEvent);
   }


   /**
    * Shared rule for all processors: the inspection time must be greater than -1, so 0 passes and
    * -1 fails.
    */
   private boolean isCommonValidationPassed(FileInspectionEvent fileInspectionEvent) {
      return (test(p -> {return p.getInspectionTime() > -1;}, "VALID INSPECTION TIME", fileInspectionEvent));
   }

   protected abstract boolean isCustomizedValidationPassed(FileInspectionEvent fileInspectionEvent);

   protected abstract boolean isMatched(FileInspectionEvent event);

   protected abstract void takeMeasures(List<FileInspectionEvent> events, EventBatchDo eventBatchDo);

   protected abstract void produceMessage(List<FileInspectionEvent> events);
}
