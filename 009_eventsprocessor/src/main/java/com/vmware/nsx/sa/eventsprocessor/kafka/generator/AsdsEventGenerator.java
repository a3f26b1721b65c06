/*
 * Forwards the SHA-256 of each inspected file to the ASDS verdict-update publisher and reports
 * which hashes it did not confirm as sent. The publisher returns the hashes it published, and
 * publishEvent compares that list with its input to log a success count and an error naming each
 * hash absent from the result.
 */
package com.vmware.nsx.sa.eventsprocessor.kafka.generator;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.kafka.exceptions.KafkaErrorCodes;
import com.vmware.nsx.sa.common.lib.AsdsVerdictUpdatePublisherService;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * This class is responsible to send scanned files SHA-256 to ASDS.
 */
@Service
public class AsdsEventGenerator {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private AsdsVerdictUpdatePublisherService asdsVerdictUpdatePublisherService;

    public AsdsEventGenerator(AsdsVerdictUpdatePublisherService asdsVerdictUpdatePublisherService) {
        this.asdsVerdictUpdatePublisherService = asdsVerdictUpdatePublisherService;
    }

    public void publishEvent(List<FileInspectionEvent> events) {

        if (CollectionUtils.isEmpty(events)) {
            logger.info("No events to send to ASDS ");
            return;
        }

        logger.info("Sending {} events on ASDS topics", events.size());

        // Hashes are passed in event order; the returned list is read as the hashes actually
        // published, and it may be null or shorter than the input.
        List<String> sha256List = asdsVerdictUpdatePublisherService.publishMsg(
                events.stream().map(event -> event.getSha256()).collect(Collectors.toList()));

        logger.info("Sent {} events on ASDS topics. Details {} ",
                CollectionUtils.isEmpty(sha256List) ? 0 : sha256List.size(), StringUtils.join(sha256List, ","));

        if (CollectionUtils.isEmpty(sha256List) || sha256List.size() < events.size()) {
            List<String> notSentSha256List = events.stream()
                    .filter(event -> sha256List == null || !sha256List.contains(event.getSha256()))
                    .map(event -> event.getSha256()).collect(Collectors.toList());

            // This check is still needed after the size test, because a short result can cover
            // every hash: with three events sharing one hash and that one hash returned, the sizes
            // differ but nothing is missing, so no error is logged.
            if (CollectionUtils.isNotEmpty(notSentSha256List)) {
                logger.error(KafkaErrorCodes.FAILED_TO_PUBLISH_MSG.getId(),
                        "Failed to send {} events on ASDS topics. Details {} ",
                        notSentSha256List.size(), StringUtils.join(notSentSha256List, ","));
            }
        }
    }

}
