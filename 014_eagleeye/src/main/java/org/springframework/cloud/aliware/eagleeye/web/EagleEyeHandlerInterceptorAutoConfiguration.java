package org.springframework.cloud.aliware.eagleeye.web;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Component
public class EagleEyeHandlerInterceptorAutoConfiguration extends WebMvcConfigurerAdapter {
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // A fresh interceptor instance is created per registration; it holds no fields, so sharing
        // it across requests is harmless.
        registry.addInterceptor(new EagleEyeHandlerInterceptor()).addPathPatterns("/**");
        super.addInterceptors(registry);
    }

}
