/*
 * Holds the web services' settings in a map that is replaced whole and never edited. initOffline
 * builds a new map and swaps it in through the volatile field, and the getters read whichever map
 * is current, answering the caller's default for a missing key. Before initOffline is called,
 * every getter answers its default.
 */
package com.lanrarix.web.service.init;

import java.util.HashMap;
import java.util.Map;

/**
 * The web services' settings: key/value pairs handed in at startup (services.properties, custom
 * properties and -D settings). A key that was not given answers the caller's default.
 */
public class ServiceProperties {

    private static volatile Map<String, String> properties = new HashMap<>();

    private ServiceProperties() {
    }

    /**
     * Replaces the settings with the given pairs (null for none), without contacting any other
     * service.
     */
    public static void initOffline(String[][] keyValuePairs) {
        Map<String, String> map = new HashMap<>();
        if (keyValuePairs != null) {
            for (String[] kv : keyValuePairs) {
                // Null pairs, pairs not of length two and null keys are skipped; a repeated key
                // keeps the later value, and a null value reads later as missing.
                if (kv != null && kv.length == 2 && kv[0] != null) {
                    map.put(kv[0], kv[1]);
                }
            }
        }
        properties = map;
    }

    public static String getString(String key, String defaultValue) {
        String value = properties.get(key);
        return value == null ? defaultValue : value;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.get(key);
        // Blank text gives the default; other text goes through Boolean.parseBoolean, so 'TRUE' is
        // true but 'yes' or '1' is false.
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static long getLong(String key, long defaultValue) {
        String value = properties.get(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
