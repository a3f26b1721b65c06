/*
 * Wraps a servlet request and holds its body as a byte array, so each reader gets the full body.
 * The parameter map is built once on first use and reused. getParameter, getParameterNames and
 * getParameterValues all read from it, so query and form values stay consistent.
 */
package cn.calrania.tracing.component.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;

/**
 * Reads the request body once and serves it again on each getInputStream or getReader call. As the
 * container no longer sees the body, the parameters of a form body are parsed from the copy.
 */
public class MultiReadableHttpServletRequest extends HttpServletRequestWrapper {

    private final byte[] body;
    private Map<String, String[]> parameters;

    public MultiReadableHttpServletRequest(HttpServletRequest request) throws IOException {
        super(request);
        // Drains the wrapped request's stream, so anything wanting the body must read it through
        // this wrapper; the whole body is held in memory.
        this.body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream per call, so each reader starts at byte 0 regardless of earlier reads.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            @Override
            public boolean isFinished() {
                // available() is the count of unread bytes, so an empty body is finished at once.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                // Only blocking reads are offered; asynchronous reading with a listener is
                // refused.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        if (parameters == null) {
            Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
            // includes compares only type and subtype, so a content type with a charset parameter
            // still matches.
            if (getContentType() != null && MediaType.APPLICATION_FORM_URLENCODED.includes(MediaType.parseMediaType(getContentType()))) {
                try {
                    // split keeps empty pieces before or between separators; e.g. a=1&&b=2 yields
                    // an empty middle piece, which is skipped.
                    for (String pair : new String(body, charset()).split("&")) {
                        if (pair.isEmpty()) {
                            continue;
                        }
                        int idx = pair.indexOf('=');
                        String name = URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), charset());
                        // A piece without = gets an empty value, e.g. flag maps to an empty
                        // string; URLDecoder also turns + into a space.
                        String value = idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), charset());
                        // Repeated names append, container values first: query a=1 with body a=2
                        // gives [1, 2].
                        map.merge(name, new String[] {value}, (a, b) -> {
                            String[] values = Arrays.copyOf(a, a.length + 1);
                            values[a.length] = b[0];
                            return values;
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    // Reached when the request names a charset the JVM does not know.
                    throw new IllegalStateException(e);
                }
            }
            parameters = Collections.unmodifiableMap(map);
        }
        return parameters;
    }

    @Override
    public String getParameter(String name) {
        String[] values = getParameterMap().get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return getParameterMap().get(name);
    }

    private String charset() {
        // the servlet default when the request names none
        return getCharacterEncoding() != null ? getCharacterEncoding() : StandardCharsets.ISO_8859_1.name();
    }
}
