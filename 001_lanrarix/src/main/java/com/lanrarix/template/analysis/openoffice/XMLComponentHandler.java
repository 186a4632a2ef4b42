package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.util.J;

import java.io.IOException;

/**
 * Receives the tags and text chunks of an XML content stream, in order.
 */
public interface XMLComponentHandler {

    void contentChunk(J chunk, long chunkPosn, ODFContentAnalyzer.BufferedElementList originalTags,
            ODFContentAnalyzer.BufferedElementList updatedTags) throws IOException, TemplateParseException;

    void tag(J tag, long tagPosn, ODFContentAnalyzer.BufferedElementList originalTags,
            ODFContentAnalyzer.BufferedElementList updatedTags) throws IOException, TemplateParseException;

    void finish(long posn, ODFContentAnalyzer.BufferedElementList originalTags)
            throws IOException, TemplateParseException;

    void setSkipFinalAnalysisValidation(boolean skipFinalAnalysisValidation);

    J getStylesToPromoteToStylesXml();

    void setStylesToPromoteToStylesXml(J stylesToPromoteToStylesXml);

    ListStyles getListStylesOfInterest();

    void setListStylesOfInterest(ListStyles listStyles);
}
