/*
 * An immutable record of one attribute: its name, its raw value and the absolute start positions
 * of key and value. XMLIndexedTag uses these positions to cut and splice its tag text.
 */
package com.lanrarix.util.xml;

import java.io.Serializable;

/**
 * One attribute of a parsed tag, with the absolute positions of its key and value in the
 * document. The value is kept as written (entities are not decoded); its end index is that of its
 * last character, so an empty value ends one before it starts.
 */
public class XMLIndexedAttribute implements Serializable {

    private final String name;
    private final String value;
    private final long keyStartIdx;
    private final long valueStartIdx;

    public XMLIndexedAttribute(String name, String value, long keyStartIdx, long valueStartIdx) {
        this.name = name;
        this.value = value;
        this.keyStartIdx = keyStartIdx;
        this.valueStartIdx = valueStartIdx;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public long getKeyStartIdx() {
        return keyStartIdx;
    }

    public long getValueStartIdx() {
        return valueStartIdx;
    }

    public long getValueEndIdx() {
        // The end is inclusive: "abc" starting at 10 ends at 12, and an empty value starting at 10
        // gives 9.
        return valueStartIdx + value.length() - 1;
    }

    @Override
    public String toString() {
        // Always quotes with double quotes, whichever quote the document used, and leaves the
        // value unescaped.
        return name + "=\"" + value + "\"";
    }
}
