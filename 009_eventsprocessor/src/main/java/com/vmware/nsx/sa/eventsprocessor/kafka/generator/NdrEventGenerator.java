/*
 * Sends Kafka file events to NDR for inspected files scoring at least 30, but only while the
 * ndr.isEnabled property reads as true. publishSyncEvent works on the events it is given and first
 * fills in missing analyst details looked up by SHA-256. publishFinalAsyncEvent reloads full
 * events from the inspection DAO using their submission UUIDs. Both paths end in sendToNdr, which
 * keeps only edge-node events, converts each to protobuf bytes and publishes them one at a time to
 * the "file-event" topic inside the shared Kafka retry template, counting successful sends.
 */
package com.vmware.nsx.sa.eventsprocessor.kafka.generator;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.core.SaRetryTemplate;
import com.vmware.nsx.sa.common.core.SaRetryTemplateFactory;
import com.vmware.nsx.sa.common.kafka.exceptions.KafkaErrorCodes;
import com.vmware.nsx.sa.eventsprocessor.converters.NdrFileEventConverter;
import com.vmware.nsx.sa.eventsprocessor.dao.InspectionEventsDao;
import com.vmware.nsx.sa.eventsprocessor.dao.InterceptedEntityDao;
import com.vmware.nsx.sa.eventsprocessor.kafka.EventsProcessorProducerService;
import com.vmware.nsx.sa.eventsprocessor.model.AnalystDetails;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.retry.RetryContext;
import org.springframework.stereotype.Service;

import vmware.nsx.antimalware.CoreAmTypes;
import vmware.nsx.ndr.CloudConnector;

/**
 * This class is responsible to generate kafka events with results from antimalware.
 */
@Service
public class NdrEventGenerator {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private NdrFileEventConverter converter;

    EventsProcessorProducerService eventsProcessorProducerService;

    private InspectionEventsDao inspectionEventsDao;

    private InterceptedEntityDao interceptedEntityDao;

    private SaRetryTemplate saRetryTemplate;

    /**
     * Read through Boolean.valueOf at each publish call, so only "true" in any letter case enables
     * publishing; any other text, or null, disables it.
     */
    @Value("${ndr.isEnabled}")
    private String isNdrEnabled;

    public NdrEventGenerator(NdrFileEventConverter converter,
                             EventsProcessorProducerService eventsProcessorProducerService,
                             InspectionEventsDao inspectionEventsDao,
                             InterceptedEntityDao interceptedEntityDao,
                             SaRetryTemplateFactory saRetryTemplateFactory) {
        this.converter = converter;
        this.eventsProcessorProducerService = eventsProcessorProducerService;
        this.inspectionEventsDao = inspectionEventsDao;
        this.interceptedEntityDao = interceptedEntityDao;
        this.saRetryTemplate = saRetryTemplateFactory.getKafkaRetryTempale();
    }

    /**
     * A score of 30 or more counts as non-benign. Events with a non-empty analyst UUID are sent
     * unchanged, and the others are enriched before sending.
     */
    public void publishSyncEvent(List<FileInspectionEvent> events) {
        if (!Boolean.valueOf(isNdrEnabled)) {
            logger.info("Ndr Service is not enabled, hence not publishing the event");
            return;
        }

        List<FileInspectionEvent> filteredList = getNonBenignFileInspectionEvents(events);
        if (CollectionUtils.isEmpty(filteredList)) {
            return;
        }

        List<FileInspectionEvent> missingAnalystUuids = filteredList.stream()
                .filter(event -> StringUtils.isEmpty(event.getAnalystUuid())).collect(Collectors.toList());
        // Details are written into the same event objects held in filteredList, so this call has
        // to come before sendToNdr for the sent messages to carry them.
        populateMissingAnalystUuid(missingAnalystUuids);
        sendToNdr(filteredList);
    }

    private List<FileInspectionEvent> getNonBenignFileInspectionEvents(List<FileInspectionEvent> events) {
        if (CollectionUtils.isEmpty(events)) {
            logger.info("No events to send to NDR ");
            // This is the shared empty collection of Commons Collections, cast to a raw List;
            // callers only read it and must not add to it.
            return (List) CollectionUtils.EMPTY_COLLECTION;
        }

        List<FileInspectionEvent> filteredList = events.stream()
                .filter(event -> event.getScore() >= 30)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(filteredList)) {
            logger.info("No non benign events to send to NDR ");
            return (List) CollectionUtils.EMPTY_COLLECTION;
        }
        return filteredList;
    }

    private void populateMissingAnalystUuid(List<FileInspectionEvent> fileInspectionEvents) {
        Map<String, AnalystDetails> analystDetailsMap = interceptedEntityDao
                .getMissingAnalystDetails(fileInspectionEvents.stream()
                        .map(fileInspectionEvent -> fileInspectionEvent.getSha256()).collect(Collectors.toList()));
        // Events whose hash has no entry in the map keep their empty analyst UUID. Several events
        // with the same hash all receive the same analyst UUID, malware class and malware family.
        fileInspectionEvents.stream()
                .filter(event -> analystDetailsMap.get(event.getSha256()) != null)
                .forEach(fileInspectionEvent -> setAnalystDetails(fileInspectionEvent,
                        analystDetailsMap.get(fileInspectionEvent.getSha256())));
    }

    private void setAnalystDetails(FileInspectionEvent event, AnalystDetails analystDetails)
    {
        if(analystDetails==null) return;
        event.setAnalystUuid(analystDetails.getAnalystUuid());
        event.setMalwareClass(analystDetails.getMalwareClass());
        event.setMalwareFamily(analystDetails.getMalwareFamily());
    }


    /**
     * The score filter here runs on the incoming events, but the events that are sent are the
     * stored versions returned by the DAO for the matching submission UUIDs.
     */
    public void publishFinalAsyncEvent(List<FileInspectionEvent> events) {
        if (!Boolean.valueOf(isNdrEnabled)) {
            logger.info("Ndr Service is not enabled, hence not publishing the event");
            return;
        }

        if (CollectionUtils.isEmpty(events)) {
            logger.info("No events to send to NDR publishFinalAsyncEvent ");
            return;
        }

        List<String> submissionUuidList = events.stream()
                .filter(event -> event.getScore() >= 30)
                .map(event -> event.getSubmissionUuid()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(submissionUuidList)) {
            logger.info("No non benign events to send to NDR publishFinalAsyncEvent");
            return;
        }

        List<FileInspectionEvent> updatedList = populateEventDetails(submissionUuidList);

        // Only partial lookups are reported. For example, with 5 UUIDs and 3 events found,
        // removeAll leaves the 2 unmatched UUIDs, and those are logged. If nothing is found, no
        // warning is logged here, and sendToNdr logs that there are no events to send.
        if (CollectionUtils.isNotEmpty(updatedList) && submissionUuidList.size() > updatedList.size()) {
            List<String> updatedSubmissionUuidList = updatedList.stream()
                    .map(event -> event.getSubmissionUuid()).collect(Collectors.toList());
            submissionUuidList.removeAll(updatedSubmissionUuidList);
            if (CollectionUtils.isNotEmpty(submissionUuidList))
                logger.warn("Events details not found for {} ", submissionUuidList.toString());
        }

        sendToNdr(updatedList);
    }


    private List<FileInspectionEvent> populateEventDetails(List<String> submissionUuidList) {
        return inspectionEventsDao.getFileInspectionEventForFinalAsyncEvents(submissionUuidList);
    }


    private void sendToNdr(List<FileInspectionEvent> filteredList) {
        if (CollectionUtils.isEmpty(filteredList)) {
            logger.warn("No events to send to NDR topic");
            return;
        }

        logger.info("Trying to send {} events to NDR", filteredList.size());
        // This is an AtomicInteger because the lambdas below need an effectively final holder they
        // can increment.
        final AtomicInteger eventsSentToNdr = new AtomicInteger(0);
        // Each message gets its own retry execution, so one failing send does not stop the others
        // once its recovery callback has run. Events whose conversion failed arrive here as null
        // bytes.
        filteredList.stream()
                .filter(this::isValidEventForNdr)
                .map(this::toNdrFileEvent)
                .forEach(msg ->
                        saRetryTemplate.getTemplate().execute(retryContext ->
                                        sendToNdr(msg, eventsSentToNdr, retryContext),
                                retryContext -> EventProcessUtils.handleKafkaException(retryContext)));
        logger.info("Events send to NDR {}", eventsSentToNdr.get());
    }

    private boolean isValidEventForNdr(FileInspectionEvent event) {
        boolean isValid = true;

        // The event stores its node type as an int, so it is compared with the protobuf enum
        // number of EDGE.
        if (CoreAmTypes.NodeType.EDGE.getNumber() != event.getNodeType()) {
            logger.debug("Skipping Non edge related events for NDR: {}", event);
            isValid = false;
        }
        return isValid;
    }

    private byte[] toNdrFileEvent(FileInspectionEvent event) {
        CloudConnector.FileEventMsg fileEventMsg = null;
        // A conversion exception is logged and turns into a null message instead of propagating,
        // so the rest of the stream continues.
        try {
            fileEventMsg = converter.toNdrFileEvent(event);
        } catch (Exception e) {
            logger.error(KafkaErrorCodes.FAILED_TO_PUBLISH_MSG.getId(), e,
                    "Failed to publish message to topic {}", "file-event");
        }
        return fileEventMsg != null ? fileEventMsg.toByteArray() : null;
    }

    private int sendToNdr(byte[] msg, AtomicInteger eventsSentToNdr, RetryContext retryContext) {
        // These attributes are set on every attempt, on the context that the retry template also
        // hands to the recovery callback.
        retryContext.setAttribute("batch_size", 1);
        retryContext.setAttribute("sql_verb", "sent to NDR");
        retryContext.setAttribute("topic_name", "file-event");

        // A null message counts as handled: it returns 1 without sending, incrementing the counter
        // or triggering a retry.
        if (msg == null) {
            logger.debug("Provided msg is null, may be due to an EW event, hence not publishing to NDR");
            return 1;
        }
        int isSuccessfulEvent = 0;
        try {
            eventsProcessorProducerService.sendMessage(msg, "file-event");
            isSuccessfulEvent = 1;
            // The counter is incremented only after sendMessage returns without throwing.
            eventsSentToNdr.getAndIncrement();
            return isSuccessfulEvent;
        } catch (Exception e) {
            logger.error(KafkaErrorCodes.FAILED_TO_PUBLISH_MSG.getId(), e,
                    "Failed to publish message to topic {}", "file-event");
            // The exception is rethrown so the retry template can retry the send and finally call
            // EventProcessUtils.handleKafkaException.
            throw e;
        }
    }

    /**
     * Lets the flag be set directly, without property injection.
     */
    public void setNdrEnabled(String isNdrEnabled) {
        this.isNdrEnabled = isNdrEnabled;
    }
}
