/*
 * Carries the caller's EagleEye RPC context into the threads Hystrix runs commands on.
 * Construction swaps this strategy into HystrixPlugins and keeps the previous strategy as a
 * delegate. wrapCallable lets the delegate wrap each task first, then wraps that result once more.
 * The worker thread therefore sets the captured context before the task runs and clears it
 * afterwards.
 */
package org.springframework.cloud.aliware.eagleeye.hystrix;

import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;
import com.taobao.eagleeye.EagleEye;

import java.util.concurrent.Callable;

public class EagleEyeHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy{

    /**
     * Strategy registered before this one; when null, wrapCallable skips it and wraps the raw task
     * directly.
     */
    private HystrixConcurrencyStrategy delegate;

    /**
     * Keeps the strategy Hystrix currently holds as the delegate, then resets the plugins so this
     * instance can be registered; Hystrix refuses a second registration once a strategy is set.
     * The other plugins are read before the reset and registered again after it.
     */
    public EagleEyeHystrixConcurrencyStrategy() {
        this.delegate = HystrixPlugins.getInstance().getConcurrencyStrategy();
        HystrixEventNotifier eventNotifier = HystrixPlugins.getInstance().getEventNotifier();
        HystrixMetricsPublisher metricsPublisher = HystrixPlugins.getInstance().getMetricsPublisher();
        HystrixPropertiesStrategy propertiesStrategy = HystrixPlugins.getInstance().getPropertiesStrategy();
        HystrixCommandExecutionHook commandExecutionHook = HystrixPlugins.getInstance().getCommandExecutionHook();
        HystrixPlugins.reset();
        HystrixPlugins.getInstance().registerConcurrencyStrategy(this);
        HystrixPlugins.getInstance().registerEventNotifier(eventNotifier);
        HystrixPlugins.getInstance().registerMetricsPublisher(metricsPublisher);
        HystrixPlugins.getInstance().registerPropertiesStrategy(propertiesStrategy);
        HystrixPlugins.getInstance().registerCommandExecutionHook(commandExecutionHook);
    }

    @Override
    public <K> Callable<K> wrapCallable(Callable<K> c) {
        // A task that is already wrapped comes back unchanged, so the context is captured once and
        // wrappers don't nest.
        if (c instanceof EagleEyeContextCallable) {
            return c;
        }
        Callable<K> wrappedCallable;
        // The earlier strategy wraps first and its result becomes the inner callable, so any setup
        // it adds runs inside the EagleEye context set here.
        if (delegate != null) {
            wrappedCallable = delegate.wrapCallable(c);
        } else {
            wrappedCallable = c;
        }
        // The delegate may itself hand back an EagleEye wrapper; another layer would only repeat
        // the same capture.
        if (wrappedCallable instanceof EagleEyeContextCallable) {
            return wrappedCallable;
        }
        return new EagleEyeContextCallable<K>(wrappedCallable);
    }

    private static class EagleEyeContextCallable<K> implements Callable<K> {
        private final Callable<K> actual;
        private final Object ctx;

        /**
         * 对于Callable类型被调方法提交给Hystrix serviceThreadPool后新建线程调用前操作
         */
        EagleEyeContextCallable(Callable<K> actual) {
            this.actual = actual;
            // The context is read when the wrapper is built, so it must be built on the submitting
            // thread, not on the worker.
            this.ctx = EagleEye.getRpcContext();
        }

        @Override
        public K call() throws Exception {
            try {
                EagleEye.setRpcContext(ctx);
                return actual.call();
            } finally {
                // Clearing in finally means the pooled worker doesn't keep the caller's context,
                // even when the task throws.
                EagleEye.clearRpcContext();
            }
        }
    }

}
