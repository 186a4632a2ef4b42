/*
 * Write side of DataProvider: the scalar setters store a value by key, while addDataProvider grows
 * an ordered list of child providers under a key.
 */
package com.lanrarix.template.population;

import java.io.File;
import java.io.InputStream;

/**
 * A DataProvider whose values can be set.
 */
public interface MutableDataProvider extends DataProvider
{
    void setString(String key, String value);

    void setBoolean(String key, boolean value);

    void setImage(String key, File file);

    void setImage(String key, InputStream stream);

    /**
     * Appends the provider to the list held under the key.
     */
    void addDataProvider(String key, DataProvider dataProvider);
}
