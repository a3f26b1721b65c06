package org.springframework.cloud.netflix.feign;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * Enable Feign Only required for definition of clients.
 *
 * @deprecated in favor of:
 * {@link org.springframework.cloud.openfeign.EnableFeignClients}.
 *
 * @see org.springframework.cloud.openfeign.EnableFeignClients
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@org.springframework.cloud.openfeign.EnableFeignClients
public @interface EnableFeignClients {

	/**
	 * alias for 'basePackages'.
	 * <p>
	 * Allows for more concise annotation declarations e.g.:
	 * {@code @EnableMyLib({"org.my.pkg", "org.my.other.pkg"})} is equivalent to
	 * {@code @EnableMyLib(basePackages= {"org.my.pkg", "org.my.other.pkg"})}.
	 *
	 * @see #basePackages()
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.EnableFeignClients.class, value = "value")
	String[] value() default {};

	/**
	 * Array of 'basePackages'.
	 * <p>
	 * Scan Feign Client classes within the specified packages.
	 *
	 * @see EnableFeignClients#value()
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.EnableFeignClients.class, value = "basePackages")
	String[] basePackages() default {};

	/**
	 * Forwarded to basePackageClasses on the openfeign annotation that this type carries as a
	 * meta-annotation. Nothing here reads the value directly, so it takes effect only through that
	 * attribute, and the alias name must match an attribute there.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.EnableFeignClients.class, value = "basePackageClasses")
	Class<?>[] basePackageClasses() default {};

	/**
	 * Forwarded the same way to defaultConfiguration; the empty default names no configuration
	 * classes.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.EnableFeignClients.class, value = "defaultConfiguration")
	Class<?>[] defaultConfiguration() default {};

	/**
	 * Forwarded to clients; the empty default lists no client classes here.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.EnableFeignClients.class, value = "clients")
	Class<?>[] clients() default {};

}
