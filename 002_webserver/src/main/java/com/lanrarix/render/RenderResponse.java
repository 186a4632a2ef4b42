/*
 * Wraps the open connection, status and body that RenderRequest.execute passes in. On any status
 * but 200, the constructor reads the body at once into the two messages; otherwise the body is
 * left for the caller to stream. cleanup must follow in both cases.
 */
package com.lanrarix.render;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A render service's answer: the document on success, else the status and messages.
 */
public class RenderResponse {

    private final HttpURLConnection conn;
    private final int status;
    private final InputStream body;
    private String shortMsg;
    private String longMsg;

    RenderResponse(HttpURLConnection conn, int status, InputStream body) throws IOException {
        this.conn = conn;
        this.status = status;
        this.body = body;
        if (!hasSucceeded()) {
            readMessages();
        }
    }

    private void readMessages() throws IOException {
        // A null error stream is read as empty text, which fails to parse and leaves shortMsg
        // empty.
        String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(text);
            shortMsg = json.optString("shortMsg", null);
            longMsg = json.optString("longMsg", null);
        } catch (JSONException e) {
            // A non-JSON body, such as plain error text, becomes shortMsg whole, and longMsg stays
            // null.
            shortMsg = text;
        }
    }

    public boolean hasSucceeded() {
        // Only 200 counts, so 201 or 204 is treated as a failure.
        return status == HttpURLConnection.HTTP_OK;
    }

    public int getStatus() {
        return status;
    }

    public String getShortMsg() {
        return shortMsg;
    }

    public String getLongMsg() {
        return longMsg;
    }

    /**
     * The rendered document; read it before cleanup.
     */
    public InputStream getDocument() {
        return body;
    }

    public boolean isZipCreated() {
        String type = conn.getContentType();
        return type != null && type.startsWith("application/zip");
    }

    public boolean isErrorsDetected() {
        // A missing header parses as false.
        return Boolean.parseBoolean(conn.getHeaderField("X-Lanrarix-Errors-Detected"));
    }

    public void cleanup() {
        try {
            if (body != null) {
                body.close();
            }
        } catch (IOException e) {
            // closing
        }
        conn.disconnect();
    }
}
