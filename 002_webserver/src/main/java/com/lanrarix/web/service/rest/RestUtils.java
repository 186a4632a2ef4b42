/*
 * Builds the common result body of the REST services, a succeeded flag with a short and an
 * optional long message, as JSON or as a one-element XML document. It also provides the delay
 * applied after a bad access key.
 */
package com.lanrarix.web.service.rest;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Helpers for the REST services.
 */
public class RestUtils {

    /** The delay after a request with a bad access key, to slow down key guessing. */
    private static final long TIME_PENALTY_MILLIS = 1000L;

    private RestUtils() {
    }

    /**
     * Blocks the calling request thread for the penalty; an interrupt ends it early and restores
     * the flag.
     */
    public static void timePenalty() {
        try {
            Thread.sleep(TIME_PENALTY_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The result of a call as JSON, or XML when asked for: succeeded, shortMsg and longMsg (when
     * given).
     */
    public static Response result(Response.Status status, boolean succeeded, String shortMsg, String longMsg,
                                  boolean xml) {
        String body;
        if (xml) {
            // XML puts the values in attributes of one result element: a success with ok and no
            // long message gives <result succeeded="true" shortMsg="ok"/>, and a null shortMsg
            // gives an empty attribute.
            body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result succeeded=\"" + succeeded + "\" shortMsg=\""
                    + escapeXml(shortMsg) + "\"" + (longMsg == null ? "" : " longMsg=\"" + escapeXml(longMsg) + "\"")
                    + "/>";
        } else {
            // JSONObject escapes the strings itself; a null shortMsg is written as empty text and
            // a null longMsg leaves the key out.
            JSONObject json = new JSONObject();
            json.put("succeeded", succeeded);
            json.put("shortMsg", shortMsg == null ? "" : shortMsg);
            if (longMsg != null) {
                json.put("longMsg", longMsg);
            }
            body = json.toString();
        }
        return Response.status(status).type(xml ? MediaType.APPLICATION_XML_TYPE : MediaType.APPLICATION_JSON_TYPE)
                .entity(body).build();
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        // The & is replaced first; if it were replaced later, it would turn the &lt; made for <
        // into &amp;lt;. Apostrophes are left as they are, which the double-quoted attributes
        // allow.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
