/*
 * main sets the signing identity as system properties only where they are absent, then starts the
 * app with low-precedence defaults. It calls its own /call with a plain RestTemplate and prints
 * the registry before and after closing. /call copies the signed headers into a second set with a
 * broken signature. It sends the good set through the load-balanced RestTemplate and the
 * AsyncRestTemplate, and the broken set from inside a Hystrix command. /hello reports its port,
 * trace context and the outcome of the signature check.
 */
package org.springframework.cloud.aliware.vipclient.example;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.taobao.eagleeye.EagleEye;
import com.taobao.vipserver.client.core.VIPClient;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.aliware.dauth.util.Constants;
import org.springframework.cloud.aliware.dauth.util.DAuthUtils;
import org.springframework.cloud.aliware.dauth.util.SpasUtils;
import org.springframework.cloud.aliware.vipclient.EnableVipserverClient;
import org.springframework.cloud.aliware.vipclient.ribbon.VipserverRibbonClient;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * An application with the three parts: it registers as dom "demo" in the registry, /call calls
 * http://demo/hello through Ribbon with the RestTemplate, the async template and a Hystrix command
 * (the last one with a tampered signature), and /hello verifies the signed headers. The tracer
 * prints each finished span as an "[EagleEye]" line.
 */
@SpringBootApplication
@EnableVipserverClient
@VipserverRibbonClient(names = "demo")
@RestController
public class VipserverClientExample {

    /**
     * Passed to isCheckAuth to decide whether /hello checks signatures.
     */
    @Autowired
    private Environment environment;
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private AsyncRestTemplate asyncRestTemplate;
    @Value("${server.port}")
    private int port;

    @Bean
    @LoadBalanced
    RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @GetMapping("/hello")
    public String hello(@RequestHeader HttpHeaders headers) throws InterruptedException {
        // EagleEyeAsyncRestTemplate adds its callback after the request is sent; a reply that came
        // first would run it on the caller's thread, which holds no client span.
        Thread.sleep(50);
        // Stays "not checked" when isCheckAuth turns checking off.
        String auth = "not checked";
        if (DAuthUtils.isCheckAuth(environment)) {
            try {
                // Each argument is the first value of its header, so the check sees exactly what
                // /call signed.
                SpasUtils.verifyPermission(headers.getFirst(Constants.API_TENANT), headers.getFirst(Constants.API_SIGNATURE),
                        headers.getFirst(Constants.API_ACCESS_KEY), headers.getFirst(Constants.API_TIMESTAMP),
                        headers.getFirst(Constants.API_APPNAME));
                auth = "verified";
            } catch (Exception e) {
                // For the broken signature, SpasUtilsTest shows the message "Signature
                // verification failed.".
                auth = "refused (" + e.getMessage() + ")";
            }
        }
        return "port=" + port + " traceId=" + EagleEye.getTraceId() + " rpcId=" + EagleEye.getRpcId() + " auth=" + auth;
    }

    @GetMapping("/call")
    public String call() throws Exception {
        HttpHeaders signed = new HttpHeaders();
        // Each signed header becomes a list-valued entry of the HttpHeaders.
        signed.putAll(SpasUtils.getAuthHeadersArgsCovertList());
        HttpHeaders tampered = new HttpHeaders();
        // Copies the signed headers first, so only the signature differs from the good set.
        tampered.putAll(signed);
        // set replaces the value rather than adding a second one, so /hello reads the broken
        // signature.
        tampered.set(Constants.API_SIGNATURE, "x" + signed.getFirst(Constants.API_SIGNATURE));

        String sync = restTemplate.exchange("http://demo/hello", HttpMethod.GET, new HttpEntity<>(signed), String.class).getBody();
        String async = asyncRestTemplate.exchange("http://demo/hello", HttpMethod.GET, new HttpEntity<>(signed), String.class)
                .get().getBody();
        String hystrix = new HystrixCommand<String>(HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey("demo"))
                .andCommandPropertiesDefaults(HystrixCommandProperties.Setter().withExecutionTimeoutInMilliseconds(5000))) {
            @Override
            protected String run() {
                return restTemplate.exchange("http://demo/hello", HttpMethod.GET, new HttpEntity<>(tampered), String.class).getBody();
            }
        }.execute();
        // The trace context /call runs under; the three replies show the child rpc ids they got
        // from it.
        return "server traceId=" + EagleEye.getTraceId() + " rpcId=" + EagleEye.getRpcId()
                + "\n  RestTemplate:      " + sync + "\n  AsyncRestTemplate: " + async + "\n  Hystrix, tampered: " + hystrix;
    }

    public static void main(String[] args) throws Exception {
        // Runs only before the app starts, so signing and the app name header use these values.
        defaultProperty("tenant.id", "tenant1");
        defaultProperty("project.name", "demo");
        defaultProperty("spas.accessKey", "demo-ak");
        defaultProperty("spas.secretKey", "demo-sk");
        // Default properties rank lowest, so command-line arguments override them.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("spring.application.name", "demo");
        defaults.put("server.port", "18090");
        defaults.put("vipserver.register.ip", "127.0.0.1");
        SpringApplication application = new SpringApplication(VipserverClientExample.class);
        application.setDefaultProperties(defaults);
        ConfigurableApplicationContext context = application.run(args);
        // Read back from the environment because an argument may have changed the port.
        int port = context.getEnvironment().getProperty("server.port", Integer.class);
        // Shows the registration made at start.
        System.out.println("registry, dom demo: " + VIPClient.srvHosts("demo"));
        System.out.println("GET /call:\n" + new RestTemplate().getForObject("http://127.0.0.1:" + port + "/call", String.class));
        // Waits example.linger milliseconds, 500 by default, so the spans print before the context
        // closes.
        Thread.sleep(Long.getLong("example.linger", 500));
        context.close();
        // Printed after close, when the dom's host is gone, as VipserverClientTest also expects.
        System.out.println("registry after stop, dom demo: " + VIPClient.srvHosts("demo"));
        System.exit(0);
    }

    private static void defaultProperty(String key, String value) {
        // Leaves values already given with -D untouched.
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
