package com.vmware.nsx.sa.eventsprocessor.chain;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Links the processors into one chain in their @Order: known, rapid sync, queued, final async.
 */
@Component
public class EventProcessorBuilder {

   private final EventProcessor eventProcessor;

   // Spring injects the processors sorted by @Order.
   public EventProcessorBuilder(List<EventProcessor> processors) {
      processors.stream().reduce(EventProcessor::registerNext);
      this.eventProcessor = processors.get(0);
   }

   public EventProcessor getEventProcessor() {
      return eventProcessor;
   }
}
