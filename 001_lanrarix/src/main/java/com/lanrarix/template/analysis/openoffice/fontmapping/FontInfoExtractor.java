/*
 * start must come before stop; stop returns the FontInfo gathered in between, and either call may
 * throw.
 */
package com.lanrarix.template.analysis.openoffice.fontmapping;

import com.lanrarix.template.analysis.fontmapping.FontInfo;

/**
 * Collects the fonts the office uses between start and stop.
 */
public interface FontInfoExtractor {

    void start() throws FontInfoExtractorException;

    FontInfo stop() throws FontInfoExtractorException;
}
