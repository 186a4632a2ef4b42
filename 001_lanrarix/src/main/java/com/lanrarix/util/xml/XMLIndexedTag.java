package com.lanrarix.util.xml;

/**
 * A parsed tag.
 */
public class XMLIndexedTag {

    public XMLIndexedAttribute getAttribute(String name) {
        return null;
    }
}
