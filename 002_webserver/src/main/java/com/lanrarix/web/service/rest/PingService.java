/*
 * Answers GET /ping with a success result in JSON or XML; wantsXml, which the status service also
 * uses, picks the format from the Accept header.
 */
package com.lanrarix.web.service.rest;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Answers when the server has been started.
 */
@Path("/ping")
public class PingService {

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Operation(summary = "Ping", description = "Detect whether the server has been started.")
    public Response ping(@HeaderParam(HttpHeaders.ACCEPT) String accept) {
        return RestUtils.result(Response.Status.OK, true, "ok", null, wantsXml(accept));
    }

    /**
     * XML is chosen only when Accept names xml and not json: application/xml gives XML, while null
     * or "application/json, application/xml" gives JSON.
     */
    static boolean wantsXml(String accept) {
        return accept != null && accept.contains("xml") && !accept.contains("json");
    }
}
