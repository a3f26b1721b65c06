/*
 * Post-processor that replaces each FeignContext bean with a TsfRouterFeignContext built around it
 * and the two load-balancer factories supplied at construction.
 */
package org.springframework.cloud.tsf.route.interceptor.feign;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;

public class TsfRouterFeignContextBeanPostProcessor implements BeanPostProcessor {
    /**
     * Both factories are supplied once through the constructor and passed to each wrapper this
     * post-processor creates.
     */
    private CachingSpringLoadBalancerFactory cachingFactory;
    private SpringClientFactory clientFactory;

    public TsfRouterFeignContextBeanPostProcessor(CachingSpringLoadBalancerFactory cachingFactory,
                                                  SpringClientFactory clientFactory) {
        this.cachingFactory = cachingFactory;
        this.clientFactory = clientFactory;
    }

    public Object postProcessAfterInitialization(final Object bean,
                                                 final String beanName) throws BeansException {
        // The second check prevents wrapping an already wrapped context again, so a context is
        // wrapped at most once.
        if (bean instanceof FeignContext && !(bean instanceof TsfRouterFeignContext)) {
            return new TsfRouterFeignContext((FeignContext) bean, cachingFactory, clientFactory);
        }
        return bean;
    }
}
