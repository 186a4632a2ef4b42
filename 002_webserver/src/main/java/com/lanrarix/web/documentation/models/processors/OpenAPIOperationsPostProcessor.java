/*
 * Swagger calls beforeScan and afterScan on a ReaderListener around scanning. This base makes
 * afterScan a no-op and leaves beforeScan abstract, so a subclass does its edits there. A subclass
 * can call validate to check first that the model has the parts it changes.
 */
package com.lanrarix.web.documentation.models.processors;

import io.swagger.v3.jaxrs2.ReaderListener;
import io.swagger.v3.oas.integration.api.OpenApiReader;
import io.swagger.v3.oas.models.OpenAPI;

/**
 * Base of the listeners that edit the scanned OpenAPI model of the web services before it is
 * served. A subclass is picked up when it is among the classes the document is read from.
 */
public abstract class OpenAPIOperationsPostProcessor implements ReaderListener {

    /**
     * The default post-processing after a subclass's edits: nothing further.
     */
    @Override
    public void afterScan(OpenApiReader reader, OpenAPI openAPI) {
    }

    /**
     * True when the model has the parts that a post-processor edits: info, paths and component
     * schemas.
     */
    protected boolean validate(OpenAPI openAPI) {
        // Any missing part gives false, including a null openAPI.
        return openAPI != null && openAPI.getInfo() != null && openAPI.getPaths() != null
                && openAPI.getComponents() != null && openAPI.getComponents().getSchemas() != null;
    }
}
