/*
 * Contract for reading an image's kind and pixel size from a stream. Callers give setInput first
 * and then call check; EXIF presence, width, height and allowed are meaningful only after check.
 */
package com.lanrarix.util.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an image's type and size from its stream.
 */
public interface ImageInfoProvider {

    /**
     * Must be called before check; the later calls read from this stream.
     */
    void setInput(InputStream in) throws IOException;

    /**
     * Reads the image's header from the input.
     *
     * @return whether the input is an image whose size could be read
     */
    boolean check() throws IOException;

    /**
     * @return whether the image (after check) carries EXIF metadata, such as an orientation
     */
    boolean checkExifMetadata() throws IOException;

    int getWidth();

    int getHeight();

    /**
     * @return whether the image's type (after check) may go into a document
     */
    boolean allowed();
}
