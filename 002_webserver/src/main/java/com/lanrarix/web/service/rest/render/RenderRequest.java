/*
 * Reads a render request from a JSON or XML body into public fields that RenderService consumes.
 * fromJson copies the known keys with optString and keeps the data value as text. fromXml parses
 * with DOCTYPEs disallowed, maps the root's attributes and then its child elements through set,
 * and serialises a data element to text. Either way dataText carries the data unparsed, and the
 * caller decides later whether it is JSON or XML.
 */
package com.lanrarix.web.service.rest.render;

import io.swagger.v3.oas.annotations.media.Schema;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The parameters of a render, read from a JSON object or from an XML "render" element (its
 * attributes and child elements).
 */
@Schema(name = "RenderRequest")
public class RenderRequest {

    @Schema(description = "The API access key, if one is configured.")
    public String accessKey;
    @Schema(description = "The template to use.", requiredMode = Schema.RequiredMode.REQUIRED)
    public String templateName;
    @Schema(description = "The name of the document produced; its extension can give the format.")
    public String outputName;
    @Schema(description = "The output format, or several separated by commas (the result is then a zip).")
    public String outputFormat;
    @Schema(description = "Where to send the document: stream, mailto:address, or several separated by ';'.")
    public String storeTo;
    @Schema(description = "The subject of the mail, when the document is mailed.")
    public String mailSubject;
    @Schema(description = "The body text of the mail, when the document is mailed.")
    public String mailBodyText;
    @Schema(description = "Development mode: y, yes or true.")
    public String devMode;
    @Schema(description = "Tags passed to the mail's custom header.")
    public String tags;
    /**
     * Documents the data's schema only; the parsers never set it and fill dataText instead.
     */
    public Data data;

    /** The data as text: JSON or XML. */
    @Schema(hidden = true)
    public String dataText;

    public static RenderRequest fromJson(String body) {
        JSONObject json = new JSONObject(body);
        RenderRequest r = new RenderRequest();
        // A missing key stays null; a non-string value is turned into text, so devMode true
        // arrives as the string true.
        r.accessKey = json.optString("accessKey", null);
        r.templateName = json.optString("templateName", null);
        r.outputName = json.optString("outputName", null);
        r.outputFormat = json.optString("outputFormat", null);
        r.storeTo = json.optString("storeTo", null);
        r.mailSubject = json.optString("mailSubject", null);
        r.mailBodyText = json.optString("mailBodyText", null);
        r.devMode = json.optString("devMode", null);
        r.tags = json.optString("tags", null);
        Object data = json.opt("data");
        // Any JSON value is kept as text: an object or array as compact JSON, a string as its raw
        // contents, so an XML string can be sent in data; JSON null counts as no data.
        if (data != null && data != JSONObject.NULL) {
            r.dataText = data.toString();
        }
        return r;
    }

    public static RenderRequest fromXml(String body) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Secure processing plus the disallow-doctype feature make any DOCTYPE a parse error, so
        // the body can't declare entities or external references.
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The root element's name isn't checked; any root is read the same way.
        Element root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        RenderRequest r = new RenderRequest();
        NamedNodeMap attrs = root.getAttributes();
        // Attributes are applied first, so a child element with the same name overrides an
        // attribute: <render templateName="a"><templateName>b</templateName></render> yields b.
        for (int i = 0; i < attrs.getLength(); i++) {
            r.set(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // A data element is serialised whole, its own tag included and the XML declaration
            // left out, so dataText starts with <data>; a later data element replaces an earlier
            // one.
            if ("data".equals(n.getNodeName())) {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter w = new StringWriter();
                t.transform(new DOMSource(n), new StreamResult(w));
                r.dataText = w.toString();
            } else {
                // Other elements give their full text content, nested text included; unknown names
                // fall through set and are ignored.
                r.set(n.getNodeName(), n.getTextContent());
            }
        }
        return r;
    }

    /**
     * Matches names exactly and case-sensitively; anything unlisted, data included, is ignored.
     */
    private void set(String name, String value) {
        switch (name) {
            case "accessKey": accessKey = value; break;
            case "templateName": templateName = value; break;
            case "outputName": outputName = value; break;
            case "outputFormat": outputFormat = value; break;
            case "storeTo": storeTo = value; break;
            case "mailSubject": mailSubject = value; break;
            case "mailBodyText": mailBodyText = value; break;
            case "devMode": devMode = value; break;
            case "tags": tags = value; break;
            default: break;
        }
    }
}
