/*
 * Holds two lookup tables of renderers, one keyed by name and one by value class. The static
 * defaults are copied into each registry when it is constructed, so defaults set later reach only
 * registries created after that. Both lookups read the registry's own copy and return null when
 * nothing matches.
 */
package com.lanrarix.template.population.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the FieldRenderer for a field: by the renderer name the field gives,
 * else by the class of its value. A registry starts with the defaults set on
 * the class.
 */
public class RendererRegistry
{
    private static final Map<String, FieldRenderer> DEFAULTS_BY_NAME = new ConcurrentHashMap<String, FieldRenderer>();
    private static final Map<Class<?>, FieldRenderer> DEFAULTS_BY_CLASS = new ConcurrentHashMap<Class<?>, FieldRenderer>();

    /**
     * Concurrent maps let several threads look renderers up at once without extra locking.
     */
    private final Map<String, FieldRenderer> byName = new ConcurrentHashMap<String, FieldRenderer>(DEFAULTS_BY_NAME);
    private final Map<Class<?>, FieldRenderer> byClass = new ConcurrentHashMap<Class<?>, FieldRenderer>(DEFAULTS_BY_CLASS);

    public static void setDefaultRendererByName(String name, FieldRenderer renderer)
    {
        DEFAULTS_BY_NAME.put(name, renderer);
    }

    public static void setDefaultRendererByClass(Class<?> type, FieldRenderer renderer)
    {
        DEFAULTS_BY_CLASS.put(type, renderer);
    }

    public FieldRenderer findByName(String name)
    {
        // The null check is needed because ConcurrentHashMap throws NullPointerException for a
        // null key.
        return name == null ? null : byName.get(name);
    }

    /**
     * The class itself is looked up first, then its interfaces, then the same
     * for each superclass in turn.
     */
    public FieldRenderer findByClass(Class<?> type)
    {
        // Only the interfaces each class declares directly are tried, not the interfaces those
        // extend. Example: for ArrayList the order is ArrayList, then List, RandomAccess,
        // Cloneable, Serializable, then AbstractList, so a renderer on List wins over one on
        // AbstractList. A null type skips the loop and gives null.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            FieldRenderer renderer = byClass.get(c);
            if (renderer != null)
            {
                return renderer;
            }
            for (Class<?> i : c.getInterfaces())
            {
                renderer = byClass.get(i);
                if (renderer != null)
                {
                    return renderer;
                }
            }
        }
        return null;
    }
}
