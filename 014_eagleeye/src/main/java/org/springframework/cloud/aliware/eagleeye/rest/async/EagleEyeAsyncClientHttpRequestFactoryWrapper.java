/*
 * Request factory for both sync and async Spring HTTP clients that opens an EagleEye client RPC
 * span for each request. Each create call starts the span with the URI and method name and builds
 * the request through the matching delegate. It then copies the trace id, rpc id and user data
 * into headers, adds the local IP, and marks the client send. When no usable sync delegate is
 * given, a SimpleClientHttpRequestFactory backed by a context-propagating scheduler fills in, and
 * destroy() shuts that scheduler down.
 */
package org.springframework.cloud.aliware.eagleeye.rest.async;

import com.taobao.eagleeye.EagleEye;

import java.io.IOException;
import java.net.URI;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.cloud.aliware.eagleeye.net.NetUtil;
import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.AsyncClientHttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * EagleEye rpc链路数据：rpcId, traceId, userData 透传
 */
public class EagleEyeAsyncClientHttpRequestFactoryWrapper implements ClientHttpRequestFactory, AsyncClientHttpRequestFactory, DisposableBean {
    final AsyncClientHttpRequestFactory asyncDelegate;
    final ClientHttpRequestFactory syncDelegate;
    /**
     * Set only when this class builds a default factory; it stays null when the caller supplies
     * both delegates, and destroy() then does nothing.
     */
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /**
     * One SimpleClientHttpRequestFactory serves as both delegates, because it implements both
     * factory interfaces.
     */
    public EagleEyeAsyncClientHttpRequestFactoryWrapper() {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = defaultClientHttpRequestFactory();
        this.asyncDelegate = simpleClientHttpRequestFactory;
        this.syncDelegate = simpleClientHttpRequestFactory;
    }

    /**
     * An async delegate that can also create sync requests is reused for both; otherwise a default
     * factory with its own scheduler serves the sync side.
     */
    public EagleEyeAsyncClientHttpRequestFactoryWrapper(AsyncClientHttpRequestFactory asyncDelegate) {
        this.asyncDelegate = asyncDelegate;
        this.syncDelegate = asyncDelegate instanceof ClientHttpRequestFactory ? (ClientHttpRequestFactory) asyncDelegate : defaultClientHttpRequestFactory();
    }

    /**
     * No scheduler is created here, and destroy() leaves both supplied delegates untouched.
     */
    public EagleEyeAsyncClientHttpRequestFactoryWrapper(AsyncClientHttpRequestFactory asyncDelegate, ClientHttpRequestFactory syncDelegate) {
        this.asyncDelegate = asyncDelegate;
        this.syncDelegate = syncDelegate;
    }

    @Override
    public AsyncClientHttpRequest createAsyncRequest(URI uri, HttpMethod httpMethod) throws IOException {
        // The span is started before the request is built, so addRequestTags reads the ids after
        // startRpc has run.
        EagleEye.startRpc(uri.toString(), httpMethod.name());
        AsyncClientHttpRequest request = asyncDelegate.createAsyncRequest(uri, httpMethod);
        addRequestTags(request);
        // The send is marked when the request object is created, before the caller writes a body
        // or executes it.
        EagleEye.rpcClientSend();
        return request;
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
        EagleEye.startRpc(uri.toString(), httpMethod.name());
        ClientHttpRequest request = syncDelegate.createRequest(uri, httpMethod);
        addRequestTags(request);
        EagleEye.rpcClientSend();
        return request;
    }

    private SimpleClientHttpRequestFactory defaultClientHttpRequestFactory() {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        // The executor decides which threads run async requests; the wrapper passes the EagleEye
        // context into those threads.
        simpleClientHttpRequestFactory.setTaskExecutor(asyncListenableTaskExecutor());
        return simpleClientHttpRequestFactory;
    }

    /**
     * Each call builds and initializes a new scheduler, wrapped so tasks run with the submitter's
     * EagleEye context. A constructor calls it at most once; destroy() shuts that scheduler down.
     */
    private AsyncListenableTaskExecutor asyncListenableTaskExecutor() {
        threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.initialize();
        return new EagleEyeAsyncListenableTaskExecutor(threadPoolTaskScheduler);
    }

    @Override
    public void destroy() {
        if (threadPoolTaskScheduler != null) {
            threadPoolTaskScheduler.shutdown();
        }
    }

    /**
     * add appends to any existing values of the three EagleEye headers, while set replaces
     * X-Real-IP, so that header ends up with exactly one value.
     */
    private void addRequestTags(HttpRequest request) {
        request.getHeaders().add("EagleEye-TraceId", EagleEye.getTraceId());
        request.getHeaders().add("EagleEye-RpcId", EagleEye.getRpcId());
        request.getHeaders().add("EagleEye-UserData", EagleEye.getRpcContext().exportPrintableUserData());
        request.getHeaders().set("X-Real-IP", NetUtil.localIP()); //本地ip
    }

}
