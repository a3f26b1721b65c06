/*
 * Registers the EagleEye-aware Hystrix concurrency strategy as a bean only when Hystrix's command
 * class is on the classpath; creating the bean installs the strategy into HystrixPlugins through
 * its constructor.
 */
package org.springframework.cloud.aliware.eagleeye.hystrix;

import com.netflix.hystrix.HystrixCommand;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 创建自动配置类，用于实例化HystrixConcurrencyStrategy策略类
 */
@Configuration
@ConditionalOnClass(HystrixCommand.class)
public class EagleEyeHystrixAutoConfiguration {

    @Bean
    EagleEyeHystrixConcurrencyStrategy eagleEyeHystrixConcurrencyStrategy(){
        return new EagleEyeHystrixConcurrencyStrategy();
    }
}
