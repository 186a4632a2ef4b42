/*
 * Static string helpers for emptiness checks, path and URL building, XML escaping, quote handling
 * and splitting. The tokenizers share the StringToken holder, whose isToken flag tells matched
 * delimiters apart from the text between them. The quote helpers and tokenizeQuoteAware treat
 * straight and curly single quotes alike.
 */
package com.lanrarix.util;

/**
 * String helpers used across the engine.
 */
public class StringUtilities {

    private StringUtilities() {
    }

    /** True when the string is null or holds only white space. */
    public static boolean isEmpty(String s) {
        // Blank text counts as empty here, unlike isNull, which rejects only null and "".
        return s == null || s.trim().length() == 0;
    }

    public static boolean hasValue(String s) {
        return !isEmpty(s);
    }

    /**
     * Joins a directory and a file (or relative path) with one separator, whatever separators
     * either side already has; an empty file gives the directory.
     */
    public static String appendDirectoryAndFile(String dir, String file) {
        String d = dir;
        // dir must not be null; the length > 1 guard keeps a root such as "/" intact, while
        // "/data//" becomes "/data".
        while (d.length() > 1 && (d.endsWith("/") || d.endsWith("\\"))) {
            d = d.substring(0, d.length() - 1);
        }
        String f = file == null ? "" : file;
        while (f.startsWith("/") || f.startsWith("\\")) {
            f = f.substring(1);
        }
        // For example, ("/data/", "/in/a.odt") gives "/data", the platform separator and then
        // "in/a.odt"; separators inside the file part are left as they are.
        return f.length() == 0 ? d : d + java.io.File.separator + f;
    }

    /** True when both are empty (null or blank) or both hold the same text. */
    public static boolean equivalent(String a, String b) {
        // Blank and null count as the same, so " " and null are equivalent, while non-blank text
        // is compared exactly and untrimmed, so "a" and "a " differ.
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        return a.equals(b);
    }

    /** Splits at each occurrence of the separator, taken literally (not as a regular expression). */
    public static String[] splitNoRegex(String s, String separator) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        int from = 0;
        // Adjacent or trailing separators give empty pieces: "a,,b," split at "," gives "a", "",
        // "b" and "".
        for (int i; (i = s.indexOf(separator, from)) >= 0; from = i + separator.length()) {
            parts.add(s.substring(from, i));
        }
        parts.add(s.substring(from));
        return parts.toArray(new String[0]);
    }

    /**
     * @return the file URL of the path, e.g. "file:///tmp/a%20b.odt" (made absolute; no
     *         trailing slash)
     */
    public static String filePathToURLString(String path) {
        String url = new java.io.File(path).getAbsoluteFile().toPath().toUri().toString();
        return url.endsWith("/") && url.length() > "file:///".length() ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * @return the file URL of the file, as {@link #filePathToURLString(String)}
     */
    public static String fileToURLString(java.io.File file) {
        return filePathToURLString(file.getPath());
    }

    /**
     * @return the text with the characters that XML parses (&amp; &lt; &gt; &quot; &apos;)
     *         escaped; null stays null
     */
    public static String escapeParsedXmlChars(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // All five characters are always replaced, so text escaped twice gains a second layer:
            // "&lt;" becomes "&amp;lt;".
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The first of the values that is not null, or null. */
    public static String coalesce(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The trimmed text, or null when it is null or blank. */
    public static String sanitise(String s) {
        // Unlike trim, blank input gives null rather than "".
        return isEmpty(s) ? null : s.trim();
    }

    /** Null-safe trim. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** True when the text is null or empty (white space counts as text). */
    public static boolean isNull(String s) {
        return s == null || s.length() == 0;
    }

    /** True for text wrapped in single quotes, such as 'abc'. */
    public static boolean isSingleQuoted(String s) {
        // The length check stops a lone "'" from counting as quoted, since it both starts and ends
        // with a quote.
        return s != null && s.length() >= 2 && s.startsWith("'") && s.endsWith("'");
    }

    /** 'abc' gives abc; other text is returned as it is. */
    public static String removeSingleQuotes(String s) {
        return isSingleQuoted(s) ? s.substring(1, s.length() - 1) : s;
    }

    /** The text with the characters that regular expressions treat specially escaped. */
    public static String escapeForRegex(String s) {
        // Pattern.quote wraps the whole text in \Q and \E, so the result matches the text
        // literally instead of escaping each character.
        return java.util.regex.Pattern.quote(s);
    }

    /** True for a colour written as #RRGGBB. */
    public static boolean validateHexColourFormat(String s) {
        // matches needs the whole string to fit, so "#12345678" and "123456" both fail.
        return s != null && s.matches("#[0-9a-fA-F]{6}");
    }

    /**
     * True when the text starts with the prefix and the prefix is followed by one of the
     * terminators (or by nothing).
     */
    public static boolean startsWith(String s, String prefix, char[] terminators) {
        if (s == null || prefix == null || !s.startsWith(prefix)) {
            return false;
        }
        // An exact match counts; otherwise the character right after the prefix must be a
        // terminator, so with terminators {' ', '>'} "<p>" matches the prefix "<p" but "<pre>"
        // does not.
        if (s.length() == prefix.length()) {
            return true;
        }
        char next = s.charAt(prefix.length());
        for (char t : terminators) {
            if (next == t) {
                return true;
            }
        }
        return false;
    }

    /** A reversed copy of the array; null gives null. */
    public static String[] reverse(String[] array) {
        if (array == null) {
            return null;
        }
        String[] r = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            r[i] = array[array.length - 1 - i];
        }
        return r;
    }

    /** The items of the list joined together. */
    public static String listToString(java.util.List list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            // Items are appended with no separator, and a null item appears as "null".
            sb.append(o);
        }
        return sb.toString();
    }

    /** Every index at which the text occurs, ascending. */
    public static int[] getMultipleIndexOfs(String s, String find) {
        return getMultipleIndexOfs(s, new String[]{find});
    }

    /**
     * Every index at which any of the texts occurs, ascending and without repeats (a text that
     * starts with another one is found at the same index).
     */
    public static int[] getMultipleIndexOfs(String s, String[] finds) {
        // The TreeSet sorts the indexes and drops an index found by two different texts.
        java.util.TreeSet<Integer> found = new java.util.TreeSet<Integer>();
        for (String f : finds) {
            int idx = s.indexOf(f);
            while (idx != -1) {
                found.add(idx);
                // Searching again from idx + 1 also finds overlapping hits: "aaa" searched for
                // "aa" gives 0 and 1.
                idx = s.indexOf(f, idx + 1);
            }
        }
        int[] result = new int[found.size()];
        int i = 0;
        for (Integer idx : found) {
            result[i++] = idx;
        }
        return result;
    }

    /**
     * Splits the text at the delimiter, except inside single quotes. Each piece is marked as a
     * token; quotes are kept.
     */
    public static StringToken[] tokenizeQuoteAware(String s, String delim) {
        java.util.List<StringToken> tokens = new java.util.ArrayList<StringToken>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Straight and curly quotes all flip the same flag, so a quote opened with a left
            // curly quote can be closed by a straight one.
            if (c == '\'' || c == '\u2018' || c == '\u2019') {
                quoted = !quoted;
                current.append(c);
                i++;
            } else if (!quoted && s.startsWith(delim, i)) {
                tokens.add(new StringToken(current.toString(), true));
                current.setLength(0);
                i += delim.length();
            } else {
                current.append(c);
                i++;
            }
        }
        // The piece after the last delimiter is always added, even when empty, so a trailing
        // delimiter gives a final empty token and empty input gives one empty token.
        tokens.add(new StringToken(current.toString(), true));
        return tokens.toArray(new StringToken[tokens.size()]);
    }

    /**
     * A piece of split text.
     */
    public static class StringToken {
        public final String text;
        /**
         * True for matched text in tokenize and for every piece in tokenizeQuoteAware.
         */
        public final boolean isToken;

        public StringToken(String text, boolean isToken) {
            this.text = text;
            this.isToken = isToken;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** "META-INF/manifest.xml" gives "manifest.xml". */
    public static String stripDirectoryFromPath(String path) {
        if (path == null) {
            return null;
        }
        // Both slash kinds count, so "a\b/c.txt" gives "c.txt", and a path ending in a slash gives
        // "".
        int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return idx == -1 ? path : path.substring(idx + 1);
    }

    // Population helpers.

    /** A straight single quote or a curly one (either way round). */
    public static boolean isSingleQuote(char c) {
        return c == '\'' || c == '\u2018' || c == '\u2019';
    }

    /** The number of single quotes (see isSingleQuote) in the string. */
    public static int countSingleQuote(String s) {
        int count = 0;
        // A null string counts zero quotes.
        for (int i = 0; s != null && i < s.length(); i++) {
            if (isSingleQuote(s.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Splits the text at each match of the pattern.
     *
     * @param keepTokens whether the matched text is kept, as tokens between the pieces
     * @return the pieces (and tokens) in order; empty pieces are left out
     */
    public static StringToken[] tokenize(String text, java.util.regex.Pattern pattern, boolean keepTokens) {
        java.util.List<StringToken> tokens = new java.util.ArrayList<StringToken>();
        java.util.regex.Matcher m = pattern.matcher(text);
        int last = 0;
        while (m.find()) {
            // Text between matches is added only when it is non-empty, so adjacent matches, or a
            // match at the start, give no empty piece.
            if (m.start() > last) {
                tokens.add(new StringToken(text.substring(last, m.start()), false));
            }
            // With keepTokens, "a1b" split at \d gives a (text), 1 (token) and b (text); without
            // it, only a and b.
            if (keepTokens) {
                tokens.add(new StringToken(m.group(), true));
            }
            last = m.end();
        }
        if (last < text.length()) {
            tokens.add(new StringToken(text.substring(last), false));
        }
        return tokens.toArray(new StringToken[tokens.size()]);
    }
}
