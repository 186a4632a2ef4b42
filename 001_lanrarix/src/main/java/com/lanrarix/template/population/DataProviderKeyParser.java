/*
 * Turns a dotted key into a chain of DataProviderCall links by recursing on the text after each
 * dot. The whole key travels along only for error messages. A key with no dots or brackets becomes
 * a single link.
 */
package com.lanrarix.template.population;

/**
 * Parses a data key such as "order.items[2].price" into its chain of elements.
 */
public class DataProviderKeyParser
{
    private DataProviderKeyParser()
    {
    }

    public static DataProviderCall parse(String key) throws DataProviderKeyException
    {
        return parse(key, key);
    }

    private static DataProviderCall parse(String key, String whole) throws DataProviderKeyException
    {
        // Splits at the first dot only; the remainder is parsed by the recursive call.
        int dot = key.indexOf('.');
        String part = dot == -1 ? key : key.substring(0, dot);
        // The rest is parsed before this part is checked, so errors in later parts are reported
        // first. In "[1].x[y]" the bad index of x[y] is reported, not the empty element before it.
        DataProviderCall child = dot == -1 ? null : parse(key.substring(dot + 1), whole);
        int index = 0;
        int open = part.indexOf('[');
        if (open != -1)
        {
            // "a[" fails on the end test and "[1]" fails on the position test, while "a[1]"
            // passes.
            if (!part.endsWith("]") || open == 0)
            {
                throw new DataProviderKeyException("Key: [" + whole + "] is invalid at [" + part + "].");
            }
            try
            {
                // Spaces inside the brackets are allowed: "a[ 3 ]" gives 3. "a[1][2]" reaches
                // parseInt with "1][2", and "a[99999999999]" overflows int; both raise
                // NumberFormatException and become the invalid-index error.
                index = Integer.parseInt(part.substring(open + 1, part.length() - 1).trim());
            }
            catch (NumberFormatException e)
            {
                throw new DataProviderKeyException("Key: [" + whole + "] has an invalid index at [" + part + "].");
            }
            if (index < 0)
            {
                throw new DataProviderKeyException("Key: [" + whole + "] has a negative index at [" + part + "].");
            }
            part = part.substring(0, open);
        }
        // Only parts with their own dot or bracket are checked. "a..b" fails here, but an empty
        // key, or the text after a trailing dot as in "a.", yields an element with an empty name.
        if (part.length() == 0 && (dot != -1 || open != -1))
        {
            throw new DataProviderKeyException("Key: [" + whole + "] has an empty element.");
        }
        // For "order.items[2].price" the chain is order(0), then items(2), then price(0).
        return new DataProviderCall(part, index, child);
    }
}
