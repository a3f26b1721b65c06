package cn.calrania.tracing.helper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

public final class HttpBodyTraceHelper {

    private HttpBodyTraceHelper() {
    }

    /**
     * True when the content type parses and its subtype is one of the printable subtypes.
     */
    public static boolean isContentTypePrintable(List<String> printableMediaSubTypes, String contentType) {
        if (printableMediaSubTypes == null || !StringUtils.hasText(contentType)) {
            return false;
        }
        try {
            String subtype = MediaType.parseMediaType(contentType).getSubtype();
            return printableMediaSubTypes.stream().anyMatch(subtype::equalsIgnoreCase);
        } catch (InvalidMediaTypeException e) {
            return false;
        }
    }

    /**
     * Decodes at most maxBytes bytes of data in the given charset (UTF-8 when none is given).
     */
    public static String getContentAsString(byte[] data, int maxBytes, String charsetName) throws UnsupportedEncodingException {
        int length = Math.min(data.length, Math.max(maxBytes, 0));
        return new String(data, 0, length, charsetName != null ? charsetName : StandardCharsets.UTF_8.name());
    }
}
