/*
 * Checks a configured date pattern by building a SimpleDateFormat from it, and falls back to a
 * fixed pattern when the value is blank or rejected; one shared instance serves every caller
 * because it keeps no state.
 */
package com.lanrarix.util;

import java.text.SimpleDateFormat;

/**
 * For date format settings: keeps a configured value that is a valid date pattern and otherwise
 * gives the default, an ISO 8601 UTC timestamp pattern.
 */
public class DefaultDateFormatPropertyValueProcessor implements PropertyValueProcessor {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final DefaultDateFormatPropertyValueProcessor INSTANCE = new DefaultDateFormatPropertyValueProcessor();

    public static DefaultDateFormatPropertyValueProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public String process(String key, String value) {
        if (StringUtilities.isEmpty(value)) {
            return DEFAULT_FORMAT;
        }
        // Building the formatter is the only check: a pattern with an unknown letter such as
        // "yyyy-qq" throws IllegalArgumentException and gives the default, while a valid pattern
        // comes back trimmed.
        try {
            new SimpleDateFormat(value.trim());
            return value.trim();
        } catch (IllegalArgumentException e) {
            return DEFAULT_FORMAT;
        }
    }
}
