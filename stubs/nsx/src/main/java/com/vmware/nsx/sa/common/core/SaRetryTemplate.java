/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.core.SaRetryTemplate (not served by any
 * registry): holds a Spring RetryTemplate.
 */
package com.vmware.nsx.sa.common.core;

import org.springframework.retry.support.RetryTemplate;

public class SaRetryTemplate {

    private final RetryTemplate template;

    public SaRetryTemplate(RetryTemplate template) {
        this.template = template;
    }

    public RetryTemplate getTemplate() {
        return template;
    }
}
