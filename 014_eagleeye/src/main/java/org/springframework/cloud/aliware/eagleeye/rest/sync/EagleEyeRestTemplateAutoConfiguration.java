/*
 * Registers a BeanPostProcessor that appends an EagleEyeRestTemplateInterceptor to the interceptor
 * list of any RestTemplate bean once that bean is initialised. It is active only when RestTemplate
 * is on the classpath.
 */
package org.springframework.cloud.aliware.eagleeye.rest.sync;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Adds EagleEyeRestTemplateInterceptor to every RestTemplate bean, ahead of interceptors added
 * after the beans are built (such as the load balancer's).
 */
@Configuration
@ConditionalOnClass(RestTemplate.class)
public class EagleEyeRestTemplateAutoConfiguration {

    /**
     * Static, so Spring can create the post-processor early without first building this
     * configuration class.
     */
    @Bean
    public static BeanPostProcessor eagleEyeRestTemplateBeanPostProcessor() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Only bean-managed RestTemplates are changed; a RestTemplate created with new in
                // application code gets no interceptor.
                if (bean instanceof RestTemplate) {
                    ((RestTemplate) bean).getInterceptors().add(new EagleEyeRestTemplateInterceptor());
                }
                // The same instance is returned, so the bean itself is not replaced.
                return bean;
            }
        };
    }
}
