/*
 * Polls Kafka in an endless loop on a background thread and parses each record as a protobuf
 * FileSeenEventMsg. Each message is converted into a FileInspectionEvent, and the batch is written
 * through the database handler. If anything in the batch path throws, every record of that poll is
 * replayed one at a time, and the events that failed are collected. Either way, offsets are then
 * committed synchronously and the remaining events are handed to the event processor to produce.
 * init creates the consumer and starts the loop, stop wakes the consumer to end it, and leaving
 * the loop always brings the application down.
 */
package com.vmware.nsx.sa.eventsprocessor.kafka;

import com.google.protobuf.InvalidProtocolBufferException;
import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.core.SaCommonCoreUtils;
import com.vmware.nsx.sa.eventsprocessor.chain.DatabaseHandler;
import com.vmware.nsx.sa.eventsprocessor.chain.EventProcessor;
import com.vmware.nsx.sa.eventsprocessor.chain.EventProcessorBuilder;
import com.vmware.nsx.sa.eventsprocessor.converters.FileInspectionEventConverter;
import com.vmware.nsx.sa.eventsprocessor.exceptions.EventsProcessorErrorCode;
import com.vmware.nsx.sa.eventsprocessor.kafka.common.EventProcessorKafkaConfigurationProperties;
import com.vmware.nsx.sa.eventsprocessor.kafka.common.EventsProcessorKafkaClientFactory;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.model.KafkaOffset;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.WakeupException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

import vmware.nsx.antimalware.FileDetails;

// CHECKSTYLE:OFF
@Service
public class EventsProcessorConsumerService {

   private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

   private Consumer consumer;

   private ThreadPoolTaskExecutor fileEventExecutor;

   private TaskExecutor taskExecutor;

   private EventsProcessorKafkaClientFactory kafkaClientFactory;

   private EventProcessorBuilder processorBuilder;

   private FileInspectionEventConverter converter;

   private EventProcessorKafkaConfigurationProperties eventProcessorKafkaConfigurationProperties;

   private SaCommonCoreUtils saCommonCoreUtils;

   private DatabaseHandler databaseHandler;

   /**
    * Database steps for one batch, run in this order: insert, update, build missing context, then
    * intercepted entities. Callers chain processNonIdempotentBatch after this with andThen, so the
    * non-idempotent step runs only if all four succeed.
    */
   private java.util.function.Consumer<EventBatchDo> processIdempotentBatch = (eventBatchDo) -> {
      this.databaseHandler.handleInsertInspectionEvents(eventBatchDo);
      this.databaseHandler.handleUpdateInspectionEvents(eventBatchDo);
      this.databaseHandler.buildMissingContext(eventBatchDo);
      this.databaseHandler.handleInterceptedEntities(eventBatchDo);
   };

   /**
    * Runs last, so if it throws, the idempotent writes above have already happened; the per-record
    * replay then runs both consumers again for each record.
    */
   private java.util.function.Consumer<EventBatchDo> processNonIdempotentBatch = (eventBatchDo) -> {
      this.databaseHandler.handleNonIdempotentTransaction(eventBatchDo);
   };

   /**
    * Spring constructor; the consumer stays null until init asks the factory for one.
    */
   @Autowired
   public EventsProcessorConsumerService(EventsProcessorKafkaClientFactory kafkaClientFactory,
         FileInspectionEventConverter converter, EventProcessorBuilder builder,
         EventProcessorKafkaConfigurationProperties eventProcessorKafkaConfigurationProperties,
         SaCommonCoreUtils saCommonCoreUtils, DatabaseHandler databaseHandler) {
      this.kafkaClientFactory = kafkaClientFactory;
      this.converter = converter;
      this.processorBuilder = builder;
      this.eventProcessorKafkaConfigurationProperties = eventProcessorKafkaConfigurationProperties;
      this.saCommonCoreUtils = saCommonCoreUtils;
      this.databaseHandler = databaseHandler;
   }

   /**
    * Takes a ready-made consumer instead of the client factory.
    */
   public EventsProcessorConsumerService(Consumer<String, String> consumer, FileInspectionEventConverter converter,
         EventProcessorBuilder eventProcessorBuilder,
         EventProcessorKafkaConfigurationProperties eventProcessorKafkaConfigurationProperties,
         SaCommonCoreUtils saCommonCoreUtils, DatabaseHandler databaseHandler) {
      this.consumer = consumer;
      this.converter = converter;
      this.processorBuilder = eventProcessorBuilder;
      this.eventProcessorKafkaConfigurationProperties = eventProcessorKafkaConfigurationProperties;
      this.saCommonCoreUtils = saCommonCoreUtils;
      this.databaseHandler = databaseHandler;
   }

   @PostConstruct
   public void init() {
      logger.info("In init of EventsProcessorCommunicationService");
      // The consumer must exist before the loop thread starts, because receiveMessages uses it
      // right away.
      this.consumer = kafkaClientFactory.newEventsConsumer();
      fileEventExecutor = new ThreadPoolTaskExecutor();
      fileEventExecutor.afterPropertiesSet();
      // SimpleAsyncTaskExecutor runs each task on a new thread, so the endless loop does not block
      // init or the rest of startup.
      taskExecutor = new SimpleAsyncTaskExecutor("fileEventConsumer-");
      // Start receiving FileSeenEventMsg now
      taskExecutor.execute(this::receiveMessages);
   }

   /**
    * This method is being used by integration-test to execute consumer.subscribe
    * methods on the consumer as they need to be invoked on the same thread which
    * invokes consumer.poll method.
    */
   private void receiveMessagesForTest(Runnable beforePollingTask) {
      beforePollingTask.run();
      this.receiveMessages();
   }

   private void receiveMessages() {
      logger.info("Start receiving FileSeenEventMsg ...");

      // The hook is registered before polling starts, so it covers the whole consuming period.
      saCommonCoreUtils.addShutdownHook(consumer);

      // consumeMessage only leaves its while(true) loop by throwing, so the finally block runs
      // exactly when consumption stops for any reason.
      try {
         consumeMessage();
      } catch (WakeupException e) {
         logger.info("Wakeup is invoked on Kafka " + "Consumer. Shutting down...");
      } catch (Exception e) {
         logger.error(EventsProcessorErrorCode.FAILED_TO_CONSUME_EVENTS.getId(),
               "Unexpected error while processing events. "
                     + "Stopping to consume events. Exception msg: {}",
                     e.getMessage());
      } finally {
         // Consumption has stopped, so bring the app down
         saCommonCoreUtils.bringDownApp();
      }
   }

   private void consumeMessage() {
      // One processor is obtained up front and reused for every poll.
      EventProcessor eventProcessor = processorBuilder.getEventProcessor();
      while (true) {
         // Blocks for at most the configured timeout; an empty result loops back without
         // committing or producing anything.
         ConsumerRecords<String, byte[]> records = consumer.poll(Duration
               .ofMillis(eventProcessorKafkaConfigurationProperties.getEventsProcessorProducerConsumer().getConsumerPollIntervalTimeout()));
         if (records.count() == 0) {
            logger.debug("No Event received from consumer poll invocation");
            continue;
         }
         logger.info("Received {} records from consumer poll invocation", records.count());
         List<FileInspectionEvent> events = new ArrayList<>();
         // It is atomic only so the lambda can update it. Numbering starts at 1 and skips records
         // that failed to deserialize or convert.
         AtomicInteger msgNumber = new AtomicInteger(1);
         // A fresh EventBatchDo per poll gathers the database work and offsets for these records
         // only.
         EventBatchDo eventBatchDo = new EventBatchDo(converter);
         List<FileInspectionEvent> badEvents = new ArrayList<>();
         List<RuntimeException> conversionErrors = new ArrayList<>();

         try {
            records.forEach((record) -> {
               FileDetails.FileSeenEventMsg msg = deserialize(record);
               if (msg == null) {
                  return;
               }
               FileInspectionEvent event;
               try {
                  event = converter.toFileInspectionEvent(msg);
               } catch (RuntimeException e) {
                  // The remaining records are still converted, so events holds every record that
                  // converts; the error is thrown after the loop and the batch falls back below.
                  conversionErrors.add(e);
                  return;
               }
               logger.info(
                     "Event number {} received from topic: {} partition: {} "
                           + "and offset: {} is: {}",
                     msgNumber.getAndIncrement(),
                     record.topic(), record.partition(), record.offset(),
                     event);
               events.add(event);
            });
            // Throwing the first conversion error sends the whole poll into the per-record replay,
            // so the batch database path never runs with some records missing.
            if (!conversionErrors.isEmpty()) {
               throw conversionErrors.get(0);
            }
            processEventsInBatch(eventProcessor, records, events, eventBatchDo);
         } catch (RuntimeException e) {
            logger.error(EventsProcessorErrorCode.DAO_SERVICE_EXCEPTION.getId(), e, "Exception occurred while processing batch events {} ",
                  e.getMessage());
            badEvents = processEventsSequentially(eventProcessor, records);
            logger.info("Found bad events : {}", badEvents.size());
         }           

         // Commits the positions returned by poll after either path, so failed records are not
         // delivered again.
         consumer.commitSync();
         logger.debug("Total size of events : {}", events.size());
         // Matching uses FileInspectionEvent.equals, because badEvents holds objects converted
         // anew during the replay rather than the instances stored in events.
         events.removeAll(badEvents);
         logger.debug("After removing bad events : {}", events.size());
         // Only events not found to be bad are produced.
         eventProcessor.produceBatchEvents(events);
         logger.info("Processing {} records completed. Invoking consumer" + " poll again.", records.count());
      }
   }

   private void processEventsInBatch(EventProcessor eventProcessor, ConsumerRecords<String, byte[]> records,
         List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
      logger.info("processing events in batch");
      // The events and then the offsets are loaded into eventBatchDo before any database step
      // runs, so those steps see both.
      eventProcessor.consumeBatchEvents(events, eventBatchDo);      
      consumeOffsetManually(records, eventBatchDo);
      processIdempotentBatch.andThen(processNonIdempotentBatch).accept(eventBatchDo);
   }

   /**
    * Processes each record on its own and returns the events that failed.
    */
   private List<FileInspectionEvent> processEventsSequentially(EventProcessor eventProcessor,
         ConsumerRecords<String, byte[]> records) {
      logger.info("processing events sequentially");
      List<FileInspectionEvent> badEvents = new ArrayList<>();
      // Each record gets its own EventBatchDo, so one failure does not affect the others. Records
      // that fail to parse are skipped (already logged by deserialize), and a conversion failure
      // leaves event null, so that record is not added to badEvents.
      records.forEach(record -> {
         FileDetails.FileSeenEventMsg msg = deserialize(record);
         FileInspectionEvent event = null;
         if (msg == null) {
            return;
         }
         try {
            EventBatchDo eventBatchDo = new EventBatchDo(converter);
            event = converter.toFileInspectionEvent(msg);
            eventProcessor.consumeBatchEvents(Arrays.asList(event), eventBatchDo);
            // Records only this record's offset, without the per-partition filtering used in the
            // batch path.
            eventBatchDo.consumeOffsetBatch(eventBatchDo.getKafkaOffsets(), Arrays.asList(createKafkaOffset(record)));
            processIdempotentBatch.andThen(processNonIdempotentBatch).accept(eventBatchDo);
         } catch (RuntimeException ex) {
            if (event != null) {
               badEvents.add(event);
            }
            logger.error(EventsProcessorErrorCode.DAO_SERVICE_EXCEPTION.getId(), ex, "Error occurred while processing event {}", event);
         }
      });
      logger.info("completed processing events sequentially");
      return badEvents;
   }

   private void consumeOffsetManually(ConsumerRecords<String, byte[]> records, EventBatchDo eventBatchDo) {
      // consumeMessage never calls this with an empty poll, but the guard keeps an empty list from
      // reaching eventBatchDo.
      if(records.isEmpty()) {
         return;
      }
      List<KafkaOffset> kafkaOffsets = new ArrayList<>();
      records.forEach(record -> {
         kafkaOffsets.add(createKafkaOffset(record));
      });
      // Passes only the highest offset per topic-partition.
      eventBatchDo.consumeOffsetBatch(eventBatchDo.getKafkaOffsets(), getFilteredOffsets(kafkaOffsets));      
   }


   private KafkaOffset createKafkaOffset(ConsumerRecord<String, byte[]> record) {
      KafkaOffset kafkaOffset = new KafkaOffset();
      kafkaOffset.setTopic(record.topic());
      kafkaOffset.setPartition(record.partition());
      kafkaOffset.setCommittedOffset(record.offset());
      return kafkaOffset;
   }

   /**
    * Groups offsets by topic and partition and keeps the maximum of each group. For example,
    * t:0@5, t:0@7 and t:1@3 reduce to t:0@7 and t:1@3. Result order follows the map's iteration,
    * not the input order.
    */
   private List<KafkaOffset> getFilteredOffsets(List<KafkaOffset> kafkaOffsets) {
      logger.debug("Before filtering kafka offsets {}", kafkaOffsets);
      List<KafkaOffset> filteredList = new ArrayList<>();
      Map<String, List<KafkaOffset>> offsetsByPartition = kafkaOffsets.stream().collect(Collectors.groupingBy(this::groupingFunction, Collectors.toList()));
      for (Map.Entry<String, List<KafkaOffset>> listEntry : offsetsByPartition.entrySet()) {
         // groupingBy never creates an empty group, so max always finds a value here.
         Optional<KafkaOffset> maxOffsetForAPartition = listEntry.getValue().stream().max(Comparator.comparing(KafkaOffset::getCommittedOffset));
         if(maxOffsetForAPartition.isPresent()) {
            filteredList.add(maxOffsetForAPartition.get());
         }
      }
      logger.debug("After filtering kafka offsets {}", filteredList);
      return filteredList;
   }

   private String groupingFunction(KafkaOffset kafkaOffset) {
      // Key such as files_2 for topic files and partition 2.
      return kafkaOffset.getTopic() + "_" + kafkaOffset.getPartition();
   }

   /**
    * Returns null when the bytes are not a valid FileSeenEventMsg; both callers treat null as
    * "skip this record".
    */
   private FileDetails.FileSeenEventMsg deserialize(ConsumerRecord<String, byte[]> record) {
      try {
         return FileDetails.FileSeenEventMsg.parseFrom(record.value());
      } catch (InvalidProtocolBufferException e) {
         logger.error(EventsProcessorErrorCode.MESSAGE_DESERIALIZATION_EXCEPTION.getId(),
               "Failed to deserialize message. Skipping this event from " + "processing. Error msg: {}",
               e.getMessage());
      }
      return null;
   }

   /**
    * Runs subscribe on the calling thread and then enters the polling loop on that same thread, so
    * this call blocks until consumption stops.
    */
   public void startBySubscribing(String topic, KafkaConsumerRebalanceListener rebalanceListener) {
      this.receiveMessagesForTest(() -> consumer.subscribe(Collections.singleton(topic), rebalanceListener));
   }

   /**
    * Kafka allows wakeup from another thread. It makes the current or next poll throw
    * WakeupException, which receiveMessages logs before bringing the application down.
    */
   public void stop() {
      this.consumer.wakeup();
   }
}
