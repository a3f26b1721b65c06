/*
 * AsyncRestTemplate that closes the EagleEye client span, opened by the request factory, when the
 * response future completes. Each doExecute attaches a callback to the parent's future and returns
 * that same future. On success the callback records the HTTP status, or "00" when the result isn't
 * a ResponseEntity. On failure it records "01". Both paths then clear the RPC context on whichever
 * thread runs the callback.
 */
package org.springframework.cloud.aliware.eagleeye.rest.async;

import com.taobao.eagleeye.EagleEye;

import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.client.AsyncRequestCallback;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;

/**
 * 仅用于支持EagleEye end操作
 */
public class EagleEyeAsyncRestTemplate extends AsyncRestTemplate {

    public EagleEyeAsyncRestTemplate(AsyncClientHttpRequestFactory asyncRequestFactory) {
        super(asyncRequestFactory);
    }

    @Override
    protected <T> ListenableFuture<T> doExecute(URI url, HttpMethod method, AsyncRequestCallback requestCallback, ResponseExtractor<T> responseExtractor) throws RestClientException {
        ListenableFuture<T> future = super.doExecute(url, method, requestCallback, responseExtractor);
        // Callers get the parent's future unchanged; the callback only adds tracing and does not
        // alter the result.
        future.addCallback(new EagleEyeListenableFutureCallback<>());
        return future;
    }

    private static class EagleEyeListenableFutureCallback<T> implements ListenableFutureCallback<T> {

        public void onFailure(Throwable ex) {
            EagleEye.attribute("rpcName", "HTTP");
            EagleEye.rpcClientRecv("01",91);
            finish();
        }

        public void onSuccess(T result) {
            if (result instanceof ResponseEntity) {
                ResponseEntity entity = (ResponseEntity) result;
                EagleEye.attribute("rpcName", "HTTP");
                // The status code's string form is recorded as the result code.
                EagleEye.rpcClientRecv(entity.getStatusCode().toString(),91);
            } else {
                EagleEye.attribute("rpcName", "HTTP");
                EagleEye.rpcClientRecv("00",91);
            }
            finish();
        }

        private void finish() {
            // The context is cleared rather than restored to a parent, so the callback thread is
            // left with no EagleEye context.
            EagleEye.clearRpcContext();
        }

    }

}
