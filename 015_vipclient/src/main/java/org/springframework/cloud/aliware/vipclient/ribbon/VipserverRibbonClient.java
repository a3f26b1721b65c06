package org.springframework.cloud.aliware.vipclient.ribbon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The registrar joins the annotation names with vipserver.subscribe.doms. Each name becomes a
 * Ribbon client backed by VipserverList.
 */
@Configuration
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
/**
 * To Enable VIPServer Ribbon client for the names given here and for the
 * domains listed in the application property vipserver.subscribe.doms.
 */
@Import(VipserverRibbonConfigurationRegistrar.class)
public @interface VipserverRibbonClient {

    /**
     * Domain names listed here will be configured to be loaded from VIPServer.
     *
     * @return array of domain names configured to load servers from VIPServer
     */
    String[] names() default {};
}
