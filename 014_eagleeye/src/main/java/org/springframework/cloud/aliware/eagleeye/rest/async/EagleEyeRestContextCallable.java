/*
 * Callable counterpart of EagleEyeContextRunnable: it captures the context at construction, moves
 * the submitting thread to the parent context, and installs the captured context on the worker
 * before calling the task.
 */
package org.springframework.cloud.aliware.eagleeye.rest.async;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;

import java.util.concurrent.Callable;

public class EagleEyeRestContextCallable<K> implements Callable<K> {

    private final Callable<K> actual;

    /**
     * ThreadLocal变量支持，EagleEye使用
     */
    private final RpcContext_inner ctx;

    public EagleEyeRestContextCallable(Callable<K> actual) {
        this.actual = actual;
        this.ctx = EagleEye.getRpcContext();
        EagleEye.setRpcContext(ctx.getParentRpcContext());
    }

    @Override
    public K call() throws Exception {
        EagleEye.setRpcContext(ctx);
        // Nothing is cleared after the call, so the worker keeps this context until something
        // replaces it.
        return actual.call();
    }
}
