/*
 * Provides a load-balanced AsyncRestTemplate whose requests are traced through EagleEye. It
 * prefers request factories already in the container and falls back to a
 * SimpleClientHttpRequestFactory driven by a context-propagating scheduler. Both factories go to
 * the tracing wrapper, which EagleEyeAsyncRestTemplate uses as its request factory. This
 * configuration runs after the synchronous RestTemplate configuration, and destroy() shuts down
 * the fallback scheduler if one was made.
 */
package org.springframework.cloud.aliware.eagleeye.rest.async;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.aliware.eagleeye.rest.sync.EagleEyeRestTemplateAutoConfiguration;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.client.AsyncRestTemplate;

/**
 * Configuration
 */
@Configuration
@ConditionalOnClass(AsyncRestTemplate.class)
@AutoConfigureAfter(EagleEyeRestTemplateAutoConfiguration.class)
public class EagleEyeAsyncRestTemplateAutoConfiguration implements DisposableBean {
    /**
     * Optional; when no bean exists, the sync side uses the default factory.
     */
    @Autowired(required = false)
    private ClientHttpRequestFactory clientHttpRequestFactory;
    @Autowired(required = false)
    private AsyncClientHttpRequestFactory asyncClientHttpRequestFactory;
    /**
     * Holds the only fallback pool created here; the wrapper receives both delegates explicitly
     * and creates none of its own.
     */
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /**
     * 优先使用容器实现的AsyncClientHttpRequestFactory，Spring自动配置点
     */
    private EagleEyeAsyncClientHttpRequestFactoryWrapper eagleEyeAsyncClientHttpRequestFactory() {
        ClientHttpRequestFactory clientFactory = clientHttpRequestFactory;
        AsyncClientHttpRequestFactory asyncClientFactory = asyncClientHttpRequestFactory;
        // Example: with neither bean present, one default factory is made here and, being async
        // too, it is reused below, so only one scheduler exists.
        if (clientFactory == null) {
            clientFactory = defaultClientHttpRequestFactory();
        }
        if (asyncClientFactory == null) {
            // A sync bean that also implements the async interface covers both sides; a plain sync
            // bean gets a separate default factory for async use.
            asyncClientFactory = (clientFactory instanceof AsyncClientHttpRequestFactory) ? ((AsyncClientHttpRequestFactory)clientFactory) : defaultClientHttpRequestFactory();
        }
        // Both delegates are passed, so the wrapper takes them as given and builds no scheduler of
        // its own.
        return new EagleEyeAsyncClientHttpRequestFactoryWrapper(asyncClientFactory, clientFactory);
    }

    private SimpleClientHttpRequestFactory defaultClientHttpRequestFactory() {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setTaskExecutor(asyncListenableTaskExecutor());
        return simpleClientHttpRequestFactory;
    }

    /**
     * Each call creates and initializes its own scheduler pool. The factory above calls it at most
     * once; destroy() shuts that pool down when the context closes.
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
     * 自定义AsyncRestTemplate实例
     */
    @LoadBalanced
    @Bean
    public AsyncRestTemplate eagleEyeAsyncRestTemplate() {
        // The template needs the tracing wrapper as its factory, so requests open spans that the
        // template's callback then closes.
        return new EagleEyeAsyncRestTemplate(eagleEyeAsyncClientHttpRequestFactory());
    }

}
