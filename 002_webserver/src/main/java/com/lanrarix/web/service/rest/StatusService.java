/*
 * Answers GET /status in JSON or XML after two readiness checks, in order: a registered template
 * store, then at least one online converter. Every not-ready case answers 400 with Not ready and a
 * reason, and only when both checks pass does it answer 200 Ready.
 */
package com.lanrarix.web.service.rest;

import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.web.service.common.WebServerContext;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Answers whether the server is ready to render: a template store is set up and converters are
 * online.
 */
@Path("/status")
public class StatusService {

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Operation(summary = "Status", description = "The operational status of the server.")
    public Response status(@HeaderParam(HttpHeaders.ACCEPT) String accept) {
        boolean xml = PingService.wantsXml(accept);
        if (WebServerContext.getTemplateStore() == null) {
            return RestUtils.result(Response.Status.BAD_REQUEST, false, "Not ready",
                    "The server has not been configured or failed to start", xml);
        }
        try {
            // A failure while querying the converter pool counts as not ready, and its message
            // becomes the long message.
            if (!DocumentProcessor.hasOnlineConverters()) {
                return RestUtils.result(Response.Status.BAD_REQUEST, false, "Not ready", "No converters online", xml);
            }
        } catch (ConverterPoolException e) {
            return RestUtils.result(Response.Status.BAD_REQUEST, false, "Not ready", e.getMessage(), xml);
        }
        return RestUtils.result(Response.Status.OK, true, "Ready", null, xml);
    }
}
