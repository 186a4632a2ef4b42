/*
 * Hands out FontInfoExtractor instances; both methods return one shared extractor whose start does
 * nothing and whose stop returns null. Callers that take a FontInfo from stop must therefore
 * accept null.
 */
package com.lanrarix.template.analysis.openoffice.fontmapping;

import com.lanrarix.template.analysis.fontmapping.FontInfo;
import com.lanrarix.util.EngineVersion;
import com.sun.star.uno.XComponentContext;

/**
 * Hands out font extractors.
 */
public class FontInfoExtractorFactory {

    /**
     * Stateless, so one instance is shared by every caller and by both factory methods.
     */
    private static final FontInfoExtractor DUMMY = new FontInfoExtractor() {
        public void start() {
        }

        public FontInfo stop() {
            return null;
        }
    };

    private FontInfoExtractorFactory() {
    }

    /**
     * @return an extractor that collects nothing
     */
    public static FontInfoExtractor getDummyImpl() {
        return DUMMY;
    }

    /**
     * Returns the same shared instance for any context and engine version passed.
     */
    public static FontInfoExtractor getImpl(XComponentContext context, EngineVersion engineVersion) {
        return DUMMY;
    }
}
