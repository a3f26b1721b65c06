package com.vmware.nsx.sa.eventsprocessor.utils;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.common.kafka.exceptions.KafkaErrorCodes;
import com.vmware.nsx.sa.eventsprocessor.exceptions.EventsProcessorErrorCode;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.retry.RetryContext;
import org.springframework.retry.support.RetrySynchronizationManager;

public class EventProcessUtils {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    /**
     * A value no longer than the given length; a missing value is allowed.
     */
    public static final BiPredicate<String, Integer> isValidColumn =
            (value, length) -> value == null || value.length() <= length;

    /**
     * A non-empty value of exactly the given length.
     */
    public static final BiPredicate<String, Integer> isValidColumnWithFixedLength =
            (value, length) -> StringUtils.isNotEmpty(value) && value.length() == length;

    /**
     * Recovery of the database retry templates: once retries give up, the last error is thrown
     * again so the surrounding transaction rolls back.
     */
    public static <T> T handleException() {
        RetryContext context = RetrySynchronizationManager.getContext();
        Throwable cause = context == null ? null : context.getLastThrowable();
        logger.error(EventsProcessorErrorCode.DAO_SERVICE_EXCEPTION.getId(), "Database operation {} on {} failed: {}",
                context == null ? null : context.getAttribute("sql_verb"),
                context == null ? null : context.getAttribute("table_name"),
                cause == null ? null : cause.getMessage());
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        throw new IllegalStateException("Database operation failed", cause);
    }

    /**
     * Recovery of the Kafka retry template: the message is given up and logged.
     */
    public static <T> T handleKafkaException(RetryContext retryContext) {
        Throwable cause = retryContext.getLastThrowable();
        logger.error(KafkaErrorCodes.FAILED_TO_PUBLISH_MSG.getId(), "Giving up sending {} message(s) to {}: {}",
                retryContext.getAttribute("batch_size"), retryContext.getAttribute("topic_name"),
                cause == null ? null : cause.getMessage());
        return null;
    }

    /**
     * Collapses events of one SHA256 into the one whose verdict the intercepted_entities upsert
     * would keep last: a cloud verdict (with analyst UUID) over a static one, else the later ttl.
     */
    public static Collector<FileInspectionEvent, ?, FileInspectionEvent> eventCollector() {
        return Collectors.collectingAndThen(Collectors.reducing(EventProcessUtils::latestVerdict), Optional::get);
    }

    private static FileInspectionEvent latestVerdict(FileInspectionEvent first, FileInspectionEvent second) {
        boolean firstCloud = StringUtils.isNotEmpty(first.getAnalystUuid());
        boolean secondCloud = StringUtils.isNotEmpty(second.getAnalystUuid());
        if (firstCloud != secondCloud) {
            return firstCloud ? first : second;
        }
        return second.getTtl() >= first.getTtl() ? second : first;
    }
}
