/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.kafka.exceptions.KafkaErrorCodes (not served
 * by any registry).
 */
package com.vmware.nsx.sa.common.kafka.exceptions;

public enum KafkaErrorCodes {
    FAILED_TO_PUBLISH_MSG(100501);

    private final int id;

    KafkaErrorCodes(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
