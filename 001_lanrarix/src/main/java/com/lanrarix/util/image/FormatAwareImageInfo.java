/*
 * Base of a chain of image readers. Each subclass recognises one format from the first 64 KiB of
 * the stream and measures it itself, and every other stream goes to the wrapped provider. setInput
 * must come first: it peeks at the head without consuming it, so the delegate still reads from the
 * start. After that, each query is answered from this class's width and height or forwarded,
 * depending on the own flag set in setInput.
 */
package com.lanrarix.util.image;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the size of the images of one format itself, and hands other images on to the next
 * reader.
 */
abstract class FormatAwareImageInfo implements ImageInfoProvider {

    private static final int HEAD = 64 * 1024;

    private final ImageInfoProvider delegate;
    protected byte[] head;
    private boolean own;
    protected int width;
    protected int height;

    protected FormatAwareImageInfo(ImageInfoProvider delegate) {
        this.delegate = delegate;
    }

    /**
     * @return whether the image that starts with this head is of the format read here
     */
    protected abstract boolean isOwnFormat(byte[] head);

    /**
     * Sets width and height from the head, leaving them 0 when they can't be read.
     */
    protected abstract void readSize();

    public void setInput(InputStream in) throws IOException {
        // The buffer is as large as the mark limit used by ImageHeads.read, so up to HEAD bytes
        // can be peeked and the stream reset to byte 0.
        BufferedInputStream b = new BufferedInputStream(in, HEAD);
        head = ImageHeads.read(b, HEAD);
        own = isOwnFormat(head);
        // Cleared for each new input so that a previous image's size is not reported before
        // readSize runs.
        width = 0;
        height = 0;
        if (!own) {
            delegate.setInput(b);
        }
    }

    public boolean check() throws IOException {
        if (!own) {
            return delegate.check();
        }
        readSize();
        return width > 0 && height > 0;
    }

    public boolean checkExifMetadata() throws IOException {
        // Formats read by subclasses never report EXIF metadata.
        return own ? false : delegate.checkExifMetadata();
    }

    public int getWidth() {
        return own ? width : delegate.getWidth();
    }

    public int getHeight() {
        return own ? height : delegate.getHeight();
    }

    public boolean allowed() {
        // For an own format, allowed only means that check found a positive width and height.
        return own ? width > 0 && height > 0 : delegate.allowed();
    }
}
