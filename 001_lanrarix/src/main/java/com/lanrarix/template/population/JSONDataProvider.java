/*
 * Holds data parsed from JSON in a MemoryDataProvider and writes any provider back out as JSON
 * text. toJSONString starts append, which writes a MemoryDataProvider's string keys, then its
 * image keys as placeholders, then its list keys, recursing into list items; other providers are
 * written by their toStringPretty. isPlainValue spots list items that JsonBuilder made from plain
 * array values, so they are written back as bare values. appendValue chooses between null, bare
 * booleans and quoted strings.
 */
package com.lanrarix.template.population;

import java.util.Set;

import org.json.JSONObject;

/**
 * Data read from JSON text (see JsonBuilder): objects are nested providers,
 * arrays are lists of providers (a plain value in an array is held under the
 * empty key, the item's "$this"), and plain values are strings.
 */
public class JSONDataProvider extends MemoryDataProvider
{
    private static final long serialVersionUID = 1L;

    /**
     * The provider's data as JSON text, keys in the order they were added. A
     * list item holding only the empty key is written as its plain value.
     */
    public static String toJSONString(DataProvider dp)
    {
        StringBuilder sb = new StringBuilder();
        append(sb, dp);
        return sb.toString();
    }

    private static void append(StringBuilder sb, DataProvider dp)
    {
        // A provider that is not a MemoryDataProvider cannot be walked key by key, so its own
        // pretty text is inserted as is.
        if (!(dp instanceof MemoryDataProvider))
        {
            sb.append(dp.toStringPretty());
            return;
        }
        MemoryDataProvider mdp = (MemoryDataProvider) dp;
        sb.append('{');
        boolean first = true;
        Set strings = mdp.getStringKeys();
        Set lists = mdp.getDataProviderKeys();
        if (strings != null)
        {
            for (Object k : strings)
            {
                String key = (String) k;
                // A key that also holds a list is written only once, as the list below.
                if (lists != null && lists.contains(key))
                {
                    continue;
                }
                first = comma(sb, first);
                sb.append(JSONObject.quote(key)).append(':');
                appendValue(sb, mdp, key);
            }
        }
        if (mdp.getImageKeys() != null)
        {
            for (Object k : mdp.getImageKeys())
            {
                first = comma(sb, first);
                // Image data is not written; each image key gets the placeholder string "[image]".
                sb.append(JSONObject.quote((String) k)).append(":\"[image]\"");
            }
        }
        if (lists != null)
        {
            for (Object k : lists)
            {
                String key = (String) k;
                first = comma(sb, first);
                sb.append(JSONObject.quote(key)).append(":[");
                for (int i = 0; i < mdp.getDataProviderCount(key); i++)
                {
                    if (i > 0)
                    {
                        sb.append(',');
                    }
                    DataProvider item = mdp.getDataProvider(key, i);
                    // An item holding only the empty key is written as its value, so reading [1,2]
                    // and writing it back gives ["1","2"], not [{"":"1"},{"":"2"}].
                    if (item instanceof MemoryDataProvider && isPlainValue((MemoryDataProvider) item))
                    {
                        appendValue(sb, (MemoryDataProvider) item, "");
                    }
                    else
                    {
                        append(sb, item);
                    }
                }
                sb.append(']');
            }
        }
        sb.append('}');
    }

    private static boolean isPlainValue(MemoryDataProvider item)
    {
        Set strings = item.getStringKeys();
        // Null key sets mean the item holds nothing of that kind; any list or image disqualifies
        // it.
        return strings != null && strings.size() == 1 && strings.contains("") && item.getDataProviderKeys() == null
                && item.getImageKeys() == null;
    }

    private static void appendValue(StringBuilder sb, MemoryDataProvider mdp, String key)
    {
        String value = mdp.getString(key);
        // A null value, such as one set from JSON null, is written as bare null.
        if (value == null)
        {
            sb.append("null");
        }
        else if (mdp.hasBooleanKey(key) && ("true".equals(value) || "false".equals(value)))
        {
            // Only a key set as a boolean whose text is exactly true or false is written unquoted;
            // every other value, numbers included, comes back as a quoted string.
            sb.append(value);
        }
        else
        {
            // JSONObject.quote adds the quotes and escapes the characters JSON does not allow raw.
            sb.append(JSONObject.quote(value));
        }
    }

    /**
     * Always returns false, so callers assign the result to first: the first call adds nothing and
     * every later call adds a comma.
     */
    private static boolean comma(StringBuilder sb, boolean first)
    {
        if (!first)
        {
            sb.append(',');
        }
        return false;
    }
}
