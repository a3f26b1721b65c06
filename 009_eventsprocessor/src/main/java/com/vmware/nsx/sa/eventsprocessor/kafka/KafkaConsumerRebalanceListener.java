package com.vmware.nsx.sa.eventsprocessor.kafka;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.eventsprocessor.kafka.dao.OffsetManagerDao;

import java.util.Collection;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;

/**
 * On assignment, moves the consumer past the offset saved in the database for each partition, so
 * it resumes after the last record whose writes committed.
 */
public class KafkaConsumerRebalanceListener implements ConsumerRebalanceListener {

   private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

   private Consumer<?, ?> consumer;
   private OffsetManagerDao offsetManagerDao;

   public KafkaConsumerRebalanceListener(Consumer<?, ?> consumer, OffsetManagerDao offsetManagerDao) {
      this.consumer = consumer;
      this.offsetManagerDao = offsetManagerDao;
   }

   @Override
   public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
      logger.info("Partitions revoked: {}", partitions);
   }

   @Override
   public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
      for (TopicPartition partition : partitions) {
         Long savedOffset = offsetManagerDao.getOffset(partition.topic(), partition.partition());
         if (savedOffset != null) {
            // The saved offset is that of the last handled record itself.
            logger.info("Resuming {} at offset {}", partition, savedOffset + 1);
            consumer.seek(partition, savedOffset + 1);
         } else {
            logger.info("No saved offset for {}", partition);
         }
      }
   }
}
