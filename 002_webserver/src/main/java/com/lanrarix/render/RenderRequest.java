/*
 * Collects the fields of one render call into a JSON object through setters that may run in any
 * order. execute then posts that object to the url and wraps the HTTP answer in a RenderResponse.
 * setUrl is required; requests come from RenderRequestFactory because the constructor is
 * package-private.
 */
package com.lanrarix.render;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A render to be done by a render service: posted as JSON to the service's render URL. JSON data
 * is sent as JSON; other (XML) data is sent as text.
 */
public class RenderRequest {

    private String url;
    /**
     * Body of the POST; each setter writes one top-level key.
     */
    private final JSONObject params = new JSONObject();

    RenderRequest() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAccessKey(String accessKey) {
        put("accessKey", accessKey);
    }

    public void setTemplateName(String templateName) {
        put("templateName", templateName);
    }

    public void setOutputFormat(String outputFormat) {
        put("outputFormat", outputFormat);
    }

    public void setOutputName(String outputName) {
        put("outputName", outputName);
    }

    public void setData(String data) {
        if (data != null && Renderer.isJson(data)) {
            String d = data.trim();
            // Data is embedded as a parsed array or object, not as a quoted string. Text that
            // starts with a brace or bracket but is not valid JSON makes the org.json constructor
            // throw.
            params.put("data", d.startsWith("[") ? new JSONArray(d) : new JSONObject(d));
        } else {
            // XML text goes in as a string; null removes any data set earlier.
            put("data", data);
        }
    }

    public void setStoreTo(String storeTo) {
        put("storeTo", storeTo);
    }

    public void setMailSubject(String mailSubject) {
        put("mailSubject", mailSubject);
    }

    public void setMailBodyText(String mailBodyText) {
        put("mailBodyText", mailBodyText);
    }

    public void setDevMode(String devMode) {
        put("devMode", devMode);
    }

    private void put(String name, String value) {
        // Null clears the key, so a later setter call can undo an earlier one.
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    /**
     * Posts the request and returns the service's answer, successful or not.
     */
    public RenderResponse execute() throws RendererException {
        if (url == null) {
            throw new RendererException("No render url given");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "*/*");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // For status 400 and up, the body comes from the error stream, which may be null.
            InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            // On success, the connection passes to the response, whose cleanup must disconnect it.
            // An IOException while the response reads an error body is caught below and
            // disconnects here.
            return new RenderResponse(conn, status, body);
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            throw new RendererException("Unable to call the render service at " + url + ":" + e.getMessage(), e);
        }
    }
}
