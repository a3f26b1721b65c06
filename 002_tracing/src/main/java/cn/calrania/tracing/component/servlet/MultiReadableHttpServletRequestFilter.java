package cn.calrania.tracing.component.servlet;

import cn.calrania.tracing.ExtraTracingProperties;
import cn.calrania.tracing.helper.HttpBodyTraceHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Wraps each request whose body is to be traced in a {@link MultiReadableHttpServletRequest}, so
 * that the body can be tagged and still be read by the handler. Runs last among the filters.
 */
public class MultiReadableHttpServletRequestFilter extends OncePerRequestFilter {

    private final ExtraTracingProperties properties;

    public MultiReadableHttpServletRequestFilter(ExtraTracingProperties properties) {
        this.properties = properties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        if (properties.isTraceServletRequestBody()
                && HttpBodyTraceHelper.isContentTypePrintable(properties.getPrintableMediaSubTypes(), request.getContentType())) {
            request = new MultiReadableHttpServletRequest(request);
        }
        filterChain.doFilter(request, response);
    }
}
