package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the content stream of an ODF file.
 */
public class ODFContentAnalyzer {

    /**
     * Feeds an XML stream's tags and text chunks to a handler.
     */
    public static class XMLStreamReader {

        public void process(InputStream in, XMLComponentHandler handler) throws IOException,
                TemplateParseException {
            throw new IOException("XML stream reading is not available");
        }
    }

    /**
     * The elements read so far.
     */
    public static class BufferedElementList {
    }
}
