/*
 * A checked render failure with a retry flag that starts false and is set after construction by
 * whoever knows the cause lay with the conversion service rather than with the document.
 */
package com.lanrarix.document;

/**
 * A managed failure while rendering a document. A failure caused by the
 * conversion service (rather than by the document) may be retried.
 */
public class ProcessingException extends Exception {

    private boolean canRetry;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable cause) {
        super(cause);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean canRetry() {
        return canRetry;
    }

    public void setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
    }
}
