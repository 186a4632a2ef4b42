/*
 * Static string helpers for XML handled as text, none of which builds a tree: they scan characters
 * directly to replace references, derive an end tag from a start tag's name, pull quoted attribute
 * values out of tag text and spot self-closing tags. They share no state and can be called in any
 * order.
 */
package com.lanrarix.util.xml;

/**
 * Small helpers for XML text handled as strings.
 */
public class XMLUtilities {

    private XMLUtilities() {
    }

    /**
     * Replaces the predefined entities and character references with the characters they stand
     * for. Null gives null; an unknown entity is left as written.
     */
    public static String decode(String text) {
        // Text without '&' is returned as the same instance, skipping the builder.
        if (text == null || text.indexOf('&') == -1) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            // An '&' with no later ';', or with more than nine characters before that ';', is
            // copied as a plain character.
            if (semi == -1 || semi - i > 10) {
                sb.append(c);
                i++;
                continue;
            }
            String entity = text.substring(i + 1, semi);
            String replacement = null;
            if ("lt".equals(entity)) {
                replacement = "<";
            } else if ("gt".equals(entity)) {
                replacement = ">";
            } else if ("amp".equals(entity)) {
                replacement = "&";
            } else if ("quot".equals(entity)) {
                replacement = "\"";
            } else if ("apos".equals(entity)) {
                replacement = "'";
            } else if (entity.startsWith("#")) {
                try {
                    // Numeric references read hexadecimal after "#x" or "#X" and decimal after
                    // "#", so "&#65;" and "&#x41;" both give "A"; a bad number or a code point
                    // outside Unicode throws IllegalArgumentException and leaves the reference as
                    // written.
                    int code = entity.startsWith("#x") || entity.startsWith("#X")
                            ? Integer.parseInt(entity.substring(2), 16)
                            : Integer.parseInt(entity.substring(1));
                    replacement = new String(Character.toChars(code));
                } catch (IllegalArgumentException e) {
                    replacement = null;
                }
            }
            if (replacement == null) {
                // Only the '&' is consumed here, so the rest of an unknown reference is copied as
                // ordinary text on the following passes.
                sb.append(c);
                i++;
            } else {
                sb.append(replacement);
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    /** "&lt;text:p text:style-name="P1"&gt;" gives "&lt;/text:p&gt;". */
    public static String getCloseTagFromTag(String openTag) {
        int end = 1;
        // The name ends at whitespace, '>' or '/', so "<text:s/>" gives "</text:s>".
        while (end < openTag.length() && !Character.isWhitespace(openTag.charAt(end)) && openTag.charAt(end) != '>' && openTag.charAt(end) != '/') {
            end++;
        }
        return "</" + openTag.substring(1, end) + ">";
    }

    /** The raw value of the named attribute in the tag text, or null. */
    public static String getAttributeValue(String tagText, String attr) {
        if (tagText == null || attr == null) {
            return null;
        }
        int from = 0;
        while (true) {
            int idx = tagText.indexOf(attr, from);
            if (idx == -1) {
                return null;
            }
            from = idx + attr.length();
            // Requiring whitespace before the match keeps "name" from matching inside
            // "style-name"; a rejected match resumes the search just after it.
            boolean startOk = idx > 0 && Character.isWhitespace(tagText.charAt(idx - 1));
            int p = from;
            while (p < tagText.length() && Character.isWhitespace(tagText.charAt(p))) {
                p++;
            }
            if (!startOk || p >= tagText.length() || tagText.charAt(p) != '=') {
                continue;
            }
            p++;
            while (p < tagText.length() && Character.isWhitespace(tagText.charAt(p))) {
                p++;
            }
            // Once a name followed by '=' is accepted, a missing or unquoted value or an unclosed
            // quote ends the search with null instead of trying later matches.
            if (p >= tagText.length()) {
                return null;
            }
            char quote = tagText.charAt(p);
            if (quote != '"' && quote != '\'') {
                return null;
            }
            int close = tagText.indexOf(quote, p + 1);
            // The value comes back without entity decoding; pass it through decode to get the
            // characters.
            return close == -1 ? null : tagText.substring(p + 1, close);
        }
    }

    /** True for a self-closing tag such as "&lt;text:s/&gt;". */
    public static boolean isOpenAndCloseTag(String tagText) {
        return tagText != null && tagText.startsWith("<") && !tagText.startsWith("</") && tagText.endsWith("/>");
    }
}
