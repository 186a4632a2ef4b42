/*
 * An immutable pair of a template stream and its store name. The getter hands back the same stream
 * reference, so whoever reads it consumes it for everyone.
 */
package com.lanrarix.document;

import java.io.InputStream;

/**
 * A template given as a stream, with the name to store it under (none: it
 * is stored under a temporary name and removed after use).
 */
public class TemplateStream {

    private final String name;
    private final InputStream stream;

    public TemplateStream(String name, InputStream stream) {
        this.name = name;
        this.stream = stream;
    }

    public String getName() {
        return name;
    }

    public InputStream getStream() {
        return stream;
    }
}
