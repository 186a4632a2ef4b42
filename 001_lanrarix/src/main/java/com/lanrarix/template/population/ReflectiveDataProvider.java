/*
 * Answers every DataProvider question by reflecting on one target object. lookup handles the empty
 * key, a null target and the forgiving rule, then records each value found with the
 * DataProvisionMetaDataCollector. read resolves a key against map entries, then array length, then
 * methods and public fields. Calls with parameters depend on the NameTerm the collector holds, so
 * a key is called with arguments only when that term names it. List keys wrap each element in a
 * new provider with the same forgiving setting, so the object is walked lazily and nothing is
 * cached.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.analysis.ParsedField.NameTerm;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.util.DMProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Data read from a Java object: a key names a bean property (getX()/isX()), a
 * public field, a method without parameters, or a map entry. A method call
 * with parameters ("indexOf('x')") is made when the term being looked up says
 * so. Collections and arrays are lists of providers; other values are read by
 * their toString(). The empty key is the object itself.
 */
public class ReflectiveDataProvider implements DataProvider
{
    /**
     * Default for getInstance(Object), read once when the class loads, with true passed as the
     * fallback.
     */
    private static final boolean FORGIVING = DMProperties.getBoolean("lanrarix.populator.lookup.java.forgiving", true);
    /**
     * Sentinel that tells a key naming nothing apart from a key whose value is null; it is turned
     * into null or an exception before leaving this class.
     */
    private static final Object NOT_FOUND = new Object();

    private final Object target;
    private final boolean forgiving;

    /**
     * Protected so that subclasses such as KeyedReflectiveDataProvider can choose the target;
     * others go through getInstance.
     */
    protected ReflectiveDataProvider(Object target, boolean forgiving)
    {
        this.target = target;
        this.forgiving = forgiving;
    }

    public static DataProvider getInstance(Object target)
    {
        return getInstance(target, FORGIVING);
    }

    /**
     * @param forgiving false: a key naming nothing on the object throws
     *        DataProvisionNotFoundException; true: it reads as no value
     */
    public static DataProvider getInstance(Object target, boolean forgiving)
    {
        return new ReflectiveDataProvider(target, forgiving);
    }

    /**
     * A provider over a plain value, so that methods can be called on it.
     */
    public static DataProvider getWrappedInstance(String value)
    {
        // Always forgiving, so a method name the value lacks reads as null instead of throwing.
        return new ReflectiveDataProvider(value, true);
    }

    /**
     * Reads the key, recording the value found in the DataProvisionMetaDataCollector.
     */
    private Object lookup(String key)
    {
        Object value;
        // The empty key is the target itself, even when the target is null, so it never counts as
        // missing.
        if (key == null || key.length() == 0)
        {
            value = target;
        }
        else if (target == null)
        {
            value = NOT_FOUND;
        }
        else
        {
            value = read(key);
        }
        if (value == NOT_FOUND)
        {
            // Strict mode throws for a missing key, including every non-empty key on a null
            // target; forgiving mode returns null and records nothing.
            if (!forgiving)
            {
                throw new DataProvisionNotFoundException("Cannot find \"" + key + "\" on "
                        + (target == null ? "null" : target.getClass().getName()),
                        target == null ? null : target.getClass(), target);
            }
            return null;
        }
        // Only found values are recorded, null ones included, along with the value's class and the
        // target's class.
        DataProvisionMetaDataCollector.setValue(value, value == null ? null : value.getClass(),
                target == null ? null : target.getClass(), target);
        return value;
    }

    private Object read(String key)
    {
        if (target instanceof Map)
        {
            // An exact key wins; otherwise the first key whose toString equals the key ignoring
            // case is used, in the map's iteration order. A key matching neither falls through to
            // reflection on the map object itself, so "size" or "empty" still resolve through its
            // methods.
            Map map = (Map) target;
            if (map.containsKey(key))
            {
                return map.get(key);
            }
            for (Object k : map.keySet())
            {
                if (k != null && k.toString().equalsIgnoreCase(key))
                {
                    return map.get(k);
                }
            }
        }
        // Arrays have no length method, so both "length" and "size" are answered here.
        if (target.getClass().isArray() && ("length".equals(key) || "size".equals(key)))
        {
            return Array.getLength(target);
        }
        NameTerm term = DataProvisionMetaDataCollector.get().getNameTerm();
        // Arguments are used only when the current term is a method call whose lookup name is this
        // key. For a term like indexOf('x'), the key indexOf gets params ['x'], while any other
        // key read in the same lookup is treated as a property.
        String[] params = term != null && term.isMethodName() && key.equals(term.getLookupName())
                ? term.getMethodParams() : null;
        try
        {
            if (params == null)
            {
                // Tries getX, then isX, then the key itself as a method name: for key "name" that
                // is getName(), isName(), then name(); public fields, matched by exact name, come
                // only after all three fail.
                String cap = Character.toUpperCase(key.charAt(0)) + key.substring(1);
                for (String name : new String[] { "get" + cap, "is" + cap, key })
                {
                    Method m = method(name, 0);
                    if (m != null)
                    {
                        return m.invoke(target);
                    }
                }
                for (Field f : target.getClass().getFields())
                {
                    if (f.getName().equals(key))
                    {
                        return f.get(target);
                    }
                }
                return NOT_FOUND;
            }
            // After the overload is chosen, each parameter text is converted to its Java type; a
            // conversion failure is a RuntimeException and becomes a DataProvisionFetchException
            // below.
            Method m = method(key, params);
            if (m == null)
            {
                return NOT_FOUND;
            }
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++)
            {
                args[i] = argument(params[i], m.getParameterTypes()[i]);
            }
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            // An exception thrown by the invoked method is unwrapped, so the message and cause
            // name the real error.
            throw new DataProvisionFetchException("Cannot read \"" + key + "\": " + e.getCause(), e.getCause(),
                    target.getClass(), target);
        }
        catch (IllegalAccessException | RuntimeException e)
        {
            // Access and runtime failures, including argument text that will not convert, are
            // reported as a fetch error instead of a missing key, so even forgiving mode throws
            // here.
            throw new DataProvisionFetchException("Cannot read \"" + key + "\": " + e, e, target.getClass(), target);
        }
    }

    /** A public method of the name taking count parameters, reached through a public type. */
    private Method method(String name, int count)
    {
        // getMethods lists public methods, inherited ones included; the first match in its order
        // is used, and void or static methods never match.
        for (Method m : target.getClass().getMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == count && m.getReturnType() != void.class
                    && !Modifier.isStatic(m.getModifiers()))
            {
                // A public method declared in a non-public class cannot be invoked reflectively
                // without setAccessible, for example the methods of a private collection
                // implementation.
                if (!Modifier.isPublic(m.getDeclaringClass().getModifiers()))
                {
                    m.setAccessible(true);
                }
                return m;
            }
        }
        return null;
    }

    /** Like method(name, count), preferring an overload whose parameter types suit the parameters. */
    private Method method(String name, String[] params)
    {
        for (Method m : target.getClass().getMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == params.length && m.getReturnType() != void.class
                    && !Modifier.isStatic(m.getModifiers()) && fits(params, m.getParameterTypes()))
            {
                if (!Modifier.isPublic(m.getDeclaringClass().getModifiers()))
                {
                    m.setAccessible(true);
                }
                return m;
            }
        }
        // When no overload fits, the first method with the right parameter count is taken anyway
        // and argument conversion then decides; a failure there surfaces from read as a fetch
        // error.
        return method(name, params.length);
    }

    private static boolean fits(String[] params, Class<?>[] types)
    {
        for (int i = 0; i < params.length; i++)
        {
            String p = params[i].trim();
            // Text counts as quoted only when it is at least two characters long and starts and
            // ends with the same quote character.
            boolean quoted = p.length() > 1 && (p.charAt(0) == '\'' || p.charAt(0) == '"')
                    && p.charAt(p.length() - 1) == p.charAt(0);
            Object a;
            try
            {
                a = argument(params[i], types[i]);
            }
            catch (RuntimeException e)
            {
                return false;
            }
            // Quoted text may only go to a String or char parameter, while a bare number may still
            // match a String parameter. Example: indexOf('x') on a String picks indexOf(String),
            // since Integer.valueOf("x") fails for the int overload.
            if (quoted && !(a instanceof String || a instanceof Character))
            {
                return false;
            }
            if (a instanceof String && !types[i].isAssignableFrom(String.class))
            {
                return false;
            }
        }
        return true;
    }

    /** A method parameter as written in the field: 'text' (quotes dropped) or a number. */
    private static Object argument(String param, Class<?> type)
    {
        String p = param.trim();
        // Quotes are dropped only when they match at both ends, so 'x" keeps both.
        if (p.length() > 1 && (p.charAt(0) == '\'' || p.charAt(0) == '"') && p.charAt(p.length() - 1) == p.charAt(0))
        {
            p = p.substring(1, p.length() - 1);
        }
        // Only int, long, double, boolean and char parameters are converted; a parameter of any
        // other type receives the text.
        if (type == int.class || type == Integer.class)
        {
            return Integer.valueOf(p);
        }
        if (type == long.class || type == Long.class)
        {
            return Long.valueOf(p);
        }
        if (type == double.class || type == Double.class)
        {
            return Double.valueOf(p);
        }
        if (type == boolean.class || type == Boolean.class)
        {
            // Boolean.valueOf gives true only for "true" in any case; any other text is false,
            // never an error.
            return Boolean.valueOf(p);
        }
        if (type == char.class || type == Character.class)
        {
            // Only the first character is kept; empty text throws here, which fits treats as no
            // match.
            return p.charAt(0);
        }
        return p;
    }

    public String getString(String key)
    {
        Object value = lookup(key);
        // Any found value, collections included, is rendered with toString.
        return value == null ? null : value.toString();
    }

    public boolean hasStringKey(String key)
    {
        try
        {
            // Uses read directly, so a check neither records a value nor throws in strict mode,
            // and a key whose getter throws counts as absent. The empty key exists whenever the
            // target is non-null.
            return target != null && (key.length() == 0 || read(key) != NOT_FOUND);
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    public boolean getBoolean(String key)
    {
        Object value = lookup(key);
        // A Boolean is used as is; other values are true only when their trimmed text is "true" in
        // any case, e.g. " TRUE " gives true and "yes" gives false.
        return value instanceof Boolean ? ((Boolean) value).booleanValue()
                : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public boolean hasBooleanKey(String key)
    {
        // Boolean, image and list keys all exist exactly when a string key would, since any value
        // can be read as each of them.
        return hasStringKey(key);
    }

    public InputStream getImage(String key)
    {
        Object value = lookup(key);
        // Only streams, byte arrays and files give an image; any other value, a path string
        // included, gives null.
        try
        {
            if (value instanceof InputStream)
            {
                // The value's own stream is returned, so reading it consumes it for later lookups
                // of the same key.
                return (InputStream) value;
            }
            if (value instanceof byte[])
            {
                return new ByteArrayInputStream((byte[]) value);
            }
            if (value instanceof File)
            {
                // A new stream is opened on each call; closing it is left to the caller.
                return new FileInputStream((File) value);
            }
        }
        catch (FileNotFoundException e)
        {
            throw new DataProvisionFetchException("Cannot read image \"" + key + "\": " + e.getMessage(), e,
                    target.getClass(), target);
        }
        return null;
    }

    public boolean hasImageKey(String key)
    {
        return hasStringKey(key);
    }

    /**
     * A collection or array gives its size, another value 1, no value 0.
     */
    public int getDataProviderCount(String key)
    {
        Object value = lookup(key);
        if (value == null)
        {
            return 0;
        }
        if (value instanceof Collection)
        {
            return ((Collection) value).size();
        }
        if (value.getClass().isArray())
        {
            return Array.getLength(value);
        }
        return 1;
    }

    public boolean hasDataProviderKey(String key)
    {
        return hasStringKey(key);
    }

    public DataProvider getDataProvider(String key, int index)
    {
        Object value = lookup(key);
        // Negative indexes and missing values give null rather than an exception.
        if (value == null || index < 0)
        {
            return null;
        }
        if (value instanceof List)
        {
            List list = (List) value;
            return index < list.size() ? new ReflectiveDataProvider(list.get(index), forgiving) : null;
        }
        if (value instanceof Collection)
        {
            // Collections without index access are iterated up to the index on each call, so
            // walking all n items costs on the order of n squared steps.
            Iterator it = ((Collection) value).iterator();
            for (int i = 0; it.hasNext(); i++)
            {
                Object item = it.next();
                if (i == index)
                {
                    return new ReflectiveDataProvider(item, forgiving);
                }
            }
            return null;
        }
        if (value.getClass().isArray())
        {
            return index < Array.getLength(value) ? new ReflectiveDataProvider(Array.get(value, index), forgiving)
                    : null;
        }
        // A single value acts as a one-item list, matching the count of 1 from
        // getDataProviderCount.
        return index == 0 ? new ReflectiveDataProvider(value, forgiving) : null;
    }

    public String toStringPretty()
    {
        // Beans and maps become a JSON object indented by two spaces; anything JSONObject.wrap
        // turns into something else, such as an array for a collection, falls back to
        // String.valueOf.
        Object json = JSONObject.wrap(target);
        return json instanceof JSONObject ? ((JSONObject) json).toString(2) : String.valueOf(target);
    }
}
