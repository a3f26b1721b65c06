/*
 * Runs a Ribbon update action on one private scheduled thread from start until stop, and records
 * when a run last succeeded.
 */
package org.springframework.cloud.consul.discovery;

import com.netflix.loadbalancer.ServerListUpdater;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.NamedThreadFactory;

/**
 * Server list updater for {@link ConsulServerList}: each Ribbon client gets its own updater
 * thread, named with SECOND_PREFIX, which keeps the last Consul index and so runs blocking
 * queries. The blocking query paces the loop; a short delay separates the runs.
 */
public class ConsulPollingServerListUpdater implements ServerListUpdater {

    private static final Logger log = LoggerFactory.getLogger(ConsulPollingServerListUpdater.class);

    public static final String SECOND_PREFIX = "consul-serverlist";

    /**
     * The first run comes one second after start. With fixed-delay scheduling, each later run
     * starts one second after the previous one ends, however long a blocking query kept it.
     */
    private static final long INITIAL_DELAY_MS = 1000;

    private static final long DELAY_MS = 1000;

    /**
     * Makes start and stop act once: a second start creates no second executor, and stop before
     * start does nothing.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);

    /**
     * Volatile because the updater thread writes it and other threads read it. It is set at
     * construction, so the age counts from creation until the first run succeeds.
     */
    private volatile long lastUpdated = System.currentTimeMillis();

    private ScheduledExecutorService executor;

    private ScheduledFuture<?> scheduledFuture;

    @Override
    public synchronized void start(final UpdateAction updateAction) {
        if (isActive.compareAndSet(false, true)) {
            executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("tsf-" + SECOND_PREFIX, true));
            scheduledFuture = executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // Catching here keeps the schedule alive, since a scheduled task that throws
                    // is never run again; a failed run leaves lastUpdated unchanged.
                    try {
                        updateAction.doUpdate();
                        lastUpdated = System.currentTimeMillis();
                    } catch (Exception e) {
                        log.warn("Failed one update cycle", e);
                    }
                }
            }, INITIAL_DELAY_MS, DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void stop() {
        if (isActive.compareAndSet(true, false)) {
            // Cancelling with interrupt stops a run still inside doUpdate, such as one waiting on
            // a blocking query.
            scheduledFuture.cancel(true);
            executor.shutdownNow();
        }
    }

    @Override
    public String getLastUpdate() {
        return new Date(lastUpdated).toString();
    }

    @Override
    public long getDurationSinceLastUpdateMs() {
        return System.currentTimeMillis() - lastUpdated;
    }

    @Override
    public int getNumberMissedCycles() {
        return 0;
    }

    @Override
    public int getCoreThreads() {
        return 1;
    }
}
