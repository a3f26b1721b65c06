/*
 * String constants shared by the auth code. They cover the header names a caller signs with, the
 * fixed SPAS version, the resource prefix for permission checks, and the Spring property keys read
 * by DAuthUtils.
 */
package org.springframework.cloud.aliware.dauth.util;

/**
 * SpasUtils.getAuthHeadersArgs writes these header names on the calling side. RESOURCE_PREFIX
 * joined with a tenant forms the resource that verifyPermission checks; for example, tenant t1
 * gives mt:acs:restful::t1.
 */
public class Constants {
    /**
     * System property tenant.id
     */
    public static final String TENANT_ID = "tenant.id";
    /**
     * EDAS环境变量唯一标识
     */
    public static String CONTAINER_ID = "JM.CONTAINER.ID";

    /**
     * SPAS版本
     */
    public static final String SPAS_VERSION = "SPAS_V1_0";
    /**
     * HTTP Header：签名
     */
    public static final String API_SIGNATURE = "_api_signature";
    /**
     * HTTP Header：AK
     */
    public static final String API_ACCESS_KEY = "_api_access_key";
    /**
     * HTTP Header:时间戳
     */
    public static final String API_TIMESTAMP = "_api_timestamp";
    /**
     * HTTP Header：应用名
     */
    public static final String API_APPNAME = "_api_appname";
    /**
     * HTTP Header：租户
     */
    public static final String API_TENANT = "_api_tenant";
    /**
     * HTTP Header：SPAS 版本
     */
    public static final String API_SPAS_VERSION = "_api_spas_version";
    /**
     * 鉴权资源路径前缀
     */
    public static final String RESOURCE_PREFIX = "mt:acs:restful::";

    /**
     * Properties Key: 是否开启鉴权
     */
    public static final String EDAS_DAUTH_ENABLE_KEY = "spring.edas.dauth.enable";
    /**
     * Properties Key: 是否为调用方；服务消费者设置true，服务提供者不设置或false
     */
    public static final String EDAS_DAUTH_CONSUMER_MODE_KEY = "spring.edas.dauth.consumer.mode";
    /**
     * Properties Key: 白名单URL
     */
    public static final String EDAS_DAUTH_PATHS_KEY = "spring.edas.dauth.whitelist.paths";

    /**
     * 是否开启鉴权
     */
    public final static String DEFAULT_AUTH_ISOPEN = "true";
}
