/*
 * Registers, under Spring Boot conditions, the beans that load Kubernetes ConfigMaps and Secrets
 * as property sources, along with a listener, an HTTP template and a restart endpoint. The outer
 * class applies only when the ConfigMap and Secret model classes are on the classpath and
 * spring.cloud.kubernetes.enabled is not set to false; a missing value counts as enabled. It also
 * imports the Kubernetes auto-configuration, which supplies the client. The nested class holds the
 * actual beans and applies only when spring.cloud.kubernetes.config.enabled is set.
 */
package org.springframework.cloud.kubernetes.config;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.client.KubernetesClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.context.restart.RestartEndpoint;
import org.springframework.cloud.kubernetes.KubernetesAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.client.RestTemplate;

/**
 * <p>
 * 通过 {@link  BootstrapConfiguration} 进行 自动化配置
 * </p>
 */
@Configuration
@ConditionalOnProperty(value = "spring.cloud.kubernetes.enabled", matchIfMissing = true)
@Import(KubernetesAutoConfiguration.class)
@ConditionalOnClass({ ConfigMap.class, Secret.class })
public class BootstrapConfiguration {

    private static final Logger log = LoggerFactory.getLogger(BootstrapConfiguration.class);

    /**
     * <p>
     * 决定是否开启 kubernetes 配置 ; 通过参数 {@code spring.cloud.kubernetes.config.enabled}
     * 来开启
     * </p>
     */
    @Configuration
    @EnableConfigurationProperties({ ConfigMapConfigProperties.class, SecretsConfigProperties.class })
    @ConditionalOnProperty(name = "spring.cloud.kubernetes.config.enabled")
    protected static class KubernetesPropertySourceConfiguration {

        // Injected into the configuration instance before its @Bean methods run, so both locators
        // receive this same client.
        @Autowired
        private KubernetesClient client;

        /**
         * ConfigMap 资源定位
         *
         * @param properties configmap
         * @return {@link ConfigMapPropertySourceLocator}
         */
        @Bean
        public ConfigMapPropertySourceLocator configMapPropertySourceLocator(ConfigMapConfigProperties properties) {
            return new ConfigMapPropertySourceLocator(client, properties);
        }

        /**
         * Secrets 资源定位
         *
         * @param properties secrets
         * @return {@link SecretsPropertySourceLocator}
         */
        @Bean
        public SecretsPropertySourceLocator secretsPropertySourceLocator(SecretsConfigProperties properties) {
            return new SecretsPropertySourceLocator(client, properties);
        }

        // The listener's own @Autowired fields, including the RestTemplate bean declared below,
        // are filled by the container after it is constructed here.
        @Bean
        public EventBasedListener eventBasedListener() {
            return new EventBasedListener();
        }

        @Bean
        public RestTemplate getRestTemplate() {
            return new RestTemplate();
        }

        @Bean
        public RestartEndpoint restartEndpoint() {
            return new RestartEndpoint();
        }
    }
}
