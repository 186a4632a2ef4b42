/*
 * A checked exception that carries a message and the underlying cause.
 */
package com.lanrarix.util.image;

public class ExifOrientationApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExifOrientationApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
