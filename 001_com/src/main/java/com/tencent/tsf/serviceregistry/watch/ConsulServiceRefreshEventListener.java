/*
 * Collects beans that implement ConsulServiceChangeCallback and carry ConsulServiceChangeListener
 * or LocalServiceChangeListener, groups them by service name and global flag, and creates one
 * ConsulServiceListenerTask per group. When the application is ready the tasks are scheduled on a
 * static executor shared by all instances; they publish init and refresh events through
 * ConsulServiceRefreshPublisher, and the handlers here look the group up again and run each
 * callback on a separate pool. Delivery happens only while both ready and running are set; stop()
 * cancels the watches and destroy() shuts the callback pool. Beans must be post-processed before
 * the ready event, because tasks added later are never scheduled.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryCallbackProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoRegistration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.event.EventListener;
import org.springframework.tsf.core.util.NamedThreadFactory;
import org.springframework.util.StringUtils;

/**
 * Consul服务实例改变后触发事件的监听器.
 * <p>
 * 基于 consul 阻塞查询 (http 长轮询) 机制.
 */
public class ConsulServiceRefreshEventListener implements IConsulServiceRefreshEventListener, BeanPostProcessor, SmartLifecycle, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(ConsulServiceRefreshEventListener.class);

    /**
     * Set once by the first ApplicationReadyEvent and never cleared.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Set by start() and cleared by stop(); events arriving while it is false are dropped, not
     * queued, and the task has already moved its last list forward.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Key is getCallbackKey(serviceName, global); the lists are appended to only inside the
     * synchronized postProcessAfterInitialization.
     */
    private ConcurrentHashMap<String, List<ConsulServiceChangeCallback>> callbackMap = new ConcurrentHashMap<>();

    /**
     * Filled once in the ready handler and cancelled in stop().
     */
    private List<ScheduledFuture<?>> watchFutures = new ArrayList<>();

    // 监听任务, 在应用就绪后才开始调度.
    private Vector<ConsulServiceListenerTask> taskVector = new Vector<>();

    public static String THREAD_PREFIX = "crefresh";

    // consul client
    private ConsulRawClient tsfConsulClient;
    // consul 配置
    private ConsulDiscoveryCallbackProperties tsfDiscoveryProperties;

    // 执行回调的线程池.
    private ScheduledThreadPoolExecutor userPoolExecutor;

    private String localInstanceId;

    private String localAppName;

    /**
     * The callback pool's core size is callbackPoolSize; the local instance id and DNS-normalised
     * application name are computed once here for LocalServiceChangeListener beans.
     */
    public ConsulServiceRefreshEventListener(ConsulRawClient tsfConsulClient, ConsulDiscoveryCallbackProperties tsfDiscoveryProperties, ApplicationContext applicationContext) {
        this.tsfConsulClient = tsfConsulClient;
        this.tsfDiscoveryProperties = tsfDiscoveryProperties;
        log.info("callback pool size: {}", tsfDiscoveryProperties.getCallbackPoolSize());
        userPoolExecutor = new ScheduledThreadPoolExecutor(tsfDiscoveryProperties.getCallbackPoolSize(), new NamedThreadFactory("upool"));
        localInstanceId = ConsulAutoRegistration.getInstanceId(tsfDiscoveryProperties, applicationContext);
        localAppName = ConsulAutoRegistration.normalizeForDns(ConsulAutoRegistration.getAppName(tsfDiscoveryProperties, applicationContext.getEnvironment()));
    }

    @Override
    @EventListener
    public void handle(final ApplicationReadyEvent event) {
        log.debug("[ConsulServiceRefreshEventListener] handle ApplicationReadyEvent");

        // Only the first ready event schedules the tasks; a later one (e.g. from a child
        // context) would run each task a second time, alongside itself.
        if (!ready.compareAndSet(false, true)) {
            return;
        }
        // The shared executor gets one more core thread per task, since each task holds a thread
        // for up to 55 s. e.g. 1 initial + 3 tasks = 4 core threads. The counter is static, so
        // every listener's tasks add to it.
        int newCoreSize = getAtomicCoreSize().addAndGet(taskVector.size());
        // The executor already exists here, since getAtomicCoreSize() has initialised LazyHolder.
        ScheduledThreadPoolExecutor refreshExecutor = getRefreshExecutor();
        refreshExecutor.setCorePoolSize(newCoreSize);

        for (ConsulServiceListenerTask task : taskVector) {
            // Fixed delay of 1 ms: each run starts 1 ms after the previous one returns, so a
            // service is polled continuously with at most one request in flight; the first run
            // waits callbackInitialDelay milliseconds.
            watchFutures.add(refreshExecutor.scheduleWithFixedDelay(task, tsfDiscoveryProperties.getCallbackInitialDelay(), 1, TimeUnit.MILLISECONDS));
        }
    }


    @Override
    @EventListener
    public void handle(final ConsulServiceRefreshEvent event) {
        // Events for a key with no registered callbacks are ignored.
        if (event == null || StringUtils.isEmpty(event.getServiceName()) || !callbackMap.containsKey(getCallbackKey(event.getServiceName(), event.isGlobal()))) {
            log.debug("ConsulServiceRefreshEvent error :{}", event);
            return;
        }

        if (!ready.get() || !running.get()) {
            return;
        } else {
            log.debug("ConsulServiceRefreshEvent:{}", event);
            log.info("ConsulServiceRefreshEvent, service name:{}, global:{}, current size:{}, add size:{}, delete:{}"
                    , event.getServiceName()
                    , event.isGlobal()
                    , event.getCurrentServices().size()
                    , event.getAddServices().size()
                    , event.getDeleteServices().size());
        }
        List<ConsulServiceChangeCallback> callbacks = callbackMap.get(getCallbackKey(event.getServiceName(), event.isGlobal()));

        for (final ConsulServiceChangeCallback callback : callbacks) {
            // 使用异步执行，避免阻塞回调
            userPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each callback gets its own Gson copy through setCurrentServices before
                        // callback is called, while the three lists passed to callback are the
                        // event's own, shared by every callback of the key.
                        callback.setCurrentServices(GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(event.getCurrentServices()), new TypeToken<List<HealthService>>() {
                        }.getType()));
                        callback.callback(event.getCurrentServices(), event.getAddServices(), event.getDeleteServices());
                    } catch (Exception e) {
                        // A failing callback is logged and does not affect the others, which run
                        // as separate pool tasks.
                        log.error("exception in callback, event:{}, ", event, e);
                    }
                }
            });
        }
    }


    @Override
    @EventListener
    public void handle(final ConsulServiceInitEvent event) {
        if (event == null || StringUtils.isEmpty(event.getServiceName()) || !callbackMap.containsKey(getCallbackKey(event.getServiceName(), event.isGlobal()))) {
            log.debug("ConsulServiceRefreshEvent error :{}", event);
            return;
        }

        if (!ready.get() || !running.get()) {
            return;
        } else {
            log.debug("ConsulServiceInitEvent:{}", event);
            log.info("ConsulServiceInitEvent, service name:{}, global:{}, current size:{}"
                    , event.getServiceName()
                    , event.isGlobal()
                    , event.getCurrentServices().size());
        }
        List<ConsulServiceChangeCallback> callbacks = callbackMap.get(getCallbackKey(event.getServiceName(), event.isGlobal()));

        for (final ConsulServiceChangeCallback callback : callbacks) {
            // 使用异步执行，避免阻塞回调
            userPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unlike refresh, callback is not called, and every callback of the key
                        // receives the same list object.
                        callback.setCurrentServices(event.getCurrentServices());
                    } catch (Exception e) {
                        log.error("exception in setCurrentServices, event:{}, ", event, e);
                    }
                }
            });
        }
    }

    @Override
    public synchronized Object postProcessAfterInitialization(final Object bean, String beanName) {
        final Class<?> clz = bean.getClass();

        if (!ConsulServiceChangeCallback.class.isAssignableFrom(clz)) {
            return bean;
        }
        String serviceName = null;
        boolean global = false;
        // 需要排除的本机实例 id.
        String tempLocalInstanceId = null;
        // If both annotations are present, ConsulServiceChangeListener wins; a class with neither
        // yields no service name and is returned unregistered.
        if (clz.isAnnotationPresent(ConsulServiceChangeListener.class)) {
            ConsulServiceChangeListener consulServiceChangeListener = clz.getAnnotation(ConsulServiceChangeListener.class);
            serviceName = consulServiceChangeListener.serviceName();
            global = consulServiceChangeListener.global();
        } else if (clz.isAnnotationPresent(LocalServiceChangeListener.class)) {
            // The local application is always watched with global false; excludeLocalInstance
            // decides whether this task filters out the local instance.
            serviceName = localAppName;
            LocalServiceChangeListener localServiceChangeListener = clz.getAnnotation(LocalServiceChangeListener.class);
            if (localServiceChangeListener.excludeLocalInstance()) {
                tempLocalInstanceId = localInstanceId;
            }
        }
        if (StringUtils.isEmpty(serviceName)) {
            return bean;
        }
        // 同一服务只创建一个监听任务, 后续回调追加到已有列表.
        String callbackKey = getCallbackKey(serviceName, global);
        // A later bean for an existing key only joins the callback list, so the task's
        // local-instance filter is the one chosen by the first bean of that key.
        if (callbackMap.containsKey(callbackKey)) {
            List<ConsulServiceChangeCallback> callbacks = callbackMap.get(callbackKey);
            callbacks.add((ConsulServiceChangeCallback) bean);
            return bean;
        }

        List<ConsulServiceChangeCallback> callbacks = new ArrayList<>();
        callbacks.add((ConsulServiceChangeCallback) bean);
        callbackMap.put(callbackKey, callbacks);
        taskVector.add(new ConsulServiceListenerTask(serviceName, global, tempLocalInstanceId, tsfConsulClient, tsfDiscoveryProperties));
        return bean;
    }

    private static String getCallbackKey(String serviceName, boolean global) {
        // e.g. ("orders", true) gives "orders##true".
        return serviceName + "##" + global;
    }

    /**
     * The holder class is initialised on the first call to getRefreshExecutor or
     * getAtomicCoreSize, which creates the executor with one core thread and registers a JVM
     * shutdown hook for it.
     */
    private static class LazyHolder {

        private static Thread _shutdownThread;
        static ScheduledThreadPoolExecutor _serverListRefreshExecutor = null;

        /**
         * Shared by every listener instance; each ready handler adds its task count to it.
         */
        static AtomicInteger coreSize = new AtomicInteger(1);

        static {
            _serverListRefreshExecutor = new ScheduledThreadPoolExecutor(coreSize.get(),
                    new NamedThreadFactory(THREAD_PREFIX, true));

            _shutdownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.info("Shutting down the Executor Pool for ConsulServiceRefreshEventListener");
                    shutdownExecutorPool();
                }
            });
            Runtime.getRuntime().addShutdownHook(_shutdownThread);
        }

        private static void shutdownExecutorPool() {
            if (_serverListRefreshExecutor != null) {
                // After shutdown() no new runs are accepted, and periodic tasks already scheduled
                // are not rerun by default.
                _serverListRefreshExecutor.shutdown();

                if (_shutdownThread != null) {
                    try {
                        Runtime.getRuntime().removeShutdownHook(_shutdownThread);
                    } catch (IllegalStateException ise) { // NOPMD
                        // this can happen if we're in the middle of a real
                        // shutdown,
                        // and that's 'ok'
                    }
                }

            }
        }
    }

    private static ScheduledThreadPoolExecutor getRefreshExecutor() {
        return LazyHolder._serverListRefreshExecutor;
    }

    private static AtomicInteger getAtomicCoreSize() {
        return LazyHolder.coreSize;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(final Runnable runnable) {
        // The callback is run after the watches are cancelled, telling the container the stop is
        // complete.
        stop();
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void start() {
        log.debug("[ConsulServiceRefreshEventListener] handle start");
        running.compareAndSet(false, true);
    }

    @Override
    public void stop() {

        log.debug("[ConsulServiceRefreshEventListener] handle stop");
        // Only the first stop after a start cancels; cancel(true) also interrupts a run in
        // progress.
        if (running.compareAndSet(true, false)) {
            for (ScheduledFuture<?> watchFuture : watchFutures) {
                watchFuture.cancel(true);
            }
        }
    }

    /**
     * The callback pool is released with the bean, not in stop(), so that start() can deliver again.
     */
    @Override
    public void destroy() {
        userPoolExecutor.shutdown();
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public int getPhase() {
        // Phase 0 places this bean among other SmartLifecycle beans: started after lower phases,
        // stopped before them.
        return 0;
    }

}
