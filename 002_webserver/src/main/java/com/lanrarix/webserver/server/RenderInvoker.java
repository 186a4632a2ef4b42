/*
 * Sends one render job to the render service and turns the outcome into a RenderResultBean for the
 * web client. render checks the format list and the data, fills a RenderRequest and executes it.
 * On success it streams the document to a temp file whose name becomes the pickup file. Invalid
 * input and service failures come back as error messages in the bean. A shared map keyed by
 * session id remembers each session's latest output file, so that the next render, session
 * destruction or a full sweep can delete it.
 */
package com.lanrarix.webserver.server;

import com.lanrarix.render.RenderRequest;
import com.lanrarix.render.RenderRequestFactory;
import com.lanrarix.render.RenderResponse;
import com.lanrarix.render.Renderer;
import com.lanrarix.render.RendererException;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.shared.ServerException;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class RenderInvoker {

    // Used to immediately delete previously rendered file to avoid clutter in tmp directory.
    private static final Map<String, String> previousRenderedFiles = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Performs a render
     * @param baseUrl -- the base url of the render service; "api/render" is appended to it.
     * @return result of the render.
     */
    public static RenderResultBean render(
            String baseUrl,
            String templatePath,
            List<String> formats,
            String data, String emailAddr, String accessKey,
            boolean devMode,
            HttpSession session
    ) throws MalformedURLException, IOException {

        // The url for the request needs to point at Lanrarix, so add the servlet path
        String suffix = "api/render";
        if (!baseUrl.endsWith("/")) {
            suffix = "/" + suffix;
        }
        final String requestUrl = baseUrl + suffix;
        RenderResultBean result = new RenderResultBean();

        // A list such as [pdf, docx] becomes "pdf,docx". A null or empty list becomes "" and
        // returns the format error before any request is built.
        final String outputFormat = listToCommaSepString(formats);

        if (StringUtilities.isEmpty(outputFormat)) {
            result.setErrorMessage("You must specify a format");
            return result;
        }

        try {
            // The data is only parsed to check it. Empty data passes, and a parse failure becomes
            // the bean's error message.
            validateData(data);
        } catch (ServerException e) {
            result.setErrorMessage(e.getMessage());
            return result;
        }

        RenderRequest req = RenderRequestFactory.getRequest();

        req.setUrl(requestUrl);
        req.setAccessKey(accessKey);

        req.setTemplateName(templatePath);
        req.setOutputFormat(outputFormat);
        req.setOutputName("result");

        req.setData(data);

        if (!StringUtilities.isEmpty(emailAddr)) {
            req.setStoreTo("stream;mailto:" + emailAddr.trim());
            req.setMailSubject("Tornado Test Render");
            req.setMailBodyText("Hello " + emailAddr.trim() + ".\\n\\nPlease find attached your test document.\\n\\n\\nRegards,\\nTornado.");
        } else {
            req.setStoreTo("stream");
        }

        req.setDevMode(String.valueOf(devMode));

        if (DMProperties.getBoolean("com.lanrarix.tornado.dumpRequest", false)) {
        }

        // Timing starts just before execute and stops before the document is written, so
        // renderTime covers the service call but not the local file write.
        long startTime = System.currentTimeMillis();

        RenderResponse response = null;
        try {
            response = req.execute();
            // Set whether or not the render succeeded, so a successful response can still report
            // errors.
            result.setErrorsDetected(response.isErrorsDetected());

            if (response.hasSucceeded()) {
                // write out the document
                long renderTime = System.currentTimeMillis() - startTime;

                File temp = FileUtilities.createTempFile("tnd", getExtn(outputFormat));
                FileUtilities.streamOut(response.getDocument(), temp);
                // When the service returned a zip, ".zip" is appended (unless the name already ends
                // with it) so the pickup name reflects the content.
                if (response.isZipCreated() && !temp.getName().endsWith(".zip")) {
                    File renamed = new File(temp.getParentFile(), temp.getName() + ".zip");
                    // temp is reassigned so that the per-session record, the pickup name and the
                    // size below all refer to the renamed file.
                    temp.renameTo(renamed);
                    temp = renamed;
                }
                // Recording the new name hands back the one it replaces, which is deleted here, so
                // a session's earlier output is removed as soon as it renders again.
                cleanupPreviouslyRenderededFile(temp.getName(), session);
                result.setPickupFile(temp.getName());
                result.setRenderSizeBytes(temp.length());
                result.setRenderTimeMillis(renderTime);
            } else {
                // Example: status 500 with short message "Bad template" and no long message gives
                // "Render failed: status=500 shortMsg=Bad template".
                String failureMsg =
                        "Render failed: status=" + response.getStatus() +
                                " shortMsg=" + response.getShortMsg() +
                                (response.getLongMsg() == null ? "" : " longMsg=" + response.getLongMsg());

                result.setErrorMessage(failureMsg);
            }
            return result;
        } catch (RendererException e) {
            result.setErrorMessage(e.getMessage());
            return result;
        } finally {
            // Runs on every exit, including the returns above, so the response's resources are
            // released whether the render succeeded, failed or threw RendererException.
            if (response != null) {
                response.cleanup();
            }
        }
    }

    /**
     * Note that this method is called for each render. So for a single session we
     * delete the file that was previously rendered immediately BEFORE
     * rendering the next file.
     */
    public static void cleanupPreviouslyRenderededFile(String newFile, HttpSession session) {
        String id = "Unknown";
        if (session != null){
            id = session.getId();
        }
        // put returns the previous value. A session's first render stores its file and deletes
        // nothing; its second render stores the new name and gets back the first, which is then
        // deleted. All calls without a session share the "Unknown" slot.
        cleanupPreviouslyRenderededFile(previousRenderedFiles.put(id, newFile));  // This is the previous file that was rendered by this session
    }

    /**
     * This is called on session destruction. It deletes any file this session may have left in tmp.
     */
    public static void cleanupPreviouslyRenderededFile(HttpSession session) {
        if (session != null){
            // Reads the entry without removing it, so the id stays in the map after its file is
            // deleted.
            cleanupPreviouslyRenderededFile(previousRenderedFiles.get(session.getId()));
        }
    }

    /**
     * Deletes every previously rendered file from tmp.
     */
    public static void cleanupAllPreviouslyRenderededFiles() {
        // Iterating the key set of a synchronized map needs a lock on the map itself, which also
        // holds off put and get calls during the sweep. Entries stay in the map after their files
        // are deleted.
        synchronized (previousRenderedFiles) {
            if (previousRenderedFiles.size() > 0) {
                Set<String> keys = previousRenderedFiles.keySet();
                for (String key : keys) {
                    cleanupPreviouslyRenderededFile(previousRenderedFiles.get(key));
                }
            }
        }
    }

    private static void cleanupPreviouslyRenderededFile(String previousRenderedFileName) {
        if (previousRenderedFileName != null) {
            // A null name, as returned by a session's first put, deletes nothing.
            String fullPreviousFileName = System.getProperty("java.io.tmpdir") + "/" + previousRenderedFileName;
            FileUtilities.delete(new File(fullPreviousFileName));
        }
    }

    public static boolean isZipFormat(File f) throws IOException {
        boolean result = false;

        if (f != null && f.canRead()) {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(f));
            try {
                // True when the stream yields at least one zip entry. A null or unreadable file
                // gives false without opening anything.
                result = zin.getNextEntry() != null;
            } finally {
                zin.close();
            }
        }

        return result;
    }

    private static String listToCommaSepString(List<String> items) {
        if (items == null || items.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Chooses the temp file suffix. Any comma means several formats and gives "result.zip". A
     * single pdf, txt, doc, odt or docx, in any letter case, gives its own extension, and any
     * other single format, such as "html", gives ".zip".
     */
    private static String getExtn(String requestFormats) {
        String resultName = ".zip";
        if (requestFormats.indexOf(',') != -1) {
            resultName = "result.zip";
        } else {
            if ("pdf".equalsIgnoreCase(requestFormats)) {
                resultName = ".pdf";
            } else if ("txt".equalsIgnoreCase(requestFormats)) {
                resultName = ".txt";
            } else if ("doc".equalsIgnoreCase(requestFormats)) {
                resultName = ".doc";
            } else if ("odt".equalsIgnoreCase(requestFormats)) {
                resultName = ".odt";
            } else if ("docx".equalsIgnoreCase(requestFormats)) {
                resultName = ".docx";
            }
        }
        return resultName;
    }

    private static void validateData(String data) throws ServerException {
        if (StringUtilities.isEmpty(data)) {
            return;
        }

        // Renderer.isJson picks the parser for the trimmed text. Anything it doesn't treat as JSON
        // is parsed as XML, and each parser's failure is reported with its own message.
        data = data.trim();
        DataProviderBuilder dpb = new DataProviderBuilder();
        try {
            if (Renderer.isJson(data)) {
                try {
                    dpb.addJSONString(data);
                } catch (JSONException e) {
                    throw new ServerException("Your JSON data is not in a valid format:" + e.getMessage());
                }
            } else {
                try {
                    dpb.addXMLString(data);
                } catch (ParserConfigurationException e) {
                    throw new ServerException("Your XML data is not in a valid format:" + e.getMessage());
                } catch (SAXException e) {
                    throw new ServerException("Your XML data is not in a valid format:" + e.getMessage());
                } catch (IOException e) {
                    throw new ServerException("Your XML data is not in a valid format:" + e.getMessage());
                }
            }
        } finally {
            // Runs after both success and failure, releasing whatever the builder produced if it
            // supports cleanup.
            DataProvider dp = dpb.getDataProvider();
            if (dp != null && dp instanceof Cleanable) {
                ((Cleanable) dp).cleanup();
            }
        }
    }

}
