/*
 * Rewrites the OpenAPI document that the annotation scan produced, so the published API
 * description reads as product documentation and not as raw model output. All the work happens in
 * afterScan, and only when the inherited validate check passes. It replaces the info block (a long
 * Markdown introduction, version label, title and license), the external docs and the server list,
 * and it rewrites descriptions and request examples for the render, ping and status endpoints. It
 * also removes the names in the four static arrays from request properties, headers, response
 * properties and component schemas. Every edit is made in place on the OpenAPI object, and the
 * inherited afterScan runs last, so it sees the trimmed document.
 */
package com.lanrarix.webserver.server.documentation.models.processors;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.documentation.models.processors.OpenAPIOperationsPostProcessor;
import com.lanrarix.webserver.launch.TornadoParams;
import com.lanrarix.webserver.server.VersionWebServerDownload;

import io.swagger.v3.oas.integration.api.OpenApiReader;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.servers.Server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends the operations post-processor, so its own afterScan can make product-specific edits
 * first and then hand the same document to the inherited post-processing.
 */
public class OpenAPITornadoInfoPostProcessor extends OpenAPIOperationsPostProcessor {
    private static final Logger log = LogManager.getLogger(OpenAPITornadoInfoPostProcessor.class);
    /**
     * Port written into the advertised server URL when the port setting is absent or does not
     * parse as an integer; for example, a setting of "80a" leaves 8080.
     */
    private static final int DEFAULT_PORT = 8080;

    //Parameters to be excluded
    private static final String[] RENDER_PARAMS_TO_EXCLUDE = {
            "mailGatewayName" ,
            "sourceId",
            "tags"
    };

    /**
     * Property names removed from the RenderResponse schema's properties; a name that is not
     * present is ignored, because Map.remove on a missing key does nothing.
     */
    private static final String[] RENDER_RESPONSE_PARAMS_TO_EXCLUDE = {
            "webHooks",
            "queue"
    };

    /**
     * Component schema names dropped whole from the schemas map after the RenderResponse trim;
     * "queue" here targets a schema, while the same name in the previous array targets a property.
     */
    private static final String[] MODELS_TO_EXCLUDE = {
            "RenderWebHookResults",
            "WebHookResults",
            "ResponseParams",
            "ResponseHeaders",
            "queue",
    };

    /**
     * Header names removed both from the shared component headers and from the headers of every
     * response of every operation, so a header declared in either place drops out of the document;
     * they are matched as exact map keys.
     */
    private static final String[] headersToRemove = {
            "X-Lanrarix-Queue-Rejected",
            "X-Lanrarix-Queue-Available-Pct",
            "X-Lanrarix-Queue-Delay-Seconds",
            "Retry-After"
    };

    /**
     * Left empty, so nothing is added before the scan and every change to the document happens in
     * afterScan.
     */
    public void beforeScan(OpenApiReader reader, OpenAPI openAPI) {
    }

    /**
     * Runs once the reader has built the document; all edits are made directly on openAPI and
     * nothing is returned.
     */
    @Override
    public void afterScan(OpenApiReader reader, OpenAPI openAPI) {
        // The whole body, including the inherited afterScan call at the end, depends on validate;
        // when it returns false, the document stays exactly as the scan produced it.
        if (validate(openAPI)) {
            //Adds overall descriptions
            openAPI.getInfo().setDescription(
                    "# Introduction\n" +
                            "\n" +
                            "## Overview\n" +
                            "\n" +
                            "Tornado provides an easy way to generate dynamic documents from virtually any application.\n" +
                            "\n" +
                            "This API documentation contains details of all available endpoints and allows live requests to the API to be executed.\n" +
                            "\n" +
                            "### Related Reading\n" +
                            "\n" +
                            "Download the latest [<i>Tornado software</i>](https://resources.vendor.example/software-downloads/tornado/latest).\n" +
                            "\n" +
                            "Read more about [<i>downloading and installing Tornado</i>](https://resources.vendor.example/documentation/tornado/installation-guide/latest).\n" +
                            "\n" +
                            "## Key Concepts\n" +
                            "\n" +
                            "### HTTP Methods\n" +
                            "\n" +
                            "During the initial setup and free trial, without SSL configured, API requests may use the HTTP GET or POST methods. For production use, users are encouraged to configure SSL, after which all API communication should transition exclusively to the HTTPS GET or POST methods.\n" +
                            "\n" +
                            "### Content-Type\n" +
                            "\n" +
                            "The content-type varies depending on the service being used.  All services accept multi-part/form-data.  The Render service is the most versatile and can also accept application/json, application/xml and application/x-www-form-urlencoded.\n" +
                            "\n" +
                            "### Parameters\n" +
                            "\n" +
                            "All parameters should be body parameters. The API does not use query string parameters.\n" +
                            "\n" +
                            "If an API access key is specified in the Tornado configuration, all requests must include the access key in either the header or body parameters.\n" +
                            "\n" +
                            "### Character Encoding\n" +
                            "\n" +
                            "All data passed to the API should be UTF-8 encoded. If data is passed containing special characters, it must be UTF-8 encoded, otherwise unexpected characters may appear in resulting documents.\n" +
                            "\n" +
                            "### Fonts in Templates\n" +
                            "\n" +
                            "Templates should only use fonts that are available on the server running Tornado. If fonts are used which are not installed, unexpected font substitutions may occur in PDF documents or inaccurate page references when using indexes or tables of content.\n" +
                            "\n" +
                            "### Production vs Development Mode\n" +
                            "\n" +
                            "Some API endpoints provide the option to operate in a forgiving manner (development mode) or in a very strict manner (production mode).\n" +
                            "\n" +
                            "The intention is that, in development mode, requests to the endpoints will succeed even if errors are detected, helping users to locate the error and make the necessary adjustments.\n" +
                            "\n" +
                            "In production mode, requests will fail with diagnostic information returned in the response to the calling application.\n" +
                            "\n" +
                            "\n" +
                            "# The Service API\n" +
                            "\n" +
                            "## Endpoint URLs\n" +
                            "\n" +
                            "When calling the API, the URL will depend on how and where Tornado is hosted.\n" +
                            "\n" +
                            "An example Render service URL is visible in the Tornado web console on the Generate tab.\n" +
                            "\n" +
                            "Example: [http://localhost:8080/api/render](http://localhost:8080/api/render)\n" +
                            "\n" +
                            "## Response Codes and Messages\n" +
                            "\n" +
                            "For every request made to the API, the first action should be to check the response status code to determine whether the call succeeded or failed. The choice can then be made whether to check for further information in the response body.\n" +
                            "\n" +
                            "The API returns status codes as follows:\n" +
                            "\n" +
                            "| **Status Code** | **Definition** |\n" +
                            "| --- | --- |\n" +
                            "| 200 | Successful operation |\n" +
                            "| 400 | The request is not valid or indicates a not-ready status. |\n" +
                            "| 500 | A server error has occurred |\n" +
                            "| 404 | Invalid URL (not found) |\n" +
                            "| 429 | Too many requests |\n" +
                            "\n" +
                            "Other 4\\*\\* and 5\\*\\* response codes may also occur. Applications should always confirm that they received a 200 response before assuming success and processing the result.\n" +
                            "\n" +
                            "Tornado also returns information about the result in JSON or XML as follows:\n" +
                            "\n" +
                            "| **Field** | **Value** |\n" +
                            "| --- | --- |\n" +
                            "| Succeeded | &quot;true&quot; or &quot;false&quot;. |\n" +
                            "| shortMsg | A short message about the result. In the case of an error this will be a short error message. It may be blank in the case of a successful operation. |\n" +
                            "| longMsg | A more descriptive message about the result. In the case of an error this will be a long error message. It may be blank. |\n" +
                            "\n" +
                            "Each service may also return additional information in the response information, as indicated in the sections to follow.\n" +
                            "\n" +
                            "In the case of some errors, the response body will NOT include the data structure containing &quot;succeeded&quot;, &quot;shortMsg&quot; etc. This is because some errors indicate the call failed to even reach Tornado. For example, a status code 404 indicates a bad URL in which case the status code alone is enough to indicate the nature of the problem.\n" +
                            "\n" +
                            "\n" +
                            "## Troubleshooting\n" +
                            "\n" +
                            "There are many resources available on the [Lanrarix Resources website](https://resources.vendor.example) including FAQs, examples and tutorials that may help with troubleshooting problems.\n" +
                            "# Important Render Parameters\n" +
                            "## Sending Data\n" +
                            "\n" +
                            "The “data” parameter should contain the data, that will be merged with the template, in JSON or XML format.\n" +
                            "\n" +
                            "## Sending Data as Parameters\n" +
                            "\n" +
                            "By default, only the parameters listed below should be included when calling the Render service. This is known as “strict” mode and sending unknown parameters to the service will result in an error.\n" +
                            "\n" +
                            "The parameter “strictParams” can be set to “false” to disable this behavior.\n" +
                            "\n" +
                            "In this case unknown parameters will be treated as data and will be merged with the template.\n" +
                            "\n" +
                            "## Output Format\n" +
                            "\n" +
                            "The format of the generated document will be determined by:\n" +
                            "\n" +
                            "•\tThe parameter “outputName” and the file extension used in the file name. Eg: “resume.pdf” will result in a PDF file being generated.\n" +
                            "\n" +
                            "•\tThe parameter “outputFormat”.\n" +
                            "\n" +
                            "Note: the parameter “outputFormat” will override any format implied by “outputName”.\n" +
                            "\n" +
                            "## Dev/Prod Mode\n" +
                            "\n" +
                            "The Render service works in production mode by default.  Any errors that occur during the document generation process are considered fatal and the call will fail.\n" +
                            "\n" +
                            "This may be overridden by setting the “devMode” parameter to “true”.  In this case the service will do its best to generate a document and where possible errors will be highlighted in the generated document.\n" +
                            "\n" +
                            "## Sending Images\n" +
                            "\n" +
                            "Inserting an image in to a document requires two things:\n" +
                            "\n" +
                            "•\tThe template requires a “placeholder image”, that controls where the image will appear.\n" +
                            "\n" +
                            "•\tThe data determines what image is to appear.\n" +
                            "\n" +
                            "Please refer to the [sending image data FAQ](https://resources.vendor.example/content/faq/how-to-send-image-data-or-retrieve-images-from-a-file-or-url) for more information.\n" +
                            "\n" +
                            "## Document Delivery\n" +
                            "\n" +
                            "The “storeTo” parameter controls how the generated document will be delivered.\n" +
                            "\n" +
                            "The default behavior is “stream”. In this case the document will be returned in the HTTP Response to the calling application.\n" +
                            "\n" +
                            "The calling application should read the returned binary or base64 encoded stream to obtain the document.\n" +
                            "\n" +
                            "The service can deliver the generated document to several destinations at once, and optionally send different formats for delivery to each destination. As a simple example:\n" +
                            "\n" +
                            "stream:pdf;file:/documents/letter.pdf\n" +
                            "\n" +
                            "This indicates a PDF document should be streamed back to the caller, and a file called letter.pdf will also be saved to the server in the /documents folder (the folder must already exist).\n"
                    );

            //Add version
            String version = VersionWebServerDownload.getInstance().getVersion();
            // The version label starts as a fixed product name, and the version reported by the
            // download version singleton is appended to it when one is available.
            String finalVersion = "Tornado";
            // When hasValue rejects the version, the label stays the bare product name; with a
            // version such as "5.2", the result is the name, a space, then "5.2".
            if (StringUtilities.hasValue(version)) {
                finalVersion = finalVersion + " ";
                finalVersion = finalVersion + version;
            }
            // Overwrites whatever version the scan placed in the info block.
            openAPI.getInfo().setVersion(finalVersion);

            //Add Title/Name
            final String TORNADO_NAME = "Lanrarix Tornado Web Services";
            // The title is fixed and replaces any title that came from the annotations.
            openAPI.getInfo().setTitle(TORNADO_NAME);


            //Add licence agreement details
            openAPI.getInfo().license(new License()
                    .name("Lanrarix - Software License Agreement")
                    .url("https://www.vendor.example/company/legal-privacy-policy/"));

            //Add details on API Guide
            ExternalDocumentation webServiceGuide = new ExternalDocumentation()
                    .url("https://resources.vendor.example/")
                    .description("Tornado Web Services Guide - This manual is intended to be a complete reference for software developers responsible for connecting to the Tornado web service REST-based API.");
            // Replaces any document-level external documentation with this single guide entry.
            openAPI.externalDocs(webServiceGuide);

            //Add server path
            ArrayList<Server> servers = new ArrayList<>();

            // Settings are read through a TornadoParams built here, so each call to afterScan
            // creates a fresh instance and picks up the current values.
            TornadoParams tornadoParams = new TornadoParams(null);
            //Consider NoHTTP enabled
            final String noHttpStr = tornadoParams.getEnv(TornadoParams.PARAM_HTTP_DISABLE);
            // Boolean.valueOf returns true only for the text "true" in any letter case, so a
            // missing setting (null), "yes" or "1" all count as HTTP enabled, and the server entry
            // is added.
            boolean noHttp = Boolean.valueOf(noHttpStr);
            //if noHttp is not enabled add server address
            if (!noHttp) {
                // The port starts at the default and is replaced only by a setting that parses
                // cleanly as an int.
                int port = DEFAULT_PORT;
                // The port setting arrives as text; a null result skips parsing entirely and keeps
                // the default.
                final String portProp = tornadoParams.getEnv(TornadoParams.PARAM_PORT);
                if (portProp != null) {
                    try {
                        // A parse failure, such as "8o80" or an empty string, is swallowed by the
                        // catch below, leaving the default in place.
                        port = Integer.parseInt(portProp);
                    } catch (NumberFormatException e) {
                        //just use default
                    }
                }
                // The context path sits between the port and the fixed /api suffix, so port 9090
                // with context /docs ends the URL with :9090/docs/api.
                final String urlContext = tornadoParams.getHttpContext();
                Server localhost = new Server()
                        .url("http://localhost:" + port + urlContext +"/api")
                        .description("Tornado address and port");
                // The entry always names localhost; no other host is read from the settings here,
                // and at most one server entry is built.
                servers.add(localhost);
            }
            // Set on both branches, so with HTTP disabled the document gets an empty server list,
            // which replaces any servers the scan produced.
            openAPI.servers(servers);

            //Modify description for Render service
            final String RENDER_OPERATION = "/render";
            // Looked up by the path key exactly as it appears in the paths map; renderPath is kept
            // and reused further down to fill in the request examples.
            PathItem renderPath = openAPI.getPaths().get(RENDER_OPERATION);
            if (renderPath != null) {
                // Only the POST operation of the render path gets this text; other methods on the
                // same path keep their scanned descriptions.
                Operation op = renderPath.getPost();
                if (op != null) {
                    // The text refers readers to the Markdown introduction set on the info block
                    // above, so the two should be edited together.
                    op.setDescription("The Render service is the document generation ‘work-horse’, and it is expected to be the main service that will be used. \n" +
                            "Applications call the Render service with data and instructions indicating: which template to use, the formats required, where to send the result, and more.\n" +
                            "\n" +
                            "See notes above for more details on important parameters.\n");
                }
            }

            //Modify description for Ping service
            final String PING_OPERATION = "/ping";
            PathItem pingPath = openAPI.getPaths().get(PING_OPERATION);
            if (pingPath != null) {
                // Only GET is updated for ping; a missing path or a missing GET operation skips
                // the change without error.
                Operation op = pingPath.getGet();
                if (op != null) {
                    op.setDescription( "The Ping service allows monitoring systems to detect whether the Tornado server has been started.");
                }
            }

            //Modify description for Status service
            final String STATUS_OPERATION = "/status";
            PathItem statusPath = openAPI.getPaths().get(STATUS_OPERATION);
            if (statusPath != null) {
                // Follows the same pattern as ping: the status path's GET operation, if present,
                // gets a fixed description.
                Operation op = statusPath.getGet();
                if (op != null) {
                    op.setDescription( "The Status service allows monitoring systems to determine the operational status of Tornado, including whether it is ready to render documents.");
                }
            }

            //Modify descriptions for Render Request parameters
            final String RENDER_REQUEST_SCHEMA = "RenderRequest";
            // The request model is found by its component name; if the scan named it differently,
            // every removal and description edit below is skipped.
            Schema rrSchema = openAPI.getComponents().getSchemas().get(RENDER_REQUEST_SCHEMA);
            if (rrSchema != null) {
                // Only the schema's own properties map is touched; properties that arrive through
                // references or composition are not reached by this lookup.
                Map<String, Schema> rrProps = rrSchema.getProperties();
                if (rrProps != null) {
                    // Excluded properties are removed before any description is set, and removing
                    // a name that is absent does nothing.
                    for (String paramToDelete : RENDER_PARAMS_TO_EXCLUDE) {
                        rrProps.remove(paramToDelete);
                    }
                    //Update Description for templateName
                    Schema templateNameSchema = rrProps.get("templateName");
                    // Each update below looks its property up in the already trimmed map and
                    // replaces the annotation text only when that property exists, so a renamed
                    // field keeps its scanned description.
                    if (templateNameSchema != null) {
                        templateNameSchema.setDescription("The name of the template to use. The template must have been loaded to the templates area.\n" +
                                "\n" +
                                "Multiple templates can be specified using the ; character to separate the templates. With multiple template names, a single outputName for PDF output results in a single combined PDF. In all other cases, a ZIP file will be returned containing each rendered document.");
                    }
                    //Update Description for storeTo
                    Schema storeToSchema = rrProps.get("storeTo");
                    if (storeToSchema != null) {
                        // This text points back to the Document Delivery section of the info
                        // description, so changing the delivery rules there means changing this
                        // wording too.
                        storeToSchema.setDescription("Specify where to send the resulting document.  If no specification is given, \"stream\" is assumed and the result will be streamed back to the requester, otherwise the ‘;’ semi-colon delimited list of destinations will receive the result.\n" +
                                "\n" +
                                "Valid options are stream, mailto, file.  Default = stream.\n" +
                                "\n" +
                                "See the \"Document Delivery\" above for more details.");
                    }
                    //Update Description for devMode
                    Schema devModeSchema = rrProps.get("devMode");
                    if (devModeSchema != null) {
                        // Only the wording changes here; the schema's type, default and allowed
                        // values stay as the scan set them.
                        devModeSchema.setDescription("Document generation can be used in development mode or production mode.  If set to \"y\", \"yes\" or \"true\" this operation will work in \"dev\" mode, meaning that if something is incorrect in the template, data or instructions, Tornado will do its best to produce a document.  Such a document may contain errors such as missing images and data, and wherever possible, Tornado will highlight problems to indicate the failure.\n" +
                                "\n" +
                                "In production mode, errors in document rendering will result in a failure result only, and no document will be produced. The production mode is to ensure that a bad document is never produced/delivered to a recipient. The default mode is production (that is, devMode is off).  Default = false.");
                    }

                    //Update Description for requestId
                    Schema requestIdSchema = rrProps.get("requestId");
                    if (requestIdSchema != null) {
                        // The description is replaced wholesale, discarding any text that came
                        // from the property annotation.
                        requestIdSchema.setDescription("Any string to identify this job. This string will be returned in responses.");
                    }

                    //Update Description for pdfWatermarkFontName
                    Schema watermarkFontNameSchema = rrProps.get("pdfWatermarkFontName");
                    // The property is matched by exact key; a different spelling in the model
                    // would leave the scanned text untouched.
                    if (watermarkFontNameSchema != null) {
                        watermarkFontNameSchema.setDescription("If a watermark is specified, this font will be used. If the font is not installed on the server, then a substitute will be used.");
                    }

                    //Update Description for pdfVersion
                    Schema pdfVersionSchema = rrProps.get("pdfVersion");
                    if (pdfVersionSchema != null) {
                        // Archive levels are listed only as prose; no enum or allowed-values list
                        // is set on the schema here.
                        pdfVersionSchema.setDescription("Create pdf documents in a specified version.  Archive versions available are A-1b, A-2b, A-3b (Note:features such as password protection and external hyperlinks are disabled by archivemode versions).  Default = highest available depending on underlying engine (eg PDF 1.6).");
                    }
                    
                }
            }

            //Adding Example Data
            Schema dataSchema = openAPI.getComponents().getSchemas().get("Data");
            // The Data schema receives a single example value: a JSON text string with a title and
            // a three-item messages array, the same data embedded in each JSON render example
            // below.
            if (dataSchema != null) {
                dataSchema.setExample("{\n" +
                        "  \"title\": \"Hello from OpenApi\",\n" +
                        "  \"messages\": [\n" +
                        "    {\"msg\": \"This Tornado experience is better than I thought.\"},\n" +
                        "    {\"msg\": \"The sun is shining.\"},\n" +
                        "    {\"msg\": \"Right, now back to work.\"}\n" +
                        "  ]\n" +
                        "}");
            }

            //Adding Example Requests for Render
            if (renderPath != null) {
                // The POST operation of the render path is read again here, and every step of the
                // chain down to the examples map is null-checked, so a missing piece just skips
                // the examples.
                Operation renderPost = renderPath.getPost();
                if (renderPost != null) {
                    RequestBody renderPostBody = renderPost.getRequestBody();
                    if (renderPostBody != null) {
                        //JSON Examples
                        Content renderContent = renderPostBody.getContent();
                        // Content maps media-type names to MediaType entries; when the request
                        // body has none, both the JSON and the XML example steps are skipped.
                        if (renderContent != null) {
                            // The JSON examples apply only if the request body declares exactly
                            // the key application/json.
                            MediaType json = renderContent.get("application/json");
                            if (json != null) {
                                // Examples are only filled in, never created: entries with these
                                // exact names must already exist in the map, and an unmatched name
                                // is skipped without error.
                                Map<String, Example> examples = json.getExamples();
                                if (examples != null) {
                                    //JSON render to file example
                                    Example e1 = examples.get("JSON Render to File");
                                    if (e1 != null) {
                                        // A minimal request with an empty accessKey, a template,
                                        // an output name whose .pdf extension selects the format,
                                        // and inline data; it has no storeTo, so the stream
                                        // default described in the storeTo text applies.
                                        e1.setValue("{\n" +
                                                " \"accessKey\":\"\",\n" +
                                                " \"templateName\":\"/WelcomeTemplate.docx\",\n" +
                                                " \"outputName\":\"output.pdf\",\n" +
                                                " \"data\":    {\n" +
                                                "      \"title\": \"Hello from OpenApi\",\n" +
                                                "      \"messages\": [\n" +
                                                "        {\"msg\": \"This Tornado experience is better than I thought.\"},\n" +
                                                "        {\"msg\": \"The sun is shining.\"},\n" +
                                                "        {\"msg\": \"Right, now back to work.\"}\n" +
                                                "      ]\n" +
                                                "    }\n" +
                                                "}");
                                    }
                                    //JSON render to S3 example
                                    Example e2 = examples.get("JSON Render to S3 Bucket");
                                    if (e2 != null) {
                                        // Identical to the file example apart from storeTo, which
                                        // names a bucket destination written as scheme, bucket and
                                        // object name, separated by a colon and a comma.
                                        e2.setValue("{\n" +
                                                " \"accessKey\":\"\",\n" +
                                                " \"templateName\":\"/WelcomeTemplate.docx\",\n" +
                                                " \"outputName\":\"output.pdf\",\n" +
                                                " \"storeTo\":\"s3:my.amazon.bucket,mydocument1.pdf\",\n" +
                                                " \"data\":    {\n" +
                                                "      \"title\": \"Hello from OpenApi\",\n" +
                                                "      \"messages\": [\n" +
                                                "        {\"msg\": \"This Tornado experience is better than I thought.\"},\n" +
                                                "        {\"msg\": \"The sun is shining.\"},\n" +
                                                "        {\"msg\": \"Right, now back to work.\"}\n" +
                                                "      ]\n" +
                                                "    }\n" +
                                                "}");
                                    }
                                    //JSON render to Email example
                                    Example e3 = examples.get("JSON Render to Email");
                                    if (e3 != null) {
                                        // In the Java source, the \\n sequences become backslash-n
                                        // in the value, so the JSON text holds newline escapes
                                        // inside the mailBodyText string and not raw line breaks,
                                        // which JSON strings do not allow.
                                        e3.setValue("{\n" +
                                                " \"accessKey\":\"\",\n" +
                                                " \"templateName\":\"/WelcomeTemplate.docx\",\n" +
                                                " \"outputName\":\"output.pdf\",\n" +
                                                " \"storeTo\":\"mailto:email@example.com\",\n" +
                                                " \"mailSubject\":\"Email from Lanrarix Web Services\",\n" +
                                                " \"mailBodyText\":\"Hi You,\\n\\nPlease find attached your rendered Document from Lanrarix Web Services.\\n\\nHave a nice day!\\n\\nRegards,\\nLanrarix\",\n" +
                                                " \"data\":    {\n" +
                                                "      \"title\": \"Hello from OpenApi\",\n" +
                                                "      \"messages\": [\n" +
                                                "        {\"msg\": \"This Tornado experience is better than I thought.\"},\n" +
                                                "        {\"msg\": \"The sun is shining.\"},\n" +
                                                "        {\"msg\": \"Right, now back to work.\"}\n" +
                                                "      ]\n" +
                                                "    }\n" +
                                                "}");
                                    }
                                }
                            }

                            //XML Examples
                            MediaType xml = renderContent.get("application/xml");
                            // The XML examples are looked up on the same content map and are
                            // filled in whether or not any JSON examples existed.
                            if (xml != null) {
                                Map<String, Example> examples = xml.getExamples();
                                // As with JSON, only example names that already exist in the map
                                // receive a value.
                                if (examples != null) {
                                    //XML to file example
                                    Example e1 = examples.get("XML Render to File");
                                    if (e1 != null) {
                                        // Request fields become attributes on the render element,
                                        // and the three-item messages array becomes three repeated
                                        // messages elements, each holding one msg.
                                        e1.setValue("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                                "<render accessKey=\"\" templateName=\"/WelcomeTemplate.docx\" outputName=\"output.pdf\">\n" +
                                                "  <data>\n" +
                                                "    <title>Hello from OpenApi</title>\n" +
                                                "    <messages>\n" +
                                                "      <msg>This Tornado experience is better than I thought.</msg>\n" +
                                                "    </messages>\n" +
                                                "    <messages>\n" +
                                                "      <msg>The sun is shining.</msg>\n" +
                                                "    </messages>\n" +
                                                "    <messages>\n" +
                                                "      <msg>Right, now back to work.</msg>\n" +
                                                "    </messages>\n" +
                                                "  </data>\n" +
                                                "</render>");
                                    }
                                    //XML to S3 examlple
                                    Example e2 = examples.get("XML Render to S3 Bucket");
                                    if (e2 != null) {
                                        // Matches the XML file example, with storeTo added as one
                                        // more attribute on the render element.
                                        e2.setValue("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                                "<render accessKey=\"\" templateName=\"/WelcomeTemplate.docx\" outputName=\"output.pdf\" storeTo=\"s3:my.amazon.bucket,mydocument1.pdf\">\n" +
                                                "  <data>\n" +
                                                "    <title>Hello from OpenApi</title>\n" +
                                                "    <messages>\n" +
                                                "      <msg>This Tornado experience is better than I thought.</msg>\n" +
                                                "    </messages>\n" +
                                                "    <messages>\n" +
                                                "      <msg>The sun is shining.</msg>\n" +
                                                "    </messages>\n" +
                                                "    <messages>\n" +
                                                "      <msg>Right, now back to work.</msg>\n" +
                                                "    </messages>\n" +
                                                "  </data>\n" +
                                                "</render>");
                                    }
                                    //XML to Email example
                                    Example e3 = examples.get("XML Render to Email");
                                    if (e3 != null) {
                                        // mailBodyText is a child element and not an attribute, so
                                        // its real line breaks survive; XML parsers normalize line
                                        // breaks in attribute values to spaces.
                                        e3.setValue("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                                "<render accessKey=\"\" templateName=\"/WelcomeTemplate.docx\" outputName=\"output.pdf\" storeTo=\"mailto:email@example.com\" mailSubject=\"Email from Lanrarix Web Services\"><mailBodyText>Hi You,\n" +
                                                "\n" +
                                                "Please find attached your rendered Document from Lanrarix Web Services.\n" +
                                                "\n" +
                                                "Have a nice day!\n" +
                                                "\n" +
                                                "Regards,\n" +
                                                "Lanrarix</mailBodyText>\n" +
                                                "  <data>\n" +
                                                "    <title>Hello from OpenApi</title>\n" +
                                                "    <messages>\n" +
                                                "      <msg>This Tornado experience is better than I thought.</msg>\n" +
                                                "    </messages>\n" +
                                                "    <messages>\n" +
                                                "      <msg>The sun is shining.</msg>\n" +
                                                "    </messages>\n" +
                                                "    <messages>\n" +
                                                "      <msg>Right, now back to work.</msg>\n" +
                                                "    </messages>\n" +
                                                "  </data>\n" +
                                                "</render>");
                                    }

                                }
                            }
                        }
                    }
                }
            }

            //Remove unwanted headers from components
            Map<String, Header> componentHeaders = openAPI.getComponents().getHeaders();
            // Shared header definitions are cleared first; headers declared on individual
            // responses are handled separately in the loop below.
            if (componentHeaders != null) {
                for (String headerToRmv : headersToRemove){
                    if (componentHeaders.containsKey(headerToRmv)) {
                        componentHeaders.remove(headerToRmv);
                    }
                }
            }

            //Remove unwanted headers from the responses of every operation on every path
            Paths paths = openAPI.getPaths();
            // Walks every path entry; the iterator is only read, never used to remove, so every
            // path itself remains in the document.
            Iterator<Map.Entry<String, PathItem>> it = paths.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PathItem> entry = it.next();
                PathItem pathItem = entry.getValue();
                // readOperations gathers only the operations that are set on this path item, so
                // HTTP methods left unset are never visited.
                List<Operation> operations = pathItem.readOperations();
                // Walks the list from the end; nothing is removed from the list, so the order has
                // no effect on the result.
                for (int j = operations.size()-1; j >= 0; j--){
                    Operation operation = operations.get(j);
                    ApiResponses apiResponses = operation.getResponses();
                    if (apiResponses != null) {
                        // Every keyed response of the operation is checked, including the default
                        // response when one is present.
                        for (ApiResponse apiResponse : apiResponses.values()) {
                            Map<String, Header> responseHeaders = apiResponse.getHeaders();
                            if (responseHeaders != null) {
                                // Uses the same header names as the component pass; a response
                                // that declares none of them is left unchanged.
                                for (String headerToRmv : headersToRemove){
                                    if (responseHeaders.containsKey(headerToRmv)) {
                                        responseHeaders.remove(headerToRmv);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //Removing queueing parameters from the RenderResponse schema
            Map<String, Schema> schemas = openAPI.getComponents().getSchemas();
            // The schemas map read here serves the RenderResponse trim, the whole-model removals
            // and the accessKey description pass that follow.
            if (schemas.containsKey("RenderResponse")) {
                Schema rresSchema = schemas.get("RenderResponse");
                if (rresSchema != null) {
                    // A RenderResponse without its own properties map is left as it is.
                    Map<String, Schema> rresProps = rresSchema.getProperties();
                    if (rresProps != null) {
                        // Only the two listed properties are removed; the other response fields
                        // keep their scanned definitions.
                        for (String paramToDelete : RENDER_RESPONSE_PARAMS_TO_EXCLUDE){
                            rresProps.remove(paramToDelete);
                        }
                    }
                }
            }

            //Remove excluded models (webhook, response and queue schemas)
            for(String modelToDelete : MODELS_TO_EXCLUDE) {
                schemas.remove(modelToDelete);
            }

            //Updating Descriptions for Remaining Schemas
            for (Schema schema : schemas.values()) {
                // Schemas without their own properties map are skipped, so nothing is added to
                // them.
                Map<String, Schema> props = schema.getProperties();
                if (props != null) {
                    //Update accessKey description
                    Schema accessKeySchema = props.get("accessKey");
                    if (accessKeySchema != null) {
                        accessKeySchema.setDescription("The API key authorizing access (if configured) to ensure only authorized clients can access the API.\n" +
                                "\n" +
                                "Note the accessKey can be alternatively provided using a http header.");
                    }
                }
            }

            //Apply the default post-processing
            super.afterScan(reader, openAPI);
        }

    }
}
