/*
 * Immutable answer of an ImageSupplier, fixed at construction: a flag telling whether an image was
 * supplied and the stream holding it. No check ties the two together, so the stream may be null
 * either way.
 */
package com.lanrarix.template.population;

import java.io.InputStream;

/**
 * The answer of an ImageSupplier: whether it supplied the image, and its stream.
 */
public class ImageSupplierInfo
{
    private final boolean imageSupplied;
    private final InputStream imageStream;

    public ImageSupplierInfo(boolean imageSupplied, InputStream imageStream)
    {
        this.imageSupplied = imageSupplied;
        this.imageStream = imageStream;
    }

    public boolean isImageSupplied()
    {
        return imageSupplied;
    }

    public InputStream getImageStream()
    {
        return imageStream;
    }
}
