/*
 * Passes every boolean lookup, key and default, straight to the engine-wide
 * DMProperties.getBoolean, so it adds no overrides of its own.
 */
package com.lanrarix.util.properties;

import com.lanrarix.util.DMProperties;

/**
 * A provider with no overrides of its own: every setting comes from the engine settings
 * ({@link DMProperties}).
 */
public class SimplePropertiesProvider implements PropertiesProvider {

    public SimplePropertiesProvider() {
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return DMProperties.getBoolean(key, defaultValue);
    }
}
