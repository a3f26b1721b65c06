/*
 * Registers fault-tolerance beans when feign.hystrix.enabled is false or unset, after Feign's own
 * auto-configuration. One aspect bean wraps a cached thread pool in Sleuth's trace-carrying
 * executor when that class is present, and a plain aspect serves as the fallback. With
 * feign.tsf.enabled set and Feign available, a bean post-processor and a Feign.Builder are added,
 * both using the same invocation handler factory bean.
 */
package org.springframework.cloud.tsf.faulttolerance.config;

import feign.Feign;

import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.sleuth.instrument.async.TraceableExecutorService;
import org.springframework.cloud.tsf.faulttolerance.instrument.TsfFaultToleranceAspect;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.TsfFaultToleranceFeign;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.TsfFaultToleranceFeignBeanPostProcessor;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.TsfInvocationHandlerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Tsf自适应超时的自动装配类
 *
 */
@Configuration
@AutoConfigureAfter(FeignAutoConfiguration.class)
@ConditionalOnProperty(name = "feign.hystrix.enabled", havingValue = "false", matchIfMissing = true)
public class TsfFaultToleranceFilterAutoConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(TsfFaultToleranceFilterAutoConfiguration.class);



	/**
	 * 自适应超时的过滤器
	 */
	@Bean
	@ConditionalOnClass(name = "org.springframework.cloud.sleuth.instrument.async.TraceableExecutorService")
	public TsfFaultToleranceAspect tsfAdaptiveTimeoutAspect(BeanFactory beanFactory) {
		// The cached pool makes threads on demand, and the wrapper passes the caller's trace
		// context into them.
		return new TsfFaultToleranceAspect(new TraceableExecutorService(beanFactory, Executors.newCachedThreadPool()));
	}

	/**
	 * 自适应超时的过滤器
	 */
	@Bean
	@ConditionalOnMissingBean
	public TsfFaultToleranceAspect tsfAdaptiveTimeoutAspectWithoutTrace() {
		// Created only when no TsfFaultToleranceAspect bean exists yet, so it stands in for the
		// traced variant.
		return new TsfFaultToleranceAspect();
	}


	/**
	 * 容错feign的后置处理器
	 */
	@Bean
	@ConditionalOnProperty(name = {"feign.tsf.enabled"})
	@ConditionalOnClass(Feign.class)
	public TsfFaultToleranceFeignBeanPostProcessor tsfFaultToleranceFeignBeanPostProcessor() {
		// In a proxied @Configuration class this call returns the singleton factory bean rather
		// than a new instance.
		return new TsfFaultToleranceFeignBeanPostProcessor(tsfInvocationHandlerFactory());
	}

	/**
	 * 容错 feign 配置
	 */
	@Bean
	@Scope("prototype")
	@ConditionalOnMissingBean
	@ConditionalOnClass(Feign.class)
	@ConditionalOnProperty(name = {"feign.tsf.enabled"})
	public Feign.Builder feignTsfBuilder() {
		// Prototype scope gives each Feign client a fresh builder, and a user-defined
		// Feign.Builder takes precedence.
		return TsfFaultToleranceFeign.builder(tsfInvocationHandlerFactory());
	}

	/**
	 * Unconditional, so it is registered even when feign.tsf.enabled is unset.
	 */
	@Bean
	TsfInvocationHandlerFactory tsfInvocationHandlerFactory() {
		return new TsfInvocationHandlerFactory();
	}
}
