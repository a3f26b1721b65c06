/*
 * Auto-configuration that applies only in a servlet web application where extra.tracing.enabled is
 * not set to false. It imports the MVC interceptor configuration and adds the filter that lets a
 * traced request body be read twice.
 */
package cn.calrania.tracing.config;

import cn.calrania.tracing.ExtraTracingProperties;
import cn.calrania.tracing.component.servlet.MultiReadableHttpServletRequestFilter;
import cn.calrania.tracing.config.mvc.ExtraTagMvcInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Registers the extra tags of Spring MVC server spans, unless "extra.tracing.enabled" is false.
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "extra.tracing", name = "enabled", matchIfMissing = true)
@Import(ExtraTagMvcInterceptor.class)
public class ExtraTracingAutoConfiguration {

    /**
     * Spring injects the ExtraTracingProperties bean here, and the filter reads its body-tracing
     * switch and printable subtypes on each request.
     */
    @Bean
    public MultiReadableHttpServletRequestFilter multiReadableHttpServletRequestFilter(ExtraTracingProperties properties) {
        return new MultiReadableHttpServletRequestFilter(properties);
    }
}
