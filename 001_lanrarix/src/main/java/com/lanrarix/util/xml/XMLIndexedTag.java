/*
 * An immutable view of one tag's text and absolute position, used to produce edited copies of that
 * text. Attribute positions are absolute, so every splice subtracts startIdx to index into
 * tagText. Edits return new strings and never change the tag. Instances are built only inside the
 * package, and isCloseTagFor pairs an end tag with its start tag.
 */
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
        // A null list becomes an empty one, so lookups need no null check.
        this.attributes = attributes == null ? new ArrayList<XMLIndexedAttribute>() : attributes;
    }

    /** The attribute of that name, or null. */
    public XMLIndexedAttribute getAttribute(String attrName) {
        // A linear, case-sensitive search by exact name; if a name repeats, the first occurrence
        // wins.
        for (XMLIndexedAttribute a : attributes) {
            if (a.getName().equals(attrName)) {
                return a;
            }
        }
        return null;
    }

    public String getTagName() {
        return name;
    }

    /** True for an end tag. */
    public boolean isClose() {
        return endTag;
    }

    /**
     * The tag text with the attribute set to the value (added before the tag's end when the tag
     * does not have it).
     */
    public String getTagReplacingAttribute(String attrName, String value) {
        return getTagReplacingAttributes(new String[][]{{attrName, value}});
    }

    /**
     * The tag text with each {name, value} pair set as getTagReplacingAttribute does.
     */
    public String getTagReplacingAttributes(String[][] nameValues) {
        StringBuilder added = new StringBuilder();
        String text = tagText;
        // replace from the last attribute back so earlier positions stay valid
        List<XMLIndexedAttribute> sorted = new ArrayList<XMLIndexedAttribute>();
        // Pairs for attributes the tag lacks are collected as text to insert; pairs for attributes
        // it has are queued for in-place value replacement.
        for (String[] nv : nameValues) {
            XMLIndexedAttribute a = getAttribute(nv[0]);
            if (a == null) {
                // The new attribute's value is written inside double quotes, unescaped.
                added.append(' ').append(nv[0]).append("=\"").append(nv[1]).append('"');
            } else {
                sorted.add(a);
            }
        }
        // Values are spliced in descending order of start: values at 130 and 112 are replaced at
        // 130 first.
        sorted.sort((x, y) -> Long.compare(y.getValueStartIdx(), x.getValueStartIdx()));
        for (XMLIndexedAttribute a : sorted) {
            String value = null;
            // If a name appears in several pairs, the last pair's value is used, because the loop
            // does not stop at the first match.
            for (String[] nv : nameValues) {
                if (nv[0].equals(a.getName())) {
                    value = nv[1];
                }
            }
            // Positions inside tagText: for a tag at 100, a value spanning 110 to 112 gives
            // substring bounds 10 and 13, so only the value changes and its quotes stay.
            int from = (int) (a.getValueStartIdx() - startIdx);
            int to = (int) (a.getValueEndIdx() - startIdx) + 1;
            text = text.substring(0, from) + value + text.substring(to);
        }
        if (added.length() > 0) {
            // New attributes go before the "/>" of an empty-element tag, otherwise before the
            // final ">": <a x="1"/> becomes <a x="1" y="2"/>.
            int end = text.endsWith("/>") ? text.length() - 2 : text.length() - 1;
            text = text.substring(0, end) + added + text.substring(end);
        }
        return text;
    }

    public long getStartIdx() {
        return startIdx;
    }

    public long getEndIdx() {
        // The end is inclusive: a 10-character tag at 100 ends at 109.
        return startIdx + tagText.length() - 1;
    }

    public String getTagText() {
        return tagText;
    }

    /** True when this is the end tag of the given start tag. */
    public boolean isCloseTagFor(XMLIndexedTag open) {
        // True only for an end tag with the same name as a start tag that is neither an end tag
        // nor an empty-element tag; a null open tag gives false.
        return open != null && endTag && !open.endTag && !open.emptyTag && name.equals(open.name);
    }

    /** The tag text with the named attribute (and the white space before it) left out. */
    public String getTagWithoutAttribute(String attrName) {
        XMLIndexedAttribute a = getAttribute(attrName);
        if (a == null) {
            return tagText;
        }
        int from = (int) (a.getKeyStartIdx() - startIdx);
        // to lies two past the value's last character, so the closing quote is removed too: in <a
        // b="v"> the key is at 3 and the value ends at 6, so characters 3 to 7 go.
        int to = (int) (a.getValueEndIdx() - startIdx) + 2;
        // White space before the key is dropped as well, so <a b="v"> becomes <a> with no space
        // left behind.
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
