package com.lanrarix.util.properties;

/**
 * Supplies settings for one piece of work (for example one template being stored), so that a
 * caller can override the engine-wide values.
 */
public interface PropertiesProvider {

    /**
     * The boolean value of the named setting, or the default when it is not set.
     */
    boolean getBoolean(String key, boolean defaultValue);
}
