/*
 * Runs when a class carries @VipserverRibbonClient and registers one RibbonClientSpecification
 * bean definition per client name, each pointing at VipserverRibbonConfiguration. Names come first
 * from the annotation's names attribute, then from the comma-separated vipserver.subscribe.doms
 * property, which setEnvironment reads before registration.
 */
package org.springframework.cloud.aliware.vipclient.ribbon;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.cloud.netflix.ribbon.RibbonClientSpecification;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

public class VipserverRibbonConfigurationRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {
    private String vipserverDomainNames;

    private boolean vipserverRibbonByDefault;

    @Override
    public void setEnvironment(Environment environment) {
        // A registrar gets no @Value injection; Aware callbacks are what it is given.
        vipserverDomainNames = environment.getProperty("vipserver.subscribe.doms", "");
        vipserverRibbonByDefault = environment.getProperty("vipserver.ribbon.default.enable", Boolean.class, true);
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // This registrar is imported by @VipserverRibbonClient, whose names default to an empty
        // array, so the loop below may register nothing.
        Map<String, Object> attrs = metadata.getAnnotationAttributes(VipserverRibbonClient.class.getName(), true);
        String[] names = (String[]) attrs.get("names");

        for (String name : names) {
            // Annotation names are used as written, without trimming.
            registerClientConfiguration(registry, name, VipserverRibbonConfiguration.class);
        }

        if (StringUtils.isNotEmpty(vipserverDomainNames)) {
            // Each name is trimmed, so spaces after commas do not become part of the client name.
            names = vipserverDomainNames.split(",");
            for (String name : names) {
                registerClientConfiguration(registry, name.trim(), VipserverRibbonConfiguration.class);
            }
        }
    }

    private void registerClientConfiguration(BeanDefinitionRegistry registry, Object name,
                                             Object configuration) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder
                .genericBeanDefinition(RibbonClientSpecification.class);
        builder.addConstructorArgValue(name);
        builder.addConstructorArgValue(configuration);
        // The bean name is the client name plus ".RibbonClientSpecification", e.g. "orders" gives
        // "orders.RibbonClientSpecification"; a name listed in both the annotation and the
        // property yields two definitions under one bean name.
        registry.registerBeanDefinition(name + ".RibbonClientSpecification",
                builder.getBeanDefinition());
    }
}
