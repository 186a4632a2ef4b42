package com.lanrarix.util.xml;

import com.lanrarix.util.J;

/**
 * Parses a tag into its attributes, with their positions.
 */
public class XMLIndexedTagParser {

    public static class ParseException extends Exception {

        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }
    }

    public static XMLIndexedTag parse(J tag, long startIdx) throws ParseException {
        throw new ParseException("Tag parsing is not available");
    }
}
