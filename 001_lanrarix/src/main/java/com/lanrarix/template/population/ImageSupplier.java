/*
 * Lets a caller provide an image field's stream from the field's key and data value; the answer
 * says whether an image was supplied at all, and a failure is reported through the nested checked
 * exception.
 */
package com.lanrarix.template.population;

/**
 * Supplies the image for an image field from its data value, ahead of the
 * data provider's own images.
 */
public interface ImageSupplier
{
    ImageSupplierInfo getImage(String key, String value) throws ImageSupplierException;

    public static class ImageSupplierException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ImageSupplierException(String message)
        {
            super(message);
        }

        public ImageSupplierException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
