package com.lanrarix.template.population;

/**
 * Placeholder (step 7) until population lands: supplies the image for a field's value.
 */
public interface ImageSupplier {

    ImageSupplierInfo getImage(String key, String value) throws ImageSupplierException;

    public static class ImageSupplierException extends Exception {

        public ImageSupplierException(String message) {
            super(message);
        }

        public ImageSupplierException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
