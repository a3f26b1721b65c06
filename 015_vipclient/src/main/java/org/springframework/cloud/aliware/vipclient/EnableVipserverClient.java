package org.springframework.cloud.aliware.vipclient;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.client.discovery.EnableDiscoveryClient;

/**
 * To register this microservice provider as VIPServer client with below config items:
 * vipserver.register.enabled,vipserver.register.doms, vipserver.register.ip,
 * vipserver.register.port, vipserver.register.cluster, vipserver.register.weight, project.name
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableDiscoveryClient
public @interface EnableVipserverClient {

}
