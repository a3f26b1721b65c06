/*
 * Spring MVC interceptor that registers itself through WebMvcConfigurer and adds request details
 * as tags on the current span before each handler runs. preHandle reads the span customizer from a
 * request attribute. It then tags the masked query string, the configured headers, the masked body
 * when the request type and content type allow it, and optionally the matched URL pattern. All tag
 * names and switches come from ExtraTracingProperties, and masking goes through its mask method
 * with the request URI supplied lazily.
 */
package cn.calrania.tracing.config.mvc;

import brave.SpanCustomizer;

import cn.calrania.tracing.ExtraTracingProperties;
import cn.calrania.tracing.component.servlet.MultiReadableHttpServletRequest;
import cn.calrania.tracing.helper.HttpBodyTraceHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableConfigurationProperties(ExtraTracingProperties.class)
public class ExtraTagMvcInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtraTagMvcInterceptor.class);

    private final ExtraTracingProperties properties;

    public ExtraTagMvcInterceptor(ExtraTracingProperties properties) {
        this.properties = properties;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // 1.extra servlet abstract
        SpanCustomizer span = (SpanCustomizer) request.getAttribute(SpanCustomizer.class.getName());

        // servlet query params
        // 1. mask handle
        String maskQueryString = maskIfNeeded(request, Objects.toString(request.getQueryString(), ""));
        // The query tag is written on every request; it holds an empty string when there is no
        // query.
        span.tag(properties.getServletRequestQueryTag(), maskQueryString);

        // 2. common headers
        if (properties.isExtraServletHeaderEnabled()
                && properties.getTraceTagHeaderMappings() != null
                && !properties.getTraceTagHeaderMappings().isEmpty()) {

            // Example: the entry client -> X-Client-Id,X-App tags client with X-Client-Id if that
            // header is present and non-empty, otherwise X-App, otherwise an empty string. Entries
            // with a blank key or value are logged as errors and produce no tag.
            properties.getTraceTagHeaderMappings().entrySet().stream().forEach(entry -> {
                String tagName = entry.getKey();
                String headerNames = entry.getValue();
                if (StringUtils.hasText(tagName) && StringUtils.hasText(headerNames)) {
                    // first non-empty header among the listed names
                    Optional<String> result = Arrays.stream(headerNames.split(properties.getTagMultiHeaderSeparator()))
                            .map(name -> Objects.toString(request.getHeader(name), ""))
                            .filter(e -> !StringUtils.isEmpty(e)).findFirst();

                    span.tag(tagName, result.orElse(""));
                } else {
                    LOGGER.error("detect invalid traceTagHeaderMappings: {}", entry);
                }
            });
        }

        // 2. handle body
        if (properties.isTraceServletRequestBody()
                && request instanceof MultiReadableHttpServletRequest
                && HttpBodyTraceHelper.isContentTypePrintable(properties.getPrintableMediaSubTypes(), request.getContentType())) {

            // Only a MultiReadableHttpServletRequest with a printable content type has its stream
            // read here. The whole stream is copied first, and the maxPrintBodyBytes cap is
            // applied afterwards by getContentAsString.
            try {
                byte[] data = StreamUtils.copyToByteArray(request.getInputStream());
                String requestBody = HttpBodyTraceHelper.getContentAsString(data, properties.getMaxPrintBodyBytes(), request.getCharacterEncoding());
                String maskedRequestBody = maskIfNeeded(request, requestBody);

                span.tag(properties.getServletRequestBodyTag(), maskedRequestBody);
                LOGGER.debug("request body:{}", maskedRequestBody);
            } catch (IOException e) {
                // A read failure is logged and the body tag is skipped; the request still proceeds
                // to the handler.
                LOGGER.error(e.getMessage(), e);
            }
        }

        // spring mvc url pattern
        if (properties.isTraceSpringMvcUrlPattern()) {
            // Spring's handler mapping sets this attribute before interceptors run, giving for
            // example /users/{id} rather than /users/42. If the attribute is absent, the tag is an
            // empty string.
            String urlPattern = Objects.toString(request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE), "");
            span.tag(properties.getSpringMvcUrlPatternTag(), urlPattern);
        }

        // Always returns true, so tagging never stops the handler chain.
        return true;
    }

    protected String maskIfNeeded(HttpServletRequest request, String data) {
        // The URI is read only if mask consults maskUrlPaths, which happens only when that list is
        // non-empty.
        return properties.mask(data, new Supplier<String>() {
            @Override
            public String get() {
                return request.getRequestURI();
            }
        });
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Registers this same bean as the interceptor without path patterns, so it runs for every
        // MVC request.
        registry.addInterceptor(this);
    }
}
