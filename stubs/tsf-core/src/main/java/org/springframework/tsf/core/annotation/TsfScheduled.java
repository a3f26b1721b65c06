/*
 * Stand-in for the vendor's org.springframework.tsf.core.annotation.TsfScheduled (not served by any
 * registry): runs the annotated no-argument method every fixedDelay ms after the previous run ends, on
 * the scheduler that EnableTsfScheduling registers.
 */
package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TsfScheduled {

    long fixedDelay();
}
