/*
 * Accumulates everything one batch will write to the database: event lists per target table, and
 * the Kafka offsets to save alongside them. Processors append into the lists through consumeBatch
 * and consumeOffsetBatch. fillMissingFields completes followup events in place from their stored
 * counterparts, using the converter's property-by-property fill.
 */
package com.vmware.nsx.sa.eventsprocessor.model;

import com.vmware.nsx.sa.eventsprocessor.converters.FileInspectionEventConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;

/**
 * The database work of one batch, collected by the processors: the events to write to each table
 * and the Kafka offsets to save with them.
 */
@Getter
public class EventBatchDo {

    /**
     * These are all mutable lists created empty; the final modifier fixes the references, not the
     * contents. Callers add to them through the getters.
     */
    private final List<FileInspectionEvent> insertInspectionEvents = new ArrayList<>();
    private final List<FileInspectionEvent> updateInspectionEvents = new ArrayList<>();
    private final List<FileInspectionEvent> upsertInterceptedEntity = new ArrayList<>();
    private final List<FileInspectionEvent> insertNonBenignEvents = new ArrayList<>();
    private final List<FileInspectionEvent> upsertSummaryEvents = new ArrayList<>();
    private final List<KafkaOffset> kafkaOffsets = new ArrayList<>();
    /**
     * Only fillMissingFields uses the converter, to copy the properties an event lacks.
     */
    private final FileInspectionEventConverter converter;

    public EventBatchDo(FileInspectionEventConverter converter) {
        this.converter = converter;
    }

    /**
     * Appends to whichever list is passed in, normally one of this object's getters. Duplicates
     * are kept and nothing is sorted.
     */
    public void consumeBatch(List<FileInspectionEvent> target, List<FileInspectionEvent> events) {
        target.addAll(events);
    }

    public void consumeOffsetBatch(List<KafkaOffset> target, List<KafkaOffset> offsets) {
        target.addAll(offsets);
    }

    /**
     * Fills the empty fields of each followup event from the stored event of its submission.
     */
    public void fillMissingFields(List<FileInspectionEvent> events, List<FileInspectionEvent> storedEvents) {
        Map<String, FileInspectionEvent> bySubmission = storedEvents.stream()
                .collect(Collectors.toMap(FileInspectionEvent::getSubmissionUuid, Function.identity(), (a, b) -> a));
        // Only followup events with a non-empty submission uuid are completed. Any event with no
        // stored match is left as it is, and changed events are modified in place.
        events.stream().filter(FileInspectionEvent::isFollowupEvent)
                .filter(e -> StringUtils.isNotEmpty(e.getSubmissionUuid()))
                .forEach(e -> {
                    FileInspectionEvent stored = bySubmission.get(e.getSubmissionUuid());
                    if (Objects.nonNull(stored)) {
                        converter.fillMissingFields(e, stored);
                    }
                });
    }
}
