package com.tencent.tsf.serviceregistry.watch;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link ConsulServiceChangeCallback} bean that watches the named service.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConsulServiceChangeListener {

    String serviceName();

    /**
     * Watch the service in the global namespace instead of the own one.
     */
    boolean global() default false;
}
