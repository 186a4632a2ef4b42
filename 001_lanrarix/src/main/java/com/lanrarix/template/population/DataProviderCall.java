/*
 * Immutable link of a parsed key chain. DataProviderKeyParser builds it back to front, so each
 * element holds the one after it.
 */
package com.lanrarix.template.population;

/**
 * One element of a key such as "a.b[1].c": the element name, its index (0
 * when none is given) and the element after it.
 */
public class DataProviderCall
{
    private final String element;
    /**
     * "a" and "a[0]" both give 0, so the two forms cannot be told apart once parsed.
     */
    private final int index;
    /**
     * Null for the last element of the key.
     */
    private final DataProviderCall child;

    public DataProviderCall(String element, int index, DataProviderCall child)
    {
        this.element = element;
        this.index = index;
        this.child = child;
    }

    public String getElement()
    {
        return element;
    }

    public int getIndex()
    {
        return index;
    }

    public DataProviderCall getChild()
    {
        return child;
    }
}
