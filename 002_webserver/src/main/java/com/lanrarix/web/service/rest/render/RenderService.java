/*
 * Handles POST /render. It parses the body as JSON or XML by Content-Type, checks that the server
 * is ready and the access key is granted, and works out the output formats and destinations. It
 * then builds a data provider and image supplier and renders the template through
 * DocumentProcessor while holding a converter for the account. The rendered bytes are mailed
 * through MailSystem to each mailto destination, then streamed back or answered with a
 * confirmation. Every refusal goes through fail, and the converter and data provider are released
 * in a finally block on every path.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.render.Renderer;
import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.concurrency.ConverterSemaphore;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.ImageSupplierInfo;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.ServerContext;
import com.lanrarix.web.service.common.UrlImageParallelDownloader;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.MailSystem;
import com.lanrarix.web.service.rest.RestUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The render service: merges the named template with the data, converts the result to the
 * formats asked for (several give a zip) and streams it back and/or mails it.
 */
@Path("/render")
public class RenderService {

    private static final Logger log = LogManager.getLogger(RenderService.class);

    @POST
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML})
    @Operation(summary = "Render a document",
            requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true, content = {
                    @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = RenderRequest.class),
                            examples = {@ExampleObject(name = "JSON Render to File", value = "{}"),
                                    @ExampleObject(name = "JSON Render to S3 Bucket", value = "{}"),
                                    @ExampleObject(name = "JSON Render to Email", value = "{}")}),
                    @Content(mediaType = MediaType.APPLICATION_XML,
                            schema = @Schema(implementation = RenderRequest.class),
                            examples = {@ExampleObject(name = "XML Render to File", value = "<render/>"),
                                    @ExampleObject(name = "XML Render to S3 Bucket", value = "<render/>"),
                                    @ExampleObject(name = "XML Render to Email", value = "<render/>")})}))
    public Response render(String body, @HeaderParam(HttpHeaders.CONTENT_TYPE) String contentType,
                           @HeaderParam("accessKey") String headerAccessKey, @Context HttpHeaders headers) {
        // Any Content-Type containing xml, such as text/xml; charset=utf-8, selects XML parsing
        // and XML answers; a missing header means JSON.
        boolean xml = contentType != null && contentType.contains("xml");
        RenderRequest req;
        try {
            req = xml ? RenderRequest.fromXml(body) : RenderRequest.fromJson(body);
        } catch (Exception e) {
            return fail(Response.Status.BAD_REQUEST, "Invalid request", e.getMessage(), xml);
        }
        // A key in the body wins over the accessKey header.
        String accessKey = req.accessKey != null ? req.accessKey : headerAccessKey;

        ServerContext ctx = WebServerContext.getInstance();
        // Readiness is checked before the key, so an unconfigured server answers 400 without an
        // access check.
        if (ctx == null || ctx.getTemplateStore() == null) {
            return fail(Response.Status.BAD_REQUEST, "Not ready", "The server has not been configured or failed to start",
                    xml);
        }
        AccessCheckedAccountEnvironment access = ctx.getAccountEnvironment(accessKey);
        if (!access.isAccessGranted()) {
            return fail(Response.Status.UNAUTHORIZED, access.getMessage(), null, xml);
        }
        AccountEnvironment env = access.getAccountEnvironment();
        // The key's use is recorded only once access is granted.
        ctx.recordAccessKeyUse(env, accessKey);

        // Checked after the access check, so a caller without access gets 401 before any
        // validation message.
        if (StringUtilities.isEmpty(req.templateName)) {
            return fail(Response.Status.BAD_REQUEST, "templateName is required", null, xml);
        }

        // the output: formats from outputFormat, else from the extension of outputName, else pdf
        String outputName = StringUtilities.isEmpty(req.outputName) ? "document" : req.outputName.trim();
        // Because the test is dot > 0, a name whose only dot comes first counts as having no
        // extension. report.docx gives base report and format docx, and report.v2.pdf gives base
        // report.v2 and pdf. An explicit outputFormat replaces the extension, so report.docx with
        // outputFormat pdf yields report.pdf.
        int dot = outputName.lastIndexOf('.');
        String baseName = dot > 0 ? outputName.substring(0, dot) : outputName;
        String formatList = !StringUtilities.isEmpty(req.outputFormat) ? req.outputFormat
                : (dot > 0 ? outputName.substring(dot + 1) : "pdf");
        List<ConversionFormat> formats = new ArrayList<>();
        // Formats are comma separated, trimmed and lowercased, with blanks skipped: 'PDF, docx'
        // gives pdf and docx. The first unknown name stops the request with 400.
        for (String f : formatList.split(",")) {
            if (!f.trim().isEmpty()) {
                ConversionFormat cf = ConversionFormat.getFormat(f.trim().toLowerCase());
                if (cf == null) {
                    return fail(Response.Status.BAD_REQUEST, "Unknown output format:" + f.trim(), null, xml);
                }
                formats.add(cf);
            }
        }

        // the destinations
        boolean stream = StringUtilities.isEmpty(req.storeTo);
        List<String> mailTo = new ArrayList<>();
        if (!stream) {
            // Entries are separated by ';'. stream, in any case, turns on streaming, mailto: with
            // an address after it adds a mail target, and blanks are skipped. Anything else, a
            // bare mailto: included, is refused. mailto:ADDR;stream both mails and streams.
            for (String dest : req.storeTo.split(";")) {
                String d = dest.trim();
                if ("stream".equalsIgnoreCase(d)) {
                    stream = true;
                } else if (d.toLowerCase().startsWith("mailto:") && d.length() > "mailto:".length()) {
                    mailTo.add(d.substring("mailto:".length()).trim());
                } else if (!d.isEmpty()) {
                    return fail(Response.Status.BAD_REQUEST, "Unsupported storeTo destination:" + d, null, xml);
                }
            }
        }
        // Mail targets need both the server's mail setting and an initialised MailSystem, and this
        // is checked before any rendering starts.
        if (!mailTo.isEmpty() && !(ctx.isEmailEnabled() && MailSystem.isInitialised())) {
            return fail(Response.Status.BAD_REQUEST, "Mail is not enabled on this server", null, xml);
        }

        // Only y, yes or true, in any case, turn development mode on; it makes population errors
        // non-fatal and passes false instead of true to the image downloader and the store image
        // supplier.
        boolean devMode = req.devMode != null
                && ("y".equalsIgnoreCase(req.devMode.trim()) || "yes".equalsIgnoreCase(req.devMode.trim())
                || "true".equalsIgnoreCase(req.devMode.trim()));

        // the data
        DataProviderBuilder dpb = new DataProviderBuilder();
        // Declared before the try so the finally block can release whatever was obtained,
        // including on the early return for bad data.
        DataProvider dp = null;
        ConverterSemaphore converter = null;
        try {
            if (!StringUtilities.isEmpty(req.dataText)) {
                try {
                    // Renderer.isJson picks the parser, the text is trimmed first, and a parse
                    // failure answers 400 Invalid data.
                    if (Renderer.isJson(req.dataText)) {
                        dpb.addJSONString(req.dataText.trim());
                    } else {
                        dpb.addXMLString(req.dataText.trim());
                    }
                } catch (Exception e) {
                    return fail(Response.Status.BAD_REQUEST, "Invalid data", e.getMessage(), xml);
                }
            }
            // With no data text, the builder's provider is taken with nothing added.
            dp = dpb.getDataProvider();

            // The downloader is limited to the account's external resource whitelist and is given
            // the raw data text to prefetch from before the render begins.
            UrlImageParallelDownloader urlImages = new UrlImageParallelDownloader(env.getExternalResourceWhitelist(),
                    !devMode);
            urlImages.prefetch(req.dataText);
            ImageSupplier storeImages = ctx.getImageSupplier(!devMode, env);

            ConversionInstruction ci = new ConversionInstruction();
            ci.setConversionFormats(formats.toArray(new ConversionFormat[0]));
            ci.setOutputFileName(baseName);

            com.lanrarix.document.RenderRequest renderRequest = new com.lanrarix.document.RenderRequest();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            renderRequest.setTemplateStore(ctx.getTemplateStore());
            renderRequest.setTemplateIdentifier(TemplateIdentifier.fromPath(req.templateName.trim()));
            renderRequest.setDataProvider(dp);
            renderRequest.setConversionInstruction(ci);
            renderRequest.setOutputStream(out);
            renderRequest.setPopulationErrorsFatal(!devMode);
            // Images come from the store first; the URL downloader answers only when the store
            // supplies nothing.
            renderRequest.setImageSupplier((key, value) -> {
                ImageSupplierInfo info = storeImages.getImage(key, value);
                return info.isImageSupplied() ? info : urlImages.getImage(key, value);
            });

            // The converter is taken just before the render and released in finally, so it is held
            // through the render, the mails and the building of the answer.
            converter = ctx.acquireConverter(env, AccountEnvironmentError.ApplicationArea.RENDER);
            DocumentRenderResult result = DocumentProcessor.renderDoc(renderRequest);

            boolean zipped = result.isZipped();
            // The extension is zip when the result is zipped, else the first format's extension
            // without its dot: pdf and docx zipped give report.zip, and pdf alone gives
            // report.pdf.
            String ext = zipped ? "zip" : formats.get(0).getExtension().replace(".", "");
            String fileName = baseName + "." + ext;
            byte[] document = out.toByteArray();
            // Mails go out one destination at a time, before any streaming, and each destination
            // may itself be a comma separated list. A failed send ends the request with 500 even
            // when streaming was asked for, and earlier mails stay sent.
            for (String to : mailTo) {
                MailSystem.send(to, req.mailSubject, req.mailBodyText, fileName, contentType(ext), document,
                        req.tags);
            }
            // With only mail destinations, the answer is a confirmation, not the document.
            if (!stream) {
                return RestUtils.result(Response.Status.OK, true, "Document sent", null, xml);
            }
            // The errors header reports whether the render detected errors, which matters in
            // development mode, where population errors don't stop the render.
            return Response.ok(document, contentType(ext))
                    .header("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
                    .header("X-Lanrarix-Errors-Detected", String.valueOf(result.isErrorsDetected()))
                    .build();
        } catch (TemplateNotFoundException e) {
            // A missing template answers 400, not 500, and names the requested template.
            return fail(Response.Status.BAD_REQUEST, "Template not found:" + req.templateName, e.getMessage(), xml);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before answering 500.
            Thread.currentThread().interrupt();
            return fail(Response.Status.INTERNAL_SERVER_ERROR, "Render interrupted", null, xml);
        } catch (Exception e) {
            log.error("Render failed for template [" + req.templateName + "]", e);
            return fail(Response.Status.INTERNAL_SERVER_ERROR, "Render failed", e.getMessage(), xml);
        } finally {
            // Runs on every return inside the try, including the refusal for bad data.
            if (converter != null) {
                converter.release();
            }
            if (dp instanceof Cleanable) {
                ((Cleanable) dp).cleanup();
            }
        }
    }

    /**
     * Logs every refusal at info with its status and messages, then builds the answer in the
     * request's format.
     */
    private static Response fail(Response.Status status, String shortMsg, String longMsg, boolean xml) {
        log.info("render refused (" + status.getStatusCode() + "): " + shortMsg + (longMsg == null ? "" : " " + longMsg));
        return RestUtils.result(status, false, shortMsg, longMsg, xml);
    }

    /**
     * Maps an extension to a MIME type by exact match; any other extension is sent as
     * application/octet-stream.
     */
    private static String contentType(String ext) {
        switch (ext) {
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "doc": return "application/msword";
            case "odt": return "application/vnd.oasis.opendocument.text";
            case "txt": return "text/plain";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }
}
