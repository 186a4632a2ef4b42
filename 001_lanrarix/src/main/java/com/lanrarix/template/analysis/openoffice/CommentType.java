/*
 * Pairs the marker that opens a comment after the plain-text prefix with the marker that closes it
 * before the suffix.
 */
package com.lanrarix.template.analysis.openoffice;

/**
 * A kind of comment in plain-text markup: the prefix followed by the comment start opens it, and
 * the comment end followed by the suffix closes it, e.g. "&lt;&lt;# note #&gt;&gt;".
 */
public class CommentType {

    /**
     * The hash comment uses "#" for both markers.
     */
    public static final CommentType HASH = new CommentType("#", "#");

    private final String start;
    private final String suffix;

    /**
     * The constructor is private, so the only comment types are the constants defined here.
     */
    private CommentType(String start, String suffix) {
        this.start = start;
        this.suffix = suffix;
    }

    public String getStart() {
        return start;
    }

    /**
     * The text that ends the comment, before the plain-text suffix.
     */
    public String getSuffix() {
        return suffix;
    }
}
