/*
 * Treats several DataProvider instances as one. Lookups go through the providers in insertion
 * order, and the first whose matching has method is true answers. Each value kind is searched on
 * its own, so a provider holding a key only as a boolean is skipped by getString. When no provider
 * holds a key the results are null, false or 0. toStringPretty merges by the same first-wins rule,
 * and cleanup passes to every provider that is Cleanable.
 */
package com.lanrarix.template.population;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several providers seen as one: a key is answered by the first provider, in
 * the order added, that holds it.
 */
public class CompoundDataProvider implements DataProvider, Cleanable
{
    /**
     * Insertion order is lookup priority. A provider may be added more than once, and it is then
     * simply asked more than once.
     */
    private final List<DataProvider> providers = new ArrayList<DataProvider>();

    public void addDataProvider(DataProvider provider)
    {
        providers.add(provider);
    }

    public DataProvider getLastDataProvider()
    {
        // Null when no provider has been added.
        return providers.isEmpty() ? null : providers.get(providers.size() - 1);
    }

    /**
     * Asks only the first provider whose hasStringKey is true. Later providers holding the same
     * key are never reached.
     */
    public String getString(String key)
    {
        for (DataProvider p : providers)
        {
            if (p.hasStringKey(key))
            {
                return p.getString(key);
            }
        }
        return null;
    }

    public boolean hasStringKey(String key)
    {
        for (DataProvider p : providers)
        {
            if (p.hasStringKey(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * False both when no provider holds the key and when the holder's value is false; use
     * hasBooleanKey to tell these apart.
     */
    public boolean getBoolean(String key)
    {
        for (DataProvider p : providers)
        {
            if (p.hasBooleanKey(key))
            {
                return p.getBoolean(key);
            }
        }
        return false;
    }

    public boolean hasBooleanKey(String key)
    {
        for (DataProvider p : providers)
        {
            if (p.hasBooleanKey(key))
            {
                return true;
            }
        }
        return false;
    }

    public InputStream getImage(String key)
    {
        for (DataProvider p : providers)
        {
            if (p.hasImageKey(key))
            {
                return p.getImage(key);
            }
        }
        return null;
    }

    public boolean hasImageKey(String key)
    {
        for (DataProvider p : providers)
        {
            if (p.hasImageKey(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The first provider holding the key gives the whole count; counts are not summed. With A
     * holding 2 entries under "rows" and B holding 5, the result is 2.
     */
    public int getDataProviderCount(String key)
    {
        for (DataProvider p : providers)
        {
            if (p.hasDataProviderKey(key))
            {
                return p.getDataProviderCount(key);
            }
        }
        return 0;
    }

    public boolean hasDataProviderKey(String key)
    {
        for (DataProvider p : providers)
        {
            if (p.hasDataProviderKey(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first provider holding the key is asked, even when index lies beyond its own list.
     * In the example above, index 3 goes to A alone.
     */
    public DataProvider getDataProvider(String key, int index)
    {
        for (DataProvider p : providers)
        {
            if (p.hasDataProviderKey(key))
            {
                return p.getDataProvider(key, index);
            }
        }
        return null;
    }

    /**
     * The providers' JSON objects merged; an earlier provider's key wins.
     */
    public String toStringPretty()
    {
        JSONObject merged = new JSONObject();
        StringBuilder other = new StringBuilder();
        for (DataProvider p : providers)
        {
            String text = p.toStringPretty();
            try
            {
                // Text that does not parse as a JSON object raises JSONException and is collected
                // in other instead of being merged.
                JSONObject o = new JSONObject(text);
                for (Iterator<String> it = o.keys(); it.hasNext();)
                {
                    String k = it.next();
                    // First wins: with A giving {"x":1} and B giving {"x":2,"y":3}, the merged
                    // result is {"x":1,"y":3}.
                    if (!merged.has(k))
                    {
                        merged.put(k, o.get(k));
                    }
                }
            }
            catch (JSONException e)
            {
                // Kept whole, one provider's text per line, in provider order.
                other.append(text).append('\n');
            }
        }
        // Indented by 2. With no providers, or none giving JSON, the merged part is "{}".
        return merged.toString(2) + (other.length() == 0 ? "" : "\n" + other);
    }

    public void cleanup()
    {
        for (DataProvider p : providers)
        {
            // Providers that are not Cleanable are skipped.
            if (p instanceof Cleanable)
            {
                ((Cleanable) p).cleanup();
            }
        }
    }
}
