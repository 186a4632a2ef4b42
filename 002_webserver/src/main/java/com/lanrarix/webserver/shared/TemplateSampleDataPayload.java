/*
 * Carries the outcome of a sample-data request as one GWT-serializable value: a validity flag, a
 * message, the data text, and any template error.
 */
package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Sample data for a template, or why there is none.
 */
public class TemplateSampleDataPayload implements IsSerializable {

    public boolean valid;
    private String message;
    private String data;
    private boolean hasTemplateErrors;
    private String templateError;

    /**
     * GWT RPC rebuilds an IsSerializable object through a no-argument constructor when it
     * deserializes it.
     */
    public TemplateSampleDataPayload() {
    }

    public TemplateSampleDataPayload(boolean valid, String message, String data, boolean hasTemplateErrors,
                                     String templateError) {
        this.valid = valid;
        this.message = message;
        this.data = data;
        this.hasTemplateErrors = hasTemplateErrors;
        this.templateError = templateError;
    }
}
