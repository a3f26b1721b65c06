/*
 * Traces each outgoing RestTemplate call as a client RPC in EagleEye. The request is wrapped, the
 * RPC is started, and the current trace id, rpc id and user data are copied into headers. The call
 * is then executed, and the RPC is closed with the response status. The header names match the
 * ones EagleEyeHandlerInterceptor reads, so a receiving server joins the same trace.
 */
package org.springframework.cloud.aliware.eagleeye.rest.sync;

import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import org.springframework.cloud.aliware.eagleeye.net.NetUtil;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;

public class EagleEyeRestTemplateInterceptor implements ClientHttpRequestInterceptor{

    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        HttpRequestWrapper requestWrapper = new HttpRequestWrapper(httpRequest);
        EagleEye.startRpc(requestWrapper.getURI().toString(), requestWrapper.getMethod().name());
        ClientHttpResponse response = null;
        String resultCode = "01";
        try {
            requestWrapper.getHeaders().add("EagleEye-TraceId", EagleEye.getTraceId());
            requestWrapper.getHeaders().add("EagleEye-RpcId", EagleEye.getRpcId());
            requestWrapper.getHeaders().add("EagleEye-UserData", EagleEye.getRpcContext().exportPrintableUserData());
            // set replaces any X-Real-IP value already on the request, whereas the trace headers
            // above are added.
            requestWrapper.getHeaders().set("X-Real-IP", NetUtil.localIP());
            EagleEye.rpcClientSend();
            // The wrapper, not the original request, is executed, so the headers added above are
            // the ones sent.
            response = clientHttpRequestExecution.execute(requestWrapper, bytes);
            // The default code is replaced only once a response has actually arrived.
            resultCode = String.valueOf(response.getStatusCode());
        } catch (Exception e) {
            // a failed call is recorded with the default result code
            throw e;
        }finally{
            // Running in finally pairs every startRpc with rpcClientRecv, even when execute
            // throws.
            EagleEye.attribute("rpcName", "HTTP");
            EagleEye.rpcClientRecv(resultCode, 91);
        }
        return response;
    }


}
