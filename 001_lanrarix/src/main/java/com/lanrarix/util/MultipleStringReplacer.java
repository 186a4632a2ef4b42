/*
 * Scans the text once, testing every listed search string at each position, copying the unmatched
 * stretches and appending replacements into a builder that is created only on the first match.
 */
package com.lanrarix.util;

/**
 * Replaces several strings in one pass. At each position the pairs are tried
 * in the order given, so a longer string listed first (such as "\r\n" before
 * "\r") wins over its prefix.
 */
public class MultipleStringReplacer {

    private final String[][] pairs;

    /**
     * @param pairs each pair is { text to find, replacement }
     */
    public MultipleStringReplacer(String[][] pairs) {
        this.pairs = pairs;
    }

    public String replaceAll(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = null;
        int copied = 0;
        for (int i = 0; i < text.length();) {
            String[] match = null;
            for (String[] pair : pairs) {
                // Empty search strings are skipped, because they would match at every position
                // without moving the scan forward.
                if (pair[0].length() > 0 && text.startsWith(pair[0], i)) {
                    match = pair;
                    break;
                }
            }
            if (match == null) {
                i++;
            } else {
                if (sb == null) {
                    sb = new StringBuilder(text.length() + 16);
                }
                sb.append(text, copied, i).append(match[1]);
                // Scanning resumes after the match, so replaced text is never scanned again: with
                // the pairs {"a","b"} and {"b","c"}, "ab" becomes "bc".
                i += match[0].length();
                copied = i;
            }
        }
        // When nothing matched, the original string instance is returned.
        return sb == null ? text : sb.append(text, copied, text.length()).toString();
    }
}
