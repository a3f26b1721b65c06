/*
 * Defines ConsulAutoApiRegistration from the application's ConsulRegistration and context.
 * Ordering after ConsulAutoServiceRegistrationAutoConfiguration lets the class-level bean
 * condition see beans that configuration defines.
 */
package org.springframework.cloud.consul.serviceregistry;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers {@link ConsulAutoApiRegistration} when the application registers itself in Consul.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnBean(ConsulRegistration.class)
@AutoConfigureAfter(ConsulAutoServiceRegistrationAutoConfiguration.class)
public class ConsulAutoApiRegistrationAutoConfiguration {

    /**
     * A ConsulAutoApiRegistration the application defines itself takes precedence over this one.
     */
    @Bean
    @ConditionalOnMissingBean
    public ConsulAutoApiRegistration consulAutoApiRegistration(ConsulRegistration registration, ApplicationContext applicationContext) {
        return new ConsulAutoApiRegistration(registration, applicationContext);
    }
}
