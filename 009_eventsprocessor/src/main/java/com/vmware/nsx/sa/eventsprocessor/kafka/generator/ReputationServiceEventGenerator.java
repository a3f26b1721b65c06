/*
 * Requests file reputations by publishing one converted protobuf message to the
 * "filehash-from-clients" topic for each event that scores at least 30 and whose file type is
 * "PeExeFile". Events are filtered first, then sent one by one. A publish failure is logged and
 * not rethrown.
 */
package com.vmware.nsx.sa.eventsprocessor.kafka.generator;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.kafka.exceptions.FailedToPublishMsgException;
import com.vmware.nsx.sa.common.kafka.exceptions.KafkaErrorCodes;
import com.vmware.nsx.sa.eventsprocessor.converters.ReputationFileEventConverter;
import com.vmware.nsx.sa.eventsprocessor.kafka.EventsProcessorProducerService;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * This class is responsible to generate kafka events for reputation service
 */
@Service
public class ReputationServiceEventGenerator {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private static String REPUTATION_KAFKA_TOPIC = "filehash-from-clients";

    /**
     * The match is exact and case-sensitive through equals, so file types other than this one
     * string are never sent.
     */
    private static String FETCH_REPUTATION_FOR_FILE_TYPES = "PeExeFile";

    private ReputationFileEventConverter converter;

    EventsProcessorProducerService eventsProcessorProducerService;

    public ReputationServiceEventGenerator(ReputationFileEventConverter reputationFileEventConverter,
                                                EventsProcessorProducerService eventsProcessorProducerService) {
        this.converter = reputationFileEventConverter;
        this.eventsProcessorProducerService = eventsProcessorProducerService;
    }

    public void publishEvent(List<FileInspectionEvent> events) {
        if (CollectionUtils.isEmpty(events)) {
            logger.info("No reputations to be fetched... ");
            return;
        }

        // Both conditions must hold: an event scoring 45 with any other file type is dropped, and
        // one scoring exactly 30 with type "PeExeFile" is kept.
        List<FileInspectionEvent> filteredList =
        events.stream()
                .filter(event -> event.getScore() >= 30)
                .filter(event -> FETCH_REPUTATION_FOR_FILE_TYPES.equals(event.getFileType()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(filteredList)) {
            logger.info("No reputations to be fetched as all events are benign or non executable");
            return;
        }

        logger.info("Fetching reputations for {} events ", filteredList.size());
        // A single try wraps the whole loop, so a FailedToPublishMsgException on one event skips
        // every later event and the success log, while messages already sent stay sent. Exceptions
        // of other types are not caught here.
        try {
            filteredList.forEach(msg -> {
                eventsProcessorProducerService.
                        sendMessage(converter.toReputationFileEvent(msg).toByteArray(), REPUTATION_KAFKA_TOPIC);
            });
            logger.info("Request sent to fetch reputations for {} events ", filteredList.size());
        } catch (FailedToPublishMsgException e) {
            logger.error(KafkaErrorCodes.FAILED_TO_PUBLISH_MSG.getId(), e,
                    "Failed to publish message to topic {}", REPUTATION_KAFKA_TOPIC);
        }
    }

}
