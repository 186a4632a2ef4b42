/*
 * Resolves each setting from two layers: a System property, read afresh on every lookup, and
 * otherwise the defaults that initialise loads into a shared snapshot. Getters without a default
 * go through required and throw until initialise has run. Getters with a default go through lookup
 * and also work before initialise or after release, seeing only System properties then. Numeric
 * getters with a default fall back on blank or unparsable text, while those without one throw
 * NumberFormatException.
 */
package com.lanrarix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The engine's settings: a System property of the same name wins over the
 * defaults in the lanrarix.properties resource. Lookups without a default need
 * {@link #initialise()} first; lookups with a default answer at any time.
 */
public class DMProperties {

    private static final String DEFAULTS_RESOURCE = "/lanrarix.properties";

    /**
     * Always replaced whole and never changed in place. It is volatile so that readers outside the
     * synchronized methods see the latest set or null.
     */
    private static volatile Properties properties;

    private DMProperties() {
    }

    public static synchronized void initialise() {
        Properties p = new Properties();
        try (InputStream in = DMProperties.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            // A missing resource leaves an empty set, so initialise still succeeds and only System
            // properties supply values.
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + DEFAULTS_RESOURCE, e);
        }
        properties = p;
    }

    public static synchronized void release() {
        properties = null;
    }

    public static boolean isInitialised() {
        return properties != null;
    }

    private static String lookup(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        // Read into a local once, so a release between the null check and the get cannot cause a
        // NullPointerException.
        Properties p = properties;
        return p == null ? null : p.getProperty(key);
    }

    private static String required(String key) {
        if (!isInitialised()) {
            throw new IllegalStateException("Properties not initialised, reading " + key);
        }
        return lookup(key);
    }

    public static String getString(String key) {
        return required(key);
    }

    public static String getString(String key, String defaultValue) {
        String value = lookup(key);
        return value == null ? defaultValue : value;
    }

    public static String[] getStringArray(String key, String separator) {
        String value = required(key);
        // A blank value gives an empty array. Pattern.quote makes the separator literal, so "a|b"
        // split on "|" gives "a" and "b". The pieces aren't trimmed.
        if (value == null || value.trim().length() == 0) {
            return new String[0];
        }
        return value.split(java.util.regex.Pattern.quote(separator));
    }

    public static boolean getBoolean(String key) {
        // Only "true", in any letter case, gives true. An unset key gives false.
        return Boolean.valueOf(trim(required(key)));
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = lookup(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim());
    }

    public static int getInt(String key) {
        return Integer.parseInt(trim(required(key)));
    }

    public static int getInt(String key, int defaultValue) {
        String value = lookup(key);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            // Example: "12x" or "99999999999" falls back to the default instead of throwing.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLong(String key) {
        return Long.parseLong(trim(required(key)));
    }

    public static long getLong(String key, long defaultValue) {
        String value = lookup(key);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * The setting's value as the processor makes it (the processor also gives the default).
     */
    public static String getString(String key, PropertyValueProcessor processor) {
        // The processor receives null for an unset key and decides the result itself. No
        // initialise is needed.
        return processor.process(key, lookup(key));
    }
}
