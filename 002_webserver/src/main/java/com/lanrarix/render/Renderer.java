/*
 * Tells JSON render data from XML by its first non-blank character: a brace or bracket means JSON,
 * while null or empty text does not.
 */
package com.lanrarix.render;

/**
 * Helpers for render data.
 */
public class Renderer {

    private Renderer() {
    }

    /**
     * True when the data is JSON (an object or an array) rather than XML.
     */
    public static boolean isJson(String data) {
        if (data == null) {
            return false;
        }
        String s = data.trim();
        return s.startsWith("{") || s.startsWith("[");
    }
}
