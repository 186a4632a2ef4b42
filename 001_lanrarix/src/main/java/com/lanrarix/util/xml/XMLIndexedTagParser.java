/*
 * Turns the raw text of one tag into an XMLIndexedTag. parse checks the angle brackets, sets the
 * end and self-closing flags and reads the name. For ordinary start tags it then walks the
 * key="value" pairs, recording each attribute's key and value offsets added to the caller's
 * absolute start index. Everything is static, the private constructor keeps the class from being
 * instantiated, and every malformed case ends in ParseException with the tag text in its message.
 */
package com.lanrarix.util.xml;

import com.lanrarix.util.TextBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the text of one tag (start, end or self-closing) into an {@link XMLIndexedTag}, giving
 * each attribute its absolute position from the tag's start index.
 */
public class XMLIndexedTagParser {

    private XMLIndexedTagParser() {
    }

    /**
     * Example: "<a x='1'/>" at index 100 gives name "a", the self-closing flag, and one attribute
     * x with value "1", its key at 103 and its value at 106, just past the opening quote.
     */
    public static XMLIndexedTag parse(TextBuffer tag, long absStartIdx) throws ParseException {
        String text = tag.toString();
        int len = text.length();
        if (len < 2 || text.charAt(0) != '<' || text.charAt(len - 1) != '>') {
            throw new ParseException("Not a tag: " + text);
        }
        boolean endTag = text.startsWith("</");
        boolean emptyTag = !endTag && text.endsWith("/>");
        // Tags starting with "<?" or "<!" still need a name, but the rest of their text is never
        // read as attributes.
        boolean special = text.startsWith("<?") || text.startsWith("<!");
        int pos = endTag ? 2 : 1;
        int nameStart = pos;
        while (pos < len && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != '>' && text.charAt(pos) != '/') {
            pos++;
        }
        String name = text.substring(nameStart, pos);
        if (name.length() == 0) {
            throw new ParseException("Tag has no name: " + text);
        }
        List<XMLIndexedAttribute> attributes = new ArrayList<XMLIndexedAttribute>();
        if (!endTag && !special) {
            // Stopping before the final "/>" or ">" keeps those characters out of attribute
            // scanning.
            int end = emptyTag ? len - 2 : len - 1;
            while (pos < end) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                    continue;
                }
                int keyStart = pos;
                while (pos < end && text.charAt(pos) != '=' && !Character.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
                String key = text.substring(keyStart, pos);
                while (pos < end && Character.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
                if (pos >= end || text.charAt(pos) != '=') {
                    throw new ParseException("Attribute \"" + key + "\" has no value in tag: " + text);
                }
                pos++;
                while (pos < end && Character.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
                if (pos >= end || (text.charAt(pos) != '"' && text.charAt(pos) != '\'')) {
                    throw new ParseException("Attribute \"" + key + "\" value is not quoted in tag: " + text);
                }
                char quote = text.charAt(pos);
                int valueStart = pos + 1;
                int close = text.indexOf(quote, valueStart);
                // A closing quote found only beyond the attribute region counts as unclosed, so a
                // value can never run into the tag's end.
                if (close == -1 || close > end) {
                    throw new ParseException("Attribute \"" + key + "\" value is not closed in tag: " + text);
                }
                attributes.add(new XMLIndexedAttribute(key, text.substring(valueStart, close), absStartIdx + keyStart, absStartIdx + valueStart));
                // Scanning resumes right after the closing quote; whitespace between attributes is
                // skipped at the top of the loop.
                pos = close + 1;
            }
        }
        return new XMLIndexedTag(text, name, absStartIdx, endTag, emptyTag, attributes);
    }

    /**
     * The tag text could not be read.
     */
    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }
}
