/*
 * Registers routing hooks for each kind of outbound client whose class is on the classpath.
 * RestTemplate and AsyncRestTemplate share one interceptor bean per kind, Feign gets a request
 * interceptor and a post-processor that swaps the FeignContext, and Zuul and Spring Cloud Gateway
 * each get a filter bean. For both template kinds, the post-processor bean method first patches
 * the templates the context can already supply. It then returns a post-processor that patches
 * templates initialized later, so templates created before and after it are both covered. A
 * contains check on the interceptor list keeps the interceptor from being added twice to one
 * template.
 */
package org.springframework.cloud.tsf.route.config;

import feign.Feign;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteAsyncRestTemplateInterceptor;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteRestTemplateInterceptor;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteScgFilter;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteZuulFilter;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouteFeignRequestInterceptor;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouterFeignContextBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

@Configuration
public class TsfRouteFilterAutoConfiguration {

    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfRouteRestTemplateConfig implements ApplicationContextAware {
        /**
         * Filled in by setApplicationContext and read when the post-processor bean method runs to
         * find existing RestTemplate beans.
         */
        private ApplicationContext context;

        @Bean
        public TsfRouteRestTemplateInterceptor tsfRouteRestTemplateInterceptor() {
            return new TsfRouteRestTemplateInterceptor();
        }

        @SuppressWarnings("unchecked")
        @Bean
        BeanPostProcessor tsfRouteRestTemplateInterceptorPostProcessor(
                final TsfRouteRestTemplateInterceptor tsfRouteRestTemplateInterceptor) {
            // Templates obtained by this lookup exist before the returned post-processor is
            // registered, so they are patched here directly rather than by
            // postProcessAfterInitialization.
            Map<String, RestTemplate> beans = context.getBeansOfType(RestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (RestTemplate restTemplate : beans.values()) {
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    // A null interceptor list is left alone, and contains relies on the
                    // interceptor's equals, so a template holding [a] becomes [a, route] while a
                    // later pass that finds route adds nothing.
                    if (null != interceptors && !interceptors.contains(tsfRouteRestTemplateInterceptor)) {
                        interceptors.add(tsfRouteRestTemplateInterceptor);
                    }
                    // The list is written back on every loop pass, including when nothing was
                    // added.
                    restTemplate.setInterceptors(interceptors);
                }
            }
            // The returned post-processor carries the same interceptor instance, so every
            // RestTemplate ends up sharing one interceptor object.
            return new TsfRouteInterceptorPostProcessor(tsfRouteRestTemplateInterceptor);
        }

        private static class TsfRouteInterceptorPostProcessor implements BeanPostProcessor {
            private TsfRouteRestTemplateInterceptor tsfRouteRestTemplateInterceptor;

            TsfRouteInterceptorPostProcessor(final TsfRouteRestTemplateInterceptor tsfRouteRestTemplateInterceptor) {
                this.tsfRouteRestTemplateInterceptor = tsfRouteRestTemplateInterceptor;
            }

            /**
             * No work happens before initialization; patching waits until after init so
             * interceptors configured during bean setup are already in the list.
             */
            @Override
            public Object postProcessBeforeInitialization(final Object bean,
                                                          final String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(final Object bean,
                                                         final String beanName) {
                // Beans of any other type pass through untouched, and a matching template is
                // modified in place and returned itself, not wrapped.
                if (bean instanceof RestTemplate) {
                    RestTemplate restTemplate = (RestTemplate) bean;
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfRouteRestTemplateInterceptor)) {
                        interceptors.add(tsfRouteRestTemplateInterceptor);
                        restTemplate.setInterceptors(interceptors);
                    }
                }
                return bean;
            }
        }

        /**
         * Spring calls this on the configuration instance, which stores the context read by the
         * post-processor bean method.
         */
        @Override
        public void setApplicationContext(final ApplicationContext context)
                throws BeansException {
            this.context = context;
        }
    }

    /**
     * Mirrors the RestTemplate configuration for AsyncRestTemplate, using its own interceptor bean
     * and post-processor.
     */
    @Deprecated
    @Configuration
    @ConditionalOnClass(AsyncRestTemplate.class)
    static class TsfRouteAsyncRestTemplateConfig implements ApplicationContextAware {
        private ApplicationContext context;

        @Bean
        public TsfRouteAsyncRestTemplateInterceptor tsfRouteAsyncRestTemplateInterceptor() {
            return new TsfRouteAsyncRestTemplateInterceptor();
        }

        @Bean
        @SuppressWarnings("unchecked")
        BeanPostProcessor tsfRouteAsyncRestTemplateInterceptorPostProcessor(
                final TsfRouteAsyncRestTemplateInterceptor tsfRouteAsyncRestTemplateInterceptor) {
            // Same early patching as for RestTemplate, except that setInterceptors is called only
            // when the interceptor was actually added.
            Map<String, AsyncRestTemplate> beans = context.getBeansOfType(AsyncRestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (AsyncRestTemplate asyncRestTemplate : beans.values()) {
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfRouteAsyncRestTemplateInterceptor)) {
                        interceptors.add(tsfRouteAsyncRestTemplateInterceptor);
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }
            }
            // Covers AsyncRestTemplate beans initialized after this post-processor is registered.
            return new TsfRouteAsyncRestTemplatePostProcessor(tsfRouteAsyncRestTemplateInterceptor);
        }

        private static class TsfRouteAsyncRestTemplatePostProcessor implements BeanPostProcessor {
            private TsfRouteAsyncRestTemplateInterceptor tsfRouteAsyncRestTemplateInterceptor;

            TsfRouteAsyncRestTemplatePostProcessor(
                    final TsfRouteAsyncRestTemplateInterceptor tsfRouteAsyncRestTemplateInterceptor) {
                this.tsfRouteAsyncRestTemplateInterceptor = tsfRouteAsyncRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(final Object bean,
                                                          final String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(final Object bean,
                                                         final String beanName) {
                // Only AsyncRestTemplate beans with a non-null list that lacks the interceptor are
                // changed, and the same bean is returned.
                if (bean instanceof AsyncRestTemplate) {
                    AsyncRestTemplate asyncRestTemplate = (AsyncRestTemplate) bean;
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfRouteAsyncRestTemplateInterceptor)) {
                        interceptors.add(tsfRouteAsyncRestTemplateInterceptor);
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(final ApplicationContext context)
                throws BeansException {
            this.context = context;
        }
    }

    /**
     * ConditionalOnMissingBean lets an existing bean of this type replace this one, and the bean
     * is created only when Feign is on the classpath.
     */
    @ConditionalOnClass(Feign.class)
    @ConditionalOnMissingBean
    @Bean
    public TsfRouteFeignRequestInterceptor tsfRouteFeignRequestInterceptor() {
        return new TsfRouteFeignRequestInterceptor();
    }

    /**
     * Needs CachingSpringLoadBalancerFactory and SpringClientFactory beans, which are handed to
     * the post-processor for building the wrapped FeignContext.
     */
    @Bean
    @ConditionalOnClass(Feign.class)
    TsfRouterFeignContextBeanPostProcessor tsfRouterFeignContextBeanPostProcessor(final CachingSpringLoadBalancerFactory cachingFactory,
                                                                                  final SpringClientFactory clientFactory) {
        return new TsfRouterFeignContextBeanPostProcessor(cachingFactory, clientFactory);
    }

    /**
     * The class is named as a string, so the condition can be checked without loading the Zuul
     * filter class.
     */
    @Configuration
    @ConditionalOnClass(name = "com.netflix.zuul.ZuulFilter")
    static class TsfZuulFilterConfig {

        @Bean
        public TsfRouteZuulFilter zuulFilter() {
            return new TsfRouteZuulFilter();
        }
    }

    /**
     * Also checked by class name, so the gateway filter bean exists only when the gateway's
     * GlobalFilter type is on the classpath.
     */
    @Configuration
    @ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
    static class TsfScgFilterConfig {

        @Bean
        public TsfRouteScgFilter scgFilter() {
            return new TsfRouteScgFilter();
        }
    }
}
