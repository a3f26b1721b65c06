/*
 * Starts a Spring Boot app on a random port whose /echo reply holds the current EagleEye trace id
 * and rpc id. The tests check tracing against the span lines captured from standard output. The
 * server test sends trace headers from an untraced client and expects the server to continue them,
 * or to start a new trace when they are missing. The client test opens a context and expects each
 * call from RestTemplate, AsyncRestTemplate, Hystrix and a failing request to take the next child
 * rpc id, 0.1 through 0.4. A third test checks that creating the Hystrix concurrency strategy
 * keeps the plugins registered before it.
 */
package org.springframework.cloud.aliware.eagleeye;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;
import com.taobao.eagleeye.EagleEye;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.aliware.eagleeye.hystrix.EagleEyeHystrixConcurrencyStrategy;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The extension gives each test method a CapturedOutput parameter holding what was printed.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EagleEyeTracingTest {

    @LocalServerPort
    int port;
    @Autowired
    RestTemplate restTemplate;
    @Autowired
    AsyncRestTemplate asyncRestTemplate;

    @Test
    void serverContinuesTheCallersTraceOrStartsOneAndClosesWithTheStatus(CapturedOutput output) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add("EagleEye-TraceId", "trace1");
        headers.add("EagleEye-RpcId", "0.4");
        // Created with new rather than taken from the context, so the post-processor adds no
        // interceptor and the headers reach the server as set.
        RestTemplate untraced = new RestTemplate();
        // The server continues the caller's trace with rpc id 0.4 unchanged.
        assertEquals("trace1 0.4", untraced.exchange(url(), HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        String started = untraced.getForObject(url(), String.class);
        // With no headers the server starts its own trace: a new trace id and rpc id 9.
        assertTrue(started.endsWith(" 9") && !started.startsWith("trace1"), started);
        // The server span is logged with type 92 and the HTTP status as result.
        await(output, "traceId=trace1 rpcId=0.4 kind=server type=92 service=" + url() + " method=GET result=200");
        // The new trace id is the first word of the reply.
        await(output, "traceId=" + started.split(" ")[0] + " rpcId=9 kind=server");
    }

    @Test
    void clientCallsOpenChildSpansAndPassTheTraceOn(CapturedOutput output) throws Exception {
        // Sets trace2 with rpc id 0 on this thread, so the bean templates open child spans under
        // it.
        Map<String, String> context = new HashMap<>();
        context.put("traceId", "trace2");
        context.put("rpcId", "0");
        EagleEye.setRpcContext(context);

        // The injected RestTemplate has the interceptor, so the server sees the first child id,
        // 0.1.
        assertEquals("trace2 0.1", restTemplate.getForObject(url(), String.class));
        // The async call takes the next child id, 0.2.
        assertEquals("trace2 0.2", asyncRestTemplate.getForEntity(url(), String.class).get().getBody());
        // run() executes on a Hystrix thread; the expected 0.3 shows that the trace context is
        // carried there.
        assertEquals("trace2 0.3", new HystrixCommand<String>(HystrixCommand.Setter
                .withGroupKey(HystrixCommandGroupKey.Factory.asKey("echo"))
                .andCommandPropertiesDefaults(HystrixCommandProperties.Setter().withExecutionTimeoutInMilliseconds(10000))) {
            @Override
            protected String run() {
                return restTemplate.getForObject(url(), String.class);
            }
        }.execute());
        // Nothing listens on port 1, so the connection fails, yet the call still uses child id
        // 0.4.
        assertThrows(ResourceAccessException.class, () -> restTemplate.getForObject("http://127.0.0.1:1/echo", String.class));
        // After all four calls the caller's own rpc id is 0 again.
        assertEquals("0", EagleEye.getRpcId());
        await(output, "traceId=trace2 rpcId=0.1 kind=client type=91 service=" + url() + " method=GET result=200");
        await(output, "traceId=trace2 rpcId=0.2 kind=client type=91 service=" + url() + " method=GET result=200");
        // Only the prefixes are matched for the Hystrix call; both its client span and the server
        // span use 0.3.
        await(output, "traceId=trace2 rpcId=0.3 kind=client");
        await(output, "traceId=trace2 rpcId=0.3 kind=server");
        // The failed call is logged with result=01 instead of an HTTP status.
        await(output, "traceId=trace2 rpcId=0.4 kind=client type=91 service=http://127.0.0.1:1/echo method=GET result=01");
        // Clears the context so later work on this thread does not inherit trace2.
        EagleEye.clearRpcContext();
    }

    @Test
    void strategyKeepsTheHystrixPluginsRegisteredBeforeIt() {
        // Resets the global plugin registry so only the four plugins below are registered before
        // the strategy.
        HystrixPlugins.reset();
        HystrixEventNotifier notifier = new HystrixEventNotifier() { };
        HystrixMetricsPublisher publisher = new HystrixMetricsPublisher() { };
        HystrixPropertiesStrategy properties = new HystrixPropertiesStrategy() { };
        HystrixCommandExecutionHook hook = new HystrixCommandExecutionHook() { };
        HystrixPlugins.getInstance().registerEventNotifier(notifier);
        HystrixPlugins.getInstance().registerMetricsPublisher(publisher);
        HystrixPlugins.getInstance().registerPropertiesStrategy(properties);
        HystrixPlugins.getInstance().registerCommandExecutionHook(hook);
        // Constructing the strategy makes it the current concurrency strategy, and the asserts
        // expect the other four plugins to stay the same instances.
        EagleEyeHystrixConcurrencyStrategy strategy = new EagleEyeHystrixConcurrencyStrategy();
        assertSame(strategy, HystrixPlugins.getInstance().getConcurrencyStrategy());
        assertSame(notifier, HystrixPlugins.getInstance().getEventNotifier());
        assertSame(publisher, HystrixPlugins.getInstance().getMetricsPublisher());
        assertSame(properties, HystrixPlugins.getInstance().getPropertiesStrategy());
        assertSame(hook, HystrixPlugins.getInstance().getCommandExecutionHook());
    }

    private String url() {
        return "http://127.0.0.1:" + port + "/echo";
    }

    /** Spans are printed when they end, which on the server may be just after the reply is sent. */
    private static void await(CapturedOutput output, String span) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, so a span has about five seconds to appear.
        for (int i = 0; i < 50 && !output.getOut().contains(span); i++) {
            Thread.sleep(100);
        }
        // The span text is the failure message when it never shows up.
        assertTrue(output.getOut().contains(span), span);
    }

    @SpringBootApplication
    @RestController
    static class App {
        /**
         * A bean, so the post-processor adds the tracing interceptor that the client test relies
         * on.
         */
        @Bean
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @GetMapping("/echo")
        String echo() throws InterruptedException {
            // EagleEyeAsyncRestTemplate adds its callback after the request is sent; a reply that
            // came first would run it on the caller's thread, which holds no client span.
            Thread.sleep(50);
            // Replies as "traceId rpcId", which is the format the asserts compare against.
            return EagleEye.getTraceId() + " " + EagleEye.getRpcId();
        }
    }
}
