/*
 * Creates the handler that analyses one XML part of an ODF file into an ODFTemplateAnalysis,
 * loading the class named by IMPLEMENTATION at run time and calling its seven-argument
 * constructor. The two prefix constants are read once from DMProperties when the class loads and
 * are shared by every handler. A failure to create the handler surfaces either as the
 * TemplateParseException the constructor threw or as an IllegalStateException.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.lang.reflect.InvocationTargetException;

/**
 * The base of the handler that analyses an ODF XML part.
 */
public abstract class ODFHandler implements XMLComponentHandler {

    /**
     * Shared with subclasses; messages are logged under this base class.
     */
    protected static final Logger log = LogManager.getLogger(ODFHandler.class);

    /**
     * Fields with this prefix have their paragraph removed when their value is blank (the
     * strip-if-blank prefix, read under the same setting as ODFHandlerObfImpl.STRIP_PARA_PREFIX).
     */
    public static final String GET_DATA_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.stripParaIfBlank.prefix"), "");

    /**
     * The prefix of plain data lookups (the field prefix, as ODFHandlerObfImpl.FIELD_PREFIX;
     * empty by default).
     */
    public static final String GET_DATA_UNSTRIPPED_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.prefix"), "");

    private static final String IMPLEMENTATION = "com.lanrarix.template.analysis.openoffice.ODFHandlerObfImpl";

    /**
     * A handler that analyses one part into the given analysis (the implementation is loaded by
     * name).
     */
    public static ODFHandler newInstance(ODFTemplateAnalysis analysis, ProcessingContentFile contentFile, boolean throwOnError, String plainPrefix, String plainSuffix, boolean trimFieldNames, PropertiesProvider propertiesProvider) throws TemplateParseException {
        // The constructor is looked up by its exact parameter types, with boolean.class for the
        // primitive flags, so the implementation must declare them in this order, or the lookup
        // fails and ends in an IllegalStateException.
        try {
            return (ODFHandler) Class.forName(IMPLEMENTATION)
                    .getConstructor(ODFTemplateAnalysis.class, ProcessingContentFile.class, boolean.class, String.class, String.class, boolean.class, PropertiesProvider.class)
                    .newInstance(analysis, contentFile, throwOnError, plainPrefix, plainSuffix, trimFieldNames, propertiesProvider);
        } catch (InvocationTargetException e) {
            // A template error raised during construction is passed on unwrapped, so callers see
            // it as a parse failure; anything else the constructor throws is wrapped together with
            // its cause.
            if (e.getCause() instanceof TemplateParseException) {
                throw (TemplateParseException) e.getCause();
            }
            throw new IllegalStateException("Unable to create the template analyser", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create the template analyser", e);
        }
    }
}
