/*
 * Callback contract for a streaming reader of an office XML file. Each text chunk and each tag
 * arrives in document order through contentChunk or tag, with its end position and the buffered
 * elements around it, and finish comes last with the file length. The remaining accessors carry
 * settings between the caller and an implementation: skipping final validation, styles to promote
 * into styles.xml, and list styles of interest.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.util.TextBuffer;

import java.io.IOException;

/**
 * Receives the parts of an XML file from {@link ODFContentAnalyzer.XMLStreamReader}: each tag and
 * each text chunk, with the index of its last character and the elements read before it (nearest
 * first) and after it (in document order).
 */
public interface XMLComponentHandler {

    void contentChunk(TextBuffer text, long posn, ODFContentAnalyzer.BufferedElementList before, ODFContentAnalyzer.BufferedElementList after) throws IOException, TemplateParseException;

    void tag(TextBuffer tag, long posn, ODFContentAnalyzer.BufferedElementList before, ODFContentAnalyzer.BufferedElementList after) throws IOException, TemplateParseException;

    /**
     * Called once the whole file has been read.
     *
     * @param fileEndPosn the length of the file in characters
     */
    void finish(long fileEndPosn, ODFContentAnalyzer.BufferedElementList before) throws IOException, TemplateParseException;

    void setSkipFinalAnalysisValidation(boolean skip);

    TextBuffer getStylesToPromoteToStylesXml();

    void setStylesToPromoteToStylesXml(TextBuffer styles);

    ListStyles getListStylesOfInterest();

    void setListStylesOfInterest(ListStyles listStyles);
}
