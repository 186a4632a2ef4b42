package com.lanrarix.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tag read from an XML stream together with its absolute position (start and end inclusive)
 * and its attributes.
 */
public class XMLIndexedTag implements Serializable {

    private final String tagText;
    private final String name;
    private final long startIdx;
    private final boolean endTag;
    private final boolean emptyTag;
    private final List<XMLIndexedAttribute> attributes;

    XMLIndexedTag(String tagText, String name, long startIdx, boolean endTag, boolean emptyTag, List<XMLIndexedAttribute> attributes) {
        this.tagText = tagText;
        this.name = name;
        this.startIdx = startIdx;
        this.endTag = endTag;
        this.emptyTag = emptyTag;
        this.attributes = attributes == null ? new ArrayList<XMLIndexedAttribute>() : attributes;
    }

    /** The attribute of that name, or null. */
    public XMLIndexedAttribute getAttribute(String attrName) {
        for (XMLIndexedAttribute a : attributes) {
            if (a.getName().equals(attrName)) {
                return a;
            }
        }
        return null;
    }

    public List<XMLIndexedAttribute> getAttributes() {
        return attributes;
    }

    public String getName() {
        return name;
    }

    public long getStartIdx() {
        return startIdx;
    }

    public long getEndIdx() {
        return startIdx + tagText.length() - 1;
    }

    public String getTagText() {
        return tagText;
    }

    public boolean isEndTag() {
        return endTag;
    }

    public boolean isEmptyTag() {
        return emptyTag;
    }

    /** True when this is the end tag of the given start tag. */
    public boolean isCloseTagFor(XMLIndexedTag open) {
        return open != null && endTag && !open.endTag && !open.emptyTag && name.equals(open.name);
    }

    /** The tag text with the named attribute (and the white space before it) left out. */
    public String getTagWithoutAttribute(String attrName) {
        XMLIndexedAttribute a = getAttribute(attrName);
        if (a == null) {
            return tagText;
        }
        int from = (int) (a.getKeyStartIdx() - startIdx);
        int to = (int) (a.getValueEndIdx() - startIdx) + 2;
        while (from > 0 && Character.isWhitespace(tagText.charAt(from - 1))) {
            from--;
        }
        return tagText.substring(0, from) + tagText.substring(to);
    }

    @Override
    public String toString() {
        return tagText;
    }
}
