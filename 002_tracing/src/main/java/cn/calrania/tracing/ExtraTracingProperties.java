/*
 * Holds the settings bound under the extra.tracing prefix that decide which request details become
 * span tags, under which tag names, and how tagged text is masked. Most members are plain
 * accessors. mask is the one method with logic: it checks the mask switch, empty input and an
 * optional URL path allow-list before passing data to MaskHelper with the compiled pattern and
 * replacement. Only setMaskFields keeps maskFields and maskPattern in step by recompiling the
 * pattern. setMaskPattern replaces the pattern alone, so whichever of the two setters runs last
 * decides what gets masked.
 */
package cn.calrania.tracing;

import cn.calrania.tracing.helper.MaskHelper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

@ConfigurationProperties(prefix = "extra.tracing")
public class ExtraTracingProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtraTracingProperties.class);

    // trigger mode
    private boolean enabled = true;

    // servlet tag mode
    private boolean traceServletRequestBody = true;
    /**
     * Holds sub-types only, such as json from application/json. The list is passed as is to
     * HttpBodyTraceHelper.isContentTypePrintable to decide whether a servlet body is read for
     * tagging.
     */
    private List<String> printableMediaSubTypes = new ArrayList<String>() {{
        add(MediaType.APPLICATION_FORM_URLENCODED.getSubtype());
        add(MediaType.APPLICATION_JSON.getSubtype());
        add(MediaType.APPLICATION_XML.getSubtype());
        add(MediaType.TEXT_PLAIN.getSubtype());
    }};
    /**
     * Byte cap passed to HttpBodyTraceHelper.getContentAsString together with the raw body bytes;
     * the default is 2048 bytes.
     */
    private int maxPrintBodyBytes = 1024 * 2;
    private String servletRequestQueryTag = "http.query";
    private String servletRequestBodyTag = "http.body";

    private boolean traceSpringMvcUrlPattern = false;
    private String springMvcUrlPatternTag = "http.urlPattern";

    // http client tag mode
    private boolean traceRestTemplateRequestBody = true;
    /**
     * Has the same default tag name as servletRequestBodyTag, so server-side and client-side
     * bodies land under one tag name unless one of them is changed.
     */
    private String httpRequestBodyTag = "http.body";
    private String httpRequestQueryTag = "http.query";

    // extra servlet abstract tag mode
    private boolean extraServletHeaderEnabled = true;
    /**
     * Passed to String.split, so it is read as a regular expression. A comma works as written, but
     * a character such as | or . would need escaping.
     */
    private String tagMultiHeaderSeparator = ",";
    /**
     * Maps a tag name to one or more header names joined by tagMultiHeaderSeparator. It is empty
     * by default, so no header tags are written until it is configured.
     */
    private Map<String, String> traceTagHeaderMappings = new HashMap<>();

    // mask
    private boolean maskEnabled = true;
    /**
     * When empty, every path is masked. Once it has entries, only a request URI that exactly
     * equals one of them (List.contains) is masked.
     */
    private List<String> maskUrlPaths = new ArrayList<>();
    private List<String> maskFields = new ArrayList<String>() {{
        add("password");
    }};
    private String maskReplacement = "******";
    /**
     * Compiled from the same single field as the maskFields default, so the field list and the
     * pattern agree before any setter runs.
     */
    private Pattern maskPattern = MaskHelper.buildMaskPattern(Sets.newHashSet("password"));

    /**
     * Copies the fields into a set, so duplicates collapse, then recompiles maskPattern. The list
     * must not be null, because calling stream() on null throws NullPointerException.
     */
    public void setMaskFields(List<String> maskFields) {
        this.maskFields = maskFields;
        this.maskPattern = MaskHelper.buildMaskPattern(maskFields.stream().collect(Collectors.toSet()));
    }

    /**
     * Returns data unchanged when masking is off, when data is null or empty, or when the path
     * allow-list excludes the current path. The supplier is called only when that list is non-null
     * and non-empty. Example: with maskUrlPaths set to [/login], a request to /orders gets its
     * text back untouched.
     */
    public String mask(String data, Supplier<String> urlPathSupplier) {
        // switch
        if (!isMaskEnabled()) {
            return data;
        }

        // empty data
        if (StringUtils.isEmpty(data)) {
            return data;
        }

        try {
            List<String> urlPaths = getMaskUrlPaths();
            if (urlPaths != null && !urlPaths.isEmpty() && !urlPaths.contains(urlPathSupplier.get())) {
                return data;
            }

            // when maskUrlPaths is set, only the listed paths get their fields masked; otherwise all paths do
            return MaskHelper.maskQueryString(data, getMaskPattern(), MaskHelper.DEFAULT_REPLACE_GROUP, getMaskReplacement());

        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return data;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTraceServletRequestBody() {
        return traceServletRequestBody;
    }

    public List<String> getPrintableMediaSubTypes() {
        return printableMediaSubTypes;
    }

    public int getMaxPrintBodyBytes() {
        return maxPrintBodyBytes;
    }

    public String getServletRequestQueryTag() {
        return servletRequestQueryTag;
    }

    public String getServletRequestBodyTag() {
        return servletRequestBodyTag;
    }

    public boolean isTraceSpringMvcUrlPattern() {
        return traceSpringMvcUrlPattern;
    }

    public String getSpringMvcUrlPatternTag() {
        return springMvcUrlPatternTag;
    }

    public boolean isTraceRestTemplateRequestBody() {
        return traceRestTemplateRequestBody;
    }

    public String getHttpRequestBodyTag() {
        return httpRequestBodyTag;
    }

    public String getHttpRequestQueryTag() {
        return httpRequestQueryTag;
    }

    public boolean isExtraServletHeaderEnabled() {
        return extraServletHeaderEnabled;
    }

    public String getTagMultiHeaderSeparator() {
        return tagMultiHeaderSeparator;
    }

    public Map<String, String> getTraceTagHeaderMappings() {
        return traceTagHeaderMappings;
    }

    public boolean isMaskEnabled() {
        return maskEnabled;
    }

    public List<String> getMaskUrlPaths() {
        return maskUrlPaths;
    }

    public List<String> getMaskFields() {
        return maskFields;
    }

    public String getMaskReplacement() {
        return maskReplacement;
    }

    public Pattern getMaskPattern() {
        return maskPattern;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTraceServletRequestBody(boolean traceServletRequestBody) {
        this.traceServletRequestBody = traceServletRequestBody;
    }

    public void setPrintableMediaSubTypes(List<String> printableMediaSubTypes) {
        this.printableMediaSubTypes = printableMediaSubTypes;
    }

    public void setMaxPrintBodyBytes(int maxPrintBodyBytes) {
        this.maxPrintBodyBytes = maxPrintBodyBytes;
    }

    public void setServletRequestQueryTag(String servletRequestQueryTag) {
        this.servletRequestQueryTag = servletRequestQueryTag;
    }

    public void setServletRequestBodyTag(String servletRequestBodyTag) {
        this.servletRequestBodyTag = servletRequestBodyTag;
    }

    public void setTraceSpringMvcUrlPattern(boolean traceSpringMvcUrlPattern) {
        this.traceSpringMvcUrlPattern = traceSpringMvcUrlPattern;
    }

    public void setSpringMvcUrlPatternTag(String springMvcUrlPatternTag) {
        this.springMvcUrlPatternTag = springMvcUrlPatternTag;
    }

    public void setTraceRestTemplateRequestBody(boolean traceRestTemplateRequestBody) {
        this.traceRestTemplateRequestBody = traceRestTemplateRequestBody;
    }

    public void setHttpRequestBodyTag(String httpRequestBodyTag) {
        this.httpRequestBodyTag = httpRequestBodyTag;
    }

    public void setHttpRequestQueryTag(String httpRequestQueryTag) {
        this.httpRequestQueryTag = httpRequestQueryTag;
    }

    public void setExtraServletHeaderEnabled(boolean extraServletHeaderEnabled) {
        this.extraServletHeaderEnabled = extraServletHeaderEnabled;
    }

    public void setTagMultiHeaderSeparator(String tagMultiHeaderSeparator) {
        this.tagMultiHeaderSeparator = tagMultiHeaderSeparator;
    }

    public void setTraceTagHeaderMappings(Map<String, String> traceTagHeaderMappings) {
        this.traceTagHeaderMappings = traceTagHeaderMappings;
    }

    public void setMaskEnabled(boolean maskEnabled) {
        this.maskEnabled = maskEnabled;
    }

    public void setMaskUrlPaths(List<String> maskUrlPaths) {
        this.maskUrlPaths = maskUrlPaths;
    }

    public void setMaskReplacement(String maskReplacement) {
        this.maskReplacement = maskReplacement;
    }

    /**
     * Replaces the pattern without touching maskFields, so getMaskFields may then no longer
     * describe what is masked.
     */
    public void setMaskPattern(Pattern maskPattern) {
        this.maskPattern = maskPattern;
    }
}
