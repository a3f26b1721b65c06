/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.core.SaRetryTemplateFactory (not served by
 * any registry): database calls are retried only on transient errors (a failed statement aborts a
 * PostgreSQL transaction, so others fail at once); Kafka sends on any error.
 */
package com.vmware.nsx.sa.common.core;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.RecoverableDataAccessException;
import org.springframework.dao.TransientDataAccessException;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

@Component
public class SaRetryTemplateFactory {

    private final SaRetryTemplate databaseRetryTemplate;
    private final SaRetryTemplate kafkaRetryTemplate;

    public SaRetryTemplateFactory(@Value("${sa.retry.max-attempts:3}") int maxAttempts,
                                  @Value("${sa.retry.backoff-ms:500}") long backOffMs) {
        Map<Class<? extends Throwable>, Boolean> transientErrors = new HashMap<>();
        transientErrors.put(TransientDataAccessException.class, true);
        transientErrors.put(RecoverableDataAccessException.class, true);
        this.databaseRetryTemplate = new SaRetryTemplate(
                build(new SimpleRetryPolicy(maxAttempts, transientErrors, true), backOffMs));
        this.kafkaRetryTemplate = new SaRetryTemplate(build(new SimpleRetryPolicy(maxAttempts), backOffMs));
    }

    private static RetryTemplate build(SimpleRetryPolicy policy, long backOffMs) {
        FixedBackOffPolicy backOff = new FixedBackOffPolicy();
        backOff.setBackOffPeriod(backOffMs);
        RetryTemplate template = new RetryTemplate();
        template.setRetryPolicy(policy);
        template.setBackOffPolicy(backOff);
        return template;
    }

    public SaRetryTemplate getDatabaseRetryTemplate() {
        return databaseRetryTemplate;
    }

    public SaRetryTemplate getKafkaRetryTempale() {
        return kafkaRetryTemplate;
    }
}
