package com.lanrarix.util;

/**
 * String helpers used across the engine.
 */
public class StringUtilities {

    private StringUtilities() {
    }

    /** True when the string is null or holds only white space. */
    public static boolean isEmpty(String s) {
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
        while (d.length() > 1 && (d.endsWith("/") || d.endsWith("\\"))) {
            d = d.substring(0, d.length() - 1);
        }
        String f = file == null ? "" : file;
        while (f.startsWith("/") || f.startsWith("\\")) {
            f = f.substring(1);
        }
        return f.length() == 0 ? d : d + java.io.File.separator + f;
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
}
