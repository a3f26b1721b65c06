/*
 * Stand-in for the vendor's com.vmware.nsx.management.common.exceptions.ErrorCodesRangeAllocation
 * (not served by any registry): declares the error id ranges an error enum owns.
 */
package com.vmware.nsx.management.common.exceptions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ErrorCodesRangeAllocation {

    Range[] ranges();

    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Range {
        int start();

        int end();

        String comment() default "";
    }
}
