/*
 * Stand-in for the vendor's org.springframework.tsf.core.annotation.EnableTsfScheduling (not served by
 * any registry): registers TsfScheduledAnnotationBeanPostProcessor, which runs @TsfScheduled methods on
 * its own scheduler thread, apart from the application's @Scheduled tasks.
 */
package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(TsfScheduledAnnotationBeanPostProcessor.class)
public @interface EnableTsfScheduling {
}
