package org.springframework.cloud.netflix.feign;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * Feign client
 * Annotate @FeignClient on interface
 *
 * @deprecated in favor of:
 * {@link org.springframework.cloud.openfeign.FeignClient}.
 *
 * @see org.springframework.cloud.openfeign.FeignClient
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Deprecated
@org.springframework.cloud.openfeign.FeignClient
public @interface FeignClient {

	/**
	 * The name of the service with optional protocol prefix. Synonym for {@link #value()
	 * value}. A name must be specified for all clients, whether or not a url is provided.
	 * Can be specified as property key, eg: ${propertyKey}.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "name")
	String name() default "";

	/**
	 * The service url, useful for overriding the client url used in the case of
	 * client-side load balancing.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "url")
	String url() default "";

	/**
	 * Whether 404s should be decoded instead of throwing FeignExceptions
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "decode404")
	boolean decode404() default false;

	/**
	 * A custom @{@link Configuration} for the feign client. Can contain override
	 * <code>@Bean</code> definition for the pieces that make up the client, for instance
	 * {@link feign.codec.Decoder}, {@link feign.codec.Encoder}
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "configuration")
	Class<?>[] configuration() default {};

	/**
	 * Fallback class for the specified Feign client interface. The fallback class must
	 * implement the interface annotated by this annotation and be a valid spring bean.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "fallback")
	Class<?> fallback() default void.class;

	/**
	 * Define a fallback factory for the specified Feign client interface. The fallback
	 * factory must produce instances of fallback classes that implement the interface
	 * annotated by {@link FeignClient}. The fallback factory must be a valid spring bean.
	 *
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "fallbackFactory")
	Class<?> fallbackFactory() default void.class;


	/**
	 * This value can be used as an alias for {@link #name}.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "value")
	String value() default "";


	/**
	 * Path prefix to be used by all method-level mappings. Can be used with or without
	 * <code>@RibbonClient</code>.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "path")
	String path() default "";


	/**
	 * Whether to mark the feign proxy as a primary bean. Defaults to true.
	 */
	@AliasFor(annotation = org.springframework.cloud.openfeign.FeignClient.class, value = "primary")
	boolean primary() default true;

}
