/*
 * Stand-in for the vendor's com.vmware.nsx.sa.common.core.SaCommonCoreUtils (not served by any
 * registry): on JVM shutdown wakes the consumer up and waits for its thread to close it; bringing
 * the app down closes that consumer (on its own thread), the Spring context and the JVM.
 */
package com.vmware.nsx.sa.common.core;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SaCommonCoreUtils {

    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private final ApplicationContext applicationContext;
    private final CountDownLatch consumerClosed = new CountDownLatch(1);
    private volatile Consumer<?, ?> consumer;

    public SaCommonCoreUtils(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void addShutdownHook(Consumer<?, ?> consumer) {
        this.consumer = consumer;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            consumer.wakeup();
            try {
                consumerClosed.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "consumer-shutdown"));
    }

    public void bringDownApp() {
        logger.info("Bringing down the application");
        try {
            if (consumer != null) {
                consumer.close();
            }
        } finally {
            consumerClosed.countDown();
        }
        System.exit(SpringApplication.exit(applicationContext, () -> 1));
    }
}
