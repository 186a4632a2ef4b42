/*
 * Its one method maps a setting's key and raw configured value to the value to use;
 * implementations such as the date format processor supply the fallback.
 */
package com.lanrarix.util;

/**
 * Turns the configured value of a setting (null when not set) into the value to use, for settings
 * whose default depends on checking the value.
 */
public interface PropertyValueProcessor {

    String process(String key, String value);
}
