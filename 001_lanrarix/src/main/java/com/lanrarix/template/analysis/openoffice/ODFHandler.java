package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * The base of the handler that analyses an ODF XML part.
 */
public abstract class ODFHandler implements XMLComponentHandler {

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
}
