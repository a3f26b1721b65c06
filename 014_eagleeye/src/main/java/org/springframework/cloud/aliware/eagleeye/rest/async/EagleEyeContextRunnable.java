/*
 * Runnable that moves an EagleEye context from the submitting thread to the thread that runs the
 * task.
 */
package org.springframework.cloud.aliware.eagleeye.rest.async;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;

/**
 * 提交时保存当前EagleEye上下文并切回父上下文，执行时在工作线程中恢复
 */
public class EagleEyeContextRunnable implements Runnable {

    private final Runnable runnable;

    /**
     * ThreadLocal变量支持，EagleEye使用
     */
    private final RpcContext_inner rpcContext;

    public EagleEyeContextRunnable(Runnable runnable) {
        this.runnable = runnable;
        this.rpcContext = EagleEye.getRpcContext();
        // The caller continues in the parent context, so the span just started for the request
        // belongs only to the task.
        EagleEye.setRpcContext(rpcContext.getParentRpcContext());
    }

    @Override
    public void run() {
        // The context is set but never cleared after run, so it stays on the worker thread
        // afterwards.
        EagleEye.setRpcContext(rpcContext);
        runnable.run();
    }
}
