/*
 * Lookup contract through which template population reads its data. Each get method has a has
 * method, so a caller such as CompoundDataProvider can test a key of one value kind before reading
 * it. Nested lists are addressed by key plus index.
 */
package com.lanrarix.template.population;

import java.io.InputStream;

/**
 * The data a template is populated with: string, boolean and image values by
 * key, and lists of nested providers by key. Lookups of a key that is not
 * held give null (or false, or 0); a provider may instead throw the unchecked
 * DataProvisionNotFoundException or DataProvisionFetchException.
 */
public interface DataProvider
{
    String getString(String key);

    boolean hasStringKey(String key);

    boolean getBoolean(String key);

    boolean hasBooleanKey(String key);

    InputStream getImage(String key);

    boolean hasImageKey(String key);

    /**
     * @return the number of nested providers held under the key
     */
    int getDataProviderCount(String key);

    /**
     * Tells a key with an empty list apart from an absent key, since getDataProviderCount can
     * return 0 for both.
     */
    boolean hasDataProviderKey(String key);

    /**
     * @return the nested provider at the index (from 0) under the key, or null
     */
    DataProvider getDataProvider(String key, int index);

    /**
     * @return the data as indented JSON text
     */
    String toStringPretty();
}
