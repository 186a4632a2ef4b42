/*
 * Exposes target under the single key alias by wrapping it in a one-entry map, which
 * ReflectiveDataProvider looks up exactly or ignoring case.
 */
package com.lanrarix.template.population;

import java.util.Collections;

/**
 * A Java object's data held under one key (the alias).
 */
public class KeyedReflectiveDataProvider extends ReflectiveDataProvider
{
    public KeyedReflectiveDataProvider(String alias, Object target, boolean forgiving)
    {
        super(Collections.singletonMap(alias, target), forgiving);
    }
}
