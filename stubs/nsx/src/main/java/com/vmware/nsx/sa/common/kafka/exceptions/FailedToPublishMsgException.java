/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.kafka.exceptions.FailedToPublishMsgException
 * (not served by any registry): a message could not be written to its Kafka topic.
 */
package com.vmware.nsx.sa.common.kafka.exceptions;

public class FailedToPublishMsgException extends RuntimeException {

    public FailedToPublishMsgException(String message, Throwable cause) {
        super(message, cause);
    }
}
