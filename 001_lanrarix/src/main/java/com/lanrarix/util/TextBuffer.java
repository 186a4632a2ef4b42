/*
 * Wraps a StringBuilder behind chaining append, clear and setLength calls and a CharSequence view,
 * so one buffer can be reused and passed to APIs that take character sequences. The prefix and
 * suffix tests all go through one bounds-checked comparison, startsAt, so they return false
 * instead of throwing when the text is too short.
 */
package com.lanrarix.util;

/**
 * A growable character buffer. The XML reader hands tags and text chunks around in it, and the
 * populator builds strings with it; appends return the buffer itself.
 */
public class TextBuffer implements CharSequence {

    private final StringBuilder buffer;

    /**
     * capacity sets only the starting size; the buffer grows as text is appended.
     */
    public TextBuffer(int capacity) {
        buffer = new StringBuilder(capacity);
    }

    public TextBuffer(String s) {
        buffer = new StringBuilder(s);
    }

    /** Appends a string. */
    public TextBuffer append(String s) {
        buffer.append(s);
        return this;
    }

    /** Appends a character. */
    public TextBuffer append(char c) {
        buffer.append(c);
        return this;
    }

    /** Empties the buffer. */
    public TextBuffer clear() {
        // setLength(0) keeps the allocated capacity, so a cleared buffer is reused without
        // reallocating.
        buffer.setLength(0);
        return this;
    }

    /** Appends a number. */
    public TextBuffer append(long value) {
        buffer.append(value);
        return this;
    }

    /** Cuts the buffer back to the given length. */
    public TextBuffer setLength(int length) {
        // Growing the length pads the text with null characters, and a negative length throws
        // IndexOutOfBoundsException.
        buffer.setLength(length);
        return this;
    }

    /** The text from the given index on. */
    public String substring(int start) {
        return buffer.substring(start);
    }

    /** The text between the given indexes. */
    public String substring(int start, int end) {
        return buffer.substring(start, end);
    }

    /** Whether the text starts with the given prefix. */
    public boolean startsWith(String prefix) {
        return startsAt(prefix, 0);
    }

    /** Whether the text ends with the given suffix. */
    public boolean endsWith(String suffix) {
        // A suffix longer than the text gives a negative offset, which startsAt rejects, so a
        // buffer holding "ab" does not end with "abc".
        return startsAt(suffix, buffer.length() - suffix.length());
    }

    /**
     * Whether the text starts with the given prefix followed by one of the terminators (or ends
     * right after it).
     */
    public boolean startsWith(String prefix, char[] terminators) {
        if (!startsAt(prefix, 0)) {
            return false;
        }
        if (buffer.length() == prefix.length()) {
            return true;
        }
        // With terminators {' ', '>', '/'}, a buffer holding "<a href" matches the prefix "<a",
        // but one holding "<abbr" does not.
        char next = buffer.charAt(prefix.length());
        for (char t : terminators) {
            if (next == t) {
                return true;
            }
        }
        return false;
    }

    /** The index of the given text, or -1. */
    public int indexOf(String s) {
        return buffer.indexOf(s);
    }

    private boolean startsAt(String s, int offset) {
        // An out-of-range offset or a null string gives false instead of an exception.
        if (s == null || offset < 0 || offset + s.length() > buffer.length()) {
            return false;
        }
        // Characters are compared in place, so no String copy of the buffer is made.
        for (int i = 0; i < s.length(); i++) {
            if (buffer.charAt(offset + i) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int length() {
        return buffer.length();
    }

    @Override
    public char charAt(int index) {
        return buffer.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // StringBuilder.subSequence returns a new String, not a live view, so later appends don't
        // change it.
        return buffer.subSequence(start, end);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
