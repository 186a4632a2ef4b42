/*
 * Walks a parsed org.json object and copies it into a JSONDataProvider. fill visits each key of an
 * object, and put decides by the value's type: objects become child providers, and arrays add one
 * list item per element. Booleans are set as booleans, JSON null as a null string, and everything
 * else passes through the string interceptors. The recursion between fill and put follows the JSON
 * nesting, using the same interceptors throughout.
 */
package com.lanrarix.template.population;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a JSONDataProvider from JSON text.
 */
public class JsonBuilder
{
    private JsonBuilder()
    {
    }

    /**
     * @param json a JSON object
     * @param dp the provider to fill
     * @param interceptors applied to each plain value, as DataProviderBuilder does
     * @return dp
     * @throws JSONException with the parser's message when the text is not a JSON object
     */
    public static JSONDataProvider buildFromJSONString(String json, JSONDataProvider dp,
            StringInterceptor[] interceptors) throws JSONException
    {
        // Parsing happens first, so text that is not an object throws before dp is changed.
        fill(dp, new JSONObject(json), interceptors);
        return dp;
    }

    private static void fill(JSONDataProvider dp, JSONObject object, StringInterceptor[] interceptors)
    {
        for (Iterator<String> it = object.keys(); it.hasNext();)
        {
            String key = it.next();
            put(dp, key, object.get(key), interceptors);
        }
    }

    private static void put(JSONDataProvider dp, String key, Object value, StringInterceptor[] interceptors)
    {
        if (value instanceof JSONObject)
        {
            // A nested object becomes a one-item list under its key.
            JSONDataProvider child = new JSONDataProvider();
            fill(child, (JSONObject) value, interceptors);
            dp.addDataProvider(key, child);
        }
        else if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            // An empty array adds nothing, so the key is then absent; every element goes to the
            // same key in array order. Example: {"a":[1,{"b":2}]} gives two items under a, one
            // holding "" = "1" and one holding b = "2".
            for (int i = 0; i < array.length(); i++)
            {
                Object item = array.get(i);
                if (item instanceof JSONObject)
                {
                    put(dp, key, item, interceptors);
                }
                else
                {
                    // a plain value (or an array) in an array is the item's own value
                    JSONDataProvider child = new JSONDataProvider();
                    // Putting the element under the empty key means a nested array becomes a list
                    // under "" in the child.
                    put(child, "", item, interceptors);
                    dp.addDataProvider(key, child);
                }
            }
        }
        else if (value instanceof Boolean)
        {
            dp.setBoolean(key, ((Boolean) value).booleanValue());
        }
        else if (JSONObject.NULL.equals(value))
        {
            dp.setString(key, null);
        }
        else
        {
            // Numbers and strings alike are stored as their toString text.
            DataProviderBuilder.addStringCheckInterceptors(dp, key, value.toString(), interceptors);
        }
    }
}
