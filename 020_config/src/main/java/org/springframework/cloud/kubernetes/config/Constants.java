/*
 * Holds shared property keys, the fallback application name and the separator for property-source
 * names; the private constructor blocks instantiation.
 */
package org.springframework.cloud.kubernetes.config;

/**
 * 缓存一些常用的常数
 *
 */
final class Constants {

    private Constants() {
    }

    static final String SPRING_APPLICATION_NAME = "spring.application.name";

    static final String FALLBACK_APPLICATION_NAME = "application";

    static final String SPRING_APPLICATION_SECRET_NAME = "spring.cloud.kubernetes.secrets.name";

    static final String PROPERTY_SOURCE_NAME_SEPARATOR = ".";
}
