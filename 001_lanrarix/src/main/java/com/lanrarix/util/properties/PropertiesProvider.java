package com.lanrarix.util.properties;

/**
 * Settings handed to a store with a template, overriding the engine's properties for it.
 */
public interface PropertiesProvider {

	boolean getBoolean(String key, boolean defaultValue);
}
