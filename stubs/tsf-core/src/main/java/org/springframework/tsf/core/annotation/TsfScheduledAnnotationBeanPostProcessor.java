/*
 * Part of the stand-in for the vendor's org.springframework.tsf.core.annotation package (not served by
 * any registry): schedules each bean's @TsfScheduled methods with a fixed delay on a daemon thread
 * "tsf-scheduled-N"; stops them when the context closes.
 */
package org.springframework.tsf.core.annotation;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.tsf.core.util.NamedThreadFactory;
import org.springframework.util.ReflectionUtils;

public class TsfScheduledAnnotationBeanPostProcessor implements BeanPostProcessor, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(TsfScheduledAnnotationBeanPostProcessor.class);

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("tsf-scheduled", true));

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        ReflectionUtils.doWithMethods(AopUtils.getTargetClass(bean), method -> {
            TsfScheduled scheduled = AnnotationUtils.findAnnotation(method, TsfScheduled.class);
            if (scheduled != null) {
                Method invocable = AopUtils.selectInvocableMethod(method, bean.getClass());
                ReflectionUtils.makeAccessible(invocable);
                scheduler.scheduleWithFixedDelay(() -> {
                    try {
                        invocable.invoke(bean);
                    } catch (Throwable e) {
                        logger.error("@TsfScheduled method {}.{} failed", beanName, method.getName(), e);
                    }
                }, 0, scheduled.fixedDelay(), TimeUnit.MILLISECONDS);
            }
        });
        return bean;
    }

    @Override
    public void destroy() {
        scheduler.shutdownNow();
    }
}
