/*
 * Decorates an AsyncListenableTaskExecutor so that a task passed to any of its six submit or
 * execute methods is wrapped with the submitter's EagleEye context before the delegate sees it.
 * Runnables go through EagleEyeContextRunnable and callables through EagleEyeRestContextCallable,
 * so the capture happens on the submitting thread.
 */
package org.springframework.cloud.aliware.eagleeye.rest.async;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.util.concurrent.ListenableFuture;

public class EagleEyeAsyncListenableTaskExecutor implements AsyncListenableTaskExecutor {
    private final AsyncListenableTaskExecutor delegate;

    /**
     * Package-private; built by the request factory wrapper and the async auto-configuration in
     * this package.
     */
    EagleEyeAsyncListenableTaskExecutor(AsyncListenableTaskExecutor delegate) {
        this.delegate = delegate;
    }

    @Override
    public ListenableFuture<?> submitListenable(Runnable task) {
        return this.delegate.submitListenable(new EagleEyeContextRunnable(task));
    }

    @Override
    public <T> ListenableFuture<T> submitListenable(Callable<T> task) {
        return this.delegate.submitListenable(new EagleEyeRestContextCallable(task));
    }

    @Override
    public void execute(Runnable task, long startTimeout) {
        // The start-timeout hint is passed to the delegate unchanged.
        delegate.execute(new EagleEyeContextRunnable(task), startTimeout);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return delegate.submit(new EagleEyeContextRunnable(task));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(new EagleEyeRestContextCallable(task));
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(new EagleEyeContextRunnable(task));
    }
}
