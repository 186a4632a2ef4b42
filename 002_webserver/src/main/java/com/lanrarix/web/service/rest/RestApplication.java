/*
 * Registers the JAX-RS resources of the API: getClasses gives the render, ping and status classes,
 * which the runtime instantiates, and getSingletons gives one OpenApiResource that serves their
 * OpenAPI document.
 */
package com.lanrarix.web.service.rest;

import com.lanrarix.web.service.rest.render.RenderService;

import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import jakarta.ws.rs.core.Application;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The web services under /api: render, ping and status, and their OpenAPI document at
 * /api/openapi.json (or .yaml), edited by the server's post-processor before it is served.
 */
public class RestApplication extends Application {

    /** The post-processor that edits the OpenAPI document. */
    private static final String OPENAPI_POST_PROCESSOR =
            "com.lanrarix.webserver.server.documentation.models.processors.OpenAPITornadoInfoPostProcessor";

    @Override
    public Set<Class<?>> getClasses() {
        return new HashSet<>(Arrays.asList(RenderService.class, PingService.class, StatusService.class));
    }

    @Override
    public Set<Object> getSingletons() {
        // LinkedHashSet keeps the listed order; the post-processor is named by a string with no
        // import, so this module compiles without that class.
        Set<String> documented = new LinkedHashSet<>(Arrays.asList(RenderService.class.getName(),
                PingService.class.getName(), StatusService.class.getName(), OPENAPI_POST_PROCESSOR));
        SwaggerConfiguration config = new SwaggerConfiguration()
                .openAPI(new OpenAPI().info(new Info()))
                .resourceClasses(documented)
                .prettyPrint(true);
        // The configuration starts from an empty Info and pretty-prints the document.
        return new HashSet<>(Arrays.asList(new OpenApiResource().openApiConfiguration(config)));
    }
}
