/*
 * Publishes raw message bytes to a given topic and blocks until Kafka acknowledges or fails the
 * write. Any failure is logged and rethrown as FailedToPublishMsgException, so callers learn
 * synchronously whether the message was stored. One producer from the client factory serves every
 * call, and Spring closes it at shutdown.
 */
package com.vmware.nsx.sa.eventsprocessor.kafka;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.kafka.exceptions.FailedToPublishMsgException;
import com.vmware.nsx.sa.eventsprocessor.exceptions.EventsProcessorErrorCode;
import com.vmware.nsx.sa.eventsprocessor.kafka.common.EventsProcessorKafkaClientFactory;

import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

/**
 * Writes messages to the output topics, waiting for the broker's acknowledgement.
 */
@Service
public class EventsProcessorProducerService implements DisposableBean {

   private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

   /**
    * Created once in the constructor and shared by all sendMessage calls. A KafkaProducer may be
    * used from several threads.
    */
   private Producer<String, byte[]> producer;

   public EventsProcessorProducerService(EventsProcessorKafkaClientFactory kafkaClientFactory) {
      this.producer = kafkaClientFactory.newProducer();
   }

   public void sendMessage(byte[] msg, String topic) {
      try {
         // get() waits on the returned future, which turns the asynchronous send into a blocking
         // one. Broker errors arrive here as ExecutionException.
         producer.send(new ProducerRecord<>(topic, msg)).get();
         logger.debug("Message sent to topic {}", topic);
      } catch (InterruptedException | ExecutionException e) {
         if (e instanceof InterruptedException) {
            // Restores the interrupt flag that catching InterruptedException clears, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
         }
         logger.error(EventsProcessorErrorCode.FAILED_TO_PUBLISH_FILE_EVENT.getId(), e, "Failed to send message to topic {}", topic);
         throw new FailedToPublishMsgException("Failed to send message to topic " + topic, e);
      }
   }

   @Override
   public void destroy() {
      // Called by Spring when the context closes. close() sends any buffered records before
      // releasing the producer.
      producer.close();
   }
}
