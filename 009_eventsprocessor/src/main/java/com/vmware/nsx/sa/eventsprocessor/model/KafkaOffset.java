package com.vmware.nsx.sa.eventsprocessor.model;

import lombok.Data;

/**
 * Offset of the last record handled on a topic partition.
 */
@Data
public class KafkaOffset {
    private String topic;
    private int partition;
    private long committedOffset;
}
