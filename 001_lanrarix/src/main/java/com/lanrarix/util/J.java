package com.lanrarix.util;

/**
 * A growable character buffer whose appends return the buffer itself.
 */
public class J {

    private final StringBuilder buffer;

    public J(int capacity) {
        buffer = new StringBuilder(capacity);
    }

    public J B(String s) {
        buffer.append(s);
        return this;
    }

    public J B(char c) {
        buffer.append(c);
        return this;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
