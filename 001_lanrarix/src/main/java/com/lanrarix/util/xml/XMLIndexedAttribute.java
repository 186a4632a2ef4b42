package com.lanrarix.util.xml;

/**
 * An attribute of a parsed tag, with the positions of its key and value.
 */
public class XMLIndexedAttribute {

    public long getKeyStartIdx() {
        return 0;
    }

    public long getValueEndIdx() {
        return 0;
    }
}
