/*
 * Checked exception that RenderRequest.execute throws for a missing url or a failed HTTP exchange.
 */
package com.lanrarix.render;

/**
 * A render request could not be sent or its answer could not be read.
 */
public class RendererException extends Exception {

    public RendererException(String message) {
        super(message);
    }

    public RendererException(String message, Throwable cause) {
        super(message, cause);
    }
}
