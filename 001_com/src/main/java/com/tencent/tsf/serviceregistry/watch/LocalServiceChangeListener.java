package com.tencent.tsf.serviceregistry.watch;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link ConsulServiceChangeCallback} bean that watches the application's own service.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LocalServiceChangeListener {

    /**
     * Leave this application's own instance out of the lists the callback gets.
     */
    boolean excludeLocalInstance() default true;
}
