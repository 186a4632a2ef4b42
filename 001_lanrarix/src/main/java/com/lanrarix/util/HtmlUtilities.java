/*
 * Inserts a fragment right after the first opening body tag of an HTML string; the tag is found
 * case-insensitively by a regular expression.
 */
package com.lanrarix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for HTML text.
 */
public class HtmlUtilities {

    private static final Pattern BODY = Pattern.compile("<body(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private HtmlUtilities() {
    }

    /**
     * Puts the text at the start of the HTML's body, or at the start of the HTML
     * when it has no body tag.
     *
     * @return null when the HTML is null
     */
    public static String injectHtmlIntoBody(String inject, String html) {
        if (html == null) {
            return null;
        }
        Matcher m = BODY.matcher(html);
        if (m.find()) {
            // m.end() is just past the '>', so "<BODY class=x>hi" with inject "X" gives "<BODY
            // class=x>Xhi"; a tag such as "<bodyx>" doesn't match, because white space must follow
            // the name.
            return html.substring(0, m.end()) + inject + html.substring(m.end());
        }
        return inject + html;
    }
}
