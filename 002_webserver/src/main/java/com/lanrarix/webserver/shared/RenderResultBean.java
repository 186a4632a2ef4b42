/*
 * Result of one test render, filled by setters and sent to the console over GWT RPC.
 */
package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The outcome of a test render: the file to pick up, or the error.
 */
public class RenderResultBean implements IsSerializable {

    private String errorMessage;
    private boolean errorsDetected;
    private String pickupFile;
    /**
     * Size and time stay 0 and errorsDetected stays false unless set, e.g. on an error result.
     */
    private long renderSizeBytes;
    private long renderTimeMillis;

    /**
     * Returns this, so an error result can be built and returned in one expression.
     */
    public RenderResultBean setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public void setErrorsDetected(boolean errorsDetected) {
        this.errorsDetected = errorsDetected;
    }

    public void setPickupFile(String pickupFile) {
        this.pickupFile = pickupFile;
    }

    public void setRenderSizeBytes(long renderSizeBytes) {
        this.renderSizeBytes = renderSizeBytes;
    }

    public void setRenderTimeMillis(long renderTimeMillis) {
        this.renderTimeMillis = renderTimeMillis;
    }
}
