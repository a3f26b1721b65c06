package cn.calrania.tracing.helper;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Masks the values of named fields, both in "field=value" pairs (query strings, form bodies) and
 * in JSON "field":"value" members. Only the value is replaced.
 */
public final class MaskHelper {

    /**
     * The group of a mask pattern that holds the value.
     */
    public static final int DEFAULT_REPLACE_GROUP = 1;

    private MaskHelper() {
    }

    public static Pattern buildMaskPattern(Set<String> fields) {
        if (fields.isEmpty()) {
            // matches nothing
            return Pattern.compile("(?!)()");
        }
        String names = fields.stream().map(Pattern::quote).collect(Collectors.joining("|"));
        // field=value up to the next '&', or "field":"value" up to the closing quote
        return Pattern.compile("(?:(?:^|(?<=[?&]))(?:" + names + ")=|\"(?:" + names + ")\"\\s*:\\s*\")"
                + "((?<==)[^&]+|(?<=\")(?:\\\\.|[^\"\\\\])+)");
    }

    public static String maskQueryString(String data, Pattern pattern, int group, String replacement) {
        Matcher matcher = pattern.matcher(data);
        StringBuilder masked = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            masked.append(data, last, matcher.start(group)).append(replacement);
            last = matcher.end(group);
        }
        return masked.append(data, last, data.length()).toString();
    }
}
