/*
 * Scans one OpenDocument XML part and builds the tree of template sections that it hands to the
 * ODFTemplateAnalysis: fields, repeating and conditional sections, images, tables, lists, style
 * insertion points, skip ranges and errors. Each tag goes to tag and each run of text goes to
 * contentChunk, both with windows of buffered elements before and after the current one, and
 * finish is called once at the end. xmlContext is a stack of open tags, sectionManager holds the
 * open section nesting, pendingCallbacks wait for a later closing tag to settle a section's end,
 * and styleTagTracker pairs the tag lineage at a section's start with the lineage at its end.
 * finish merges overlapping skip ranges, reports unclosed sections and callbacks that never fired,
 * cuts the tree down to error sections when errors exist, and checks that sections nest correctly.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.MasterPageStyleSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.PopulationTemplateCoordinateInjectionSection;
import com.lanrarix.template.analysis.SetFieldTextColourOverrideSection;
import com.lanrarix.template.analysis.SimpleBookmarkedTemplateSection;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleImageLinkSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateEndOfBodySection;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTable;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableHeaderRows;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.SingleLineSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.SubTemplateDefaultParagraphStyleSection;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateBreakField;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNameableSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateNoTableRowAlternateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTable;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.template.analysis.TemplateTableRow;
import com.lanrarix.template.analysis.TemplateXMLAdjustmentSection;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.util.properties.SimplePropertiesProvider;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import com.lanrarix.util.xml.XMLIndexedTagParser;
import com.lanrarix.util.xml.XMLUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {

    /**
     * Tag-name prefixes are kept without a closing '>' so that tags carrying attributes still
     * match; the startsTag, endsTag and emptyTag helpers add the terminators themselves.
     */
    private static final String TEXT_PARA_START = "<text:p";
    private static final String TEXT_PARA_END = "</text:p";
    private static final String TEXT_SPAN_START = "<text:span";
    private static final String TEXT_SPAN_END = "</text:span";
    private static final String TEXT_HEADING_START = "<text:h";
    private static final String TEXT_HEADING_END = "</text:h";


/**
 * text:s elements, which hold runs of spaces, are on every allow list in analyzeElements, so
 * spacing next to a field does not stop a paragraph from being skipped.
 */
private static final String TEXT_S_START = "<text:s";
private static final String TEXT_S_END = "</text:s";
    

/**
 * Soft page breaks may fall inside a plain-text field or next to a field, so tag does not reset
 * the collector on them and analyzeElements lets them pass.
 */
private static final String SOFT_PAGE_BREAK_START = "<text:soft-page-break";
private static final String SOFT_PAGE_BREAK_END = "</text:soft-page-break";

    /**
     * Passed with every tag-name prefix to the startsWith helpers as the characters that may
     * follow the name.
     */
    private static final char[] TAG_NAME_TERMINATORS = new char[]{' ', '>'};

    private static final String OFFICE_TEXT_START = "<office:text";
    private static final String OFFICE_TEXT_END = "</office:text";

    /**
     * These values are read once, when the class loads. coalesce supplies the second argument when
     * a property is not set, and FORMFIELD_PREFIX and the two flags fall back to fld_ and true.
     */
    static final String FIELD_PREFIX;
    static final String STRIP_PARA_PREFIX;
    static final String FORMFIELD_PREFIX;
    private static final boolean PROCESS_FORM_FIELDS;
    private static final boolean PROCESS_IMAGE_LINKS;
    /**
     * Both keys are read each time an HTML inject field is met and both default to false, so such
     * a field inside a text box or a custom shape is an error unless the key is set.
     */
    private static final String ALLOW_HTML_IN_TEXTBOX_KEY = "lanrarix.analyzer.field.templateHtmlInjectLookup.allowInTextbox";
    private static final String ALLOW_HTML_IN_SHAPE_KEY = "lanrarix.analyzer.field.templateHtmlInjectLookup.allowInShape";
    /**
     * When set, list styles met outside styles.xml are copied into stylesToPromote. The STYLES_END
     * branch writes them out as plain text when the file being processed is styles.xml.
     */
    private final boolean promoteListStylesToStylesXml = DMProperties.getBoolean("lanrarix.analyzer.list.numbering.promoteListStylesToStylesXml");
    /**
     * Turns on stripCopySuffix, which cuts image bookmark names at " Copy " only while styles are
     * being processed.
     */
    private final boolean adjustManufacturedCopies = DMProperties.getBoolean("lanrarix.analyzer.image.naming.adjustManufacturedCopies", true);

    static {
        FIELD_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.prefix"), "");
        STRIP_PARA_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.stripParaIfBlank.prefix"), "");
        FORMFIELD_PREFIX = DMProperties.getString("lanrarix.analyzer.formfield.prefix", "fld_");
        PROCESS_FORM_FIELDS = DMProperties.getBoolean("lanrarix.analyzer.formfield.process", true);
        PROCESS_IMAGE_LINKS = DMProperties.getBoolean("lanrarix.analyzer.image.link.process", true);
    }

    // image properties
    private static final String STRETCH_VALUE = "stretch";   // image
    private static final String FIT_VALUE = "fit";
    /**
     * Name prefixes that mark an image as a field. ImageNameInfo.parse tests them in the order
     * declared and maps each one to a scaling default; the QR prefix also makes image fields
     * generate a test barcode.
     */
    private static final String BOOKMARK_PREFIX; // image
    private static final String BOOKMARK_PREFIX_DEFAULT;
    private static final String BOOKMARK_PREFIX_STRETCH;
    private static final String BOOKMARK_PREFIX_FIT;
    private static final String DEFAULT_IMAGE_SCALING;
    private static final String BOOKMARK_PREFIX_QRCODE;
    private static final String IMAGE_LINK_PREFIX;

    static {
        BOOKMARK_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix"), "bm_"); // image
        BOOKMARK_PREFIX_DEFAULT = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.default"), "img_"); // image
        BOOKMARK_PREFIX_STRETCH = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.stretch"), "imgstretch_"); // image
        BOOKMARK_PREFIX_FIT = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.fit"), "imgfit_"); // image
        DEFAULT_IMAGE_SCALING = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.image.scaling.default"), "stretch"); // image
        BOOKMARK_PREFIX_QRCODE = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.qrcode"), "qrcode_"); // image
        IMAGE_LINK_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.image.prefix.link"), "dmlink:");
    }

    /**
     * When true, reportError logs every error with its stack trace before it decides whether to
     * throw the error or record it.
     */
    private static final boolean LOG_ALL_ERRORS;  // error handling
    /**
     * Upper limit on the number of tags gathered into one currentStyle (default 50); going past it
     * aborts the whole analysis with a RuntimeException.
     */
    private static final int MAX_STYLE_ELEMENTS;
    static {
        MAX_STYLE_ELEMENTS = DMProperties.getInt("lanrarix.analyzer.style.elements.max", 50);
        LOG_ALL_ERRORS = DMProperties.getBoolean("lanrarix.analyzer.error.log.all", false);  // error handling
    }

    private static final String CHUNK_MAX_KEY = "lanrarix.analyzer.chunk.maxInMemory";
    /**
     * Read once, with a default of 4096; contentChunk throws for any text chunk longer than this
     * and names the key in its message.
     */
    private static final int CHUNK_MAX_IN_MEMORY = DMProperties.getInt(CHUNK_MAX_KEY, 4096);

    private static final String HISTORY_SIZE_KEY = "lanrarix.analyzer.history.size";
    /**
     * Used only in the message that computeSkipRange throws when the buffered window cannot reach
     * both edges of a paragraph.
     */
    private final int historySize = DMProperties.getInt(HISTORY_SIZE_KEY);

    /**
     * When true, image fields record the position of the frame's draw:name value, and unprefixed
     * frames inside tables or repeating sections are traced as static images.
     */
    private final boolean replaceImageNames = DMProperties.getBoolean("lanrarix.analyzer.image.replaceNames");

    private static final String ATTR_TEXT_DESCRIPTION = "text:description";

    private static final String TEXT_INPUT_START = "<text:text-input";
    private static final String ATTR_TEXT_STYLE_NAME = "text:style-name";

    private static final String TEXT_INPUT_END = "</text:text-input";


    /**
     * Compared against the whole chunk with equals, so a background image written with attributes
     * does not take this branch.
     */
    private static final String BACKGROUND_IMAGE_TAG = "<style:background-image/>";  // image

    // style related
    private static final String STYLE_START = "<style:style";
    private static final String STYLE_END = "</style:style>";
    private static final String ATTR_STYLE_NAME = "style:name";
    private static final String ATTR_DISPLAY_NAME = "style:display-name";

    // image 
    private static final String DRAW_FRAME_START = "<draw:frame";
    private static final String DRAW_FRAME_END = "</draw:frame>";
    private static final String DRAW_CUSTOM_SHAPE_START = "<draw:custom-shape";

    private static final String DRAW_IMAGE_START = "<draw:image";
    private static final String ATTR_LOEXT_MIME_TYPE = "loext:mime-type";
    private static final String ATTR_DRAW_MIME_TYPE = "draw:mime-type";

    /**
     * BOOKMARK_TAG is a prefix of the start and end forms. emptyTag needs a space or "/>" right
     * after the prefix, so "<text:bookmark-start" does not count as a plain bookmark.
     */
    private static final String BOOKMARK_START_TAG = "<text:bookmark-start";
    private static final String BOOKMARK_END_TAG = "<text:bookmark-end";
    private static final String BOOKMARK_TAG = "<text:bookmark";
    private static final String BOOKMARK_REF_START = "<text:bookmark-ref";
 
    private static final String ATTR_XLINK_HREF = "xlink:href";
    private static final String ATTR_SVG_WIDTH = "svg:width";
    private static final String ATTR_SVG_HEIGHT = "svg:height";
    private static final String ATTR_TEXT_NAME = "text:name";
    private static final String ATTR_REF_NAME = "text:ref-name";



    // lists
    private static final String LIST_START = "<text:list";
    private static final String LIST_END = "</text:list";
    private static final String LIST_STYLE_START = "<text:list-style";
    private static final String LIST_STYLE_END = "</text:list-style";
    private static final String ATTR_CONTINUE_NUMBERING = "text:continue-numbering";
    private static final String ATTR_CONTINUE_LIST = "text:continue-list";
    private static final String ATTR_XML_ID = "xml:id";
    private static final String LIST_ITEM_START = "<text:list-item";
    private static final String LIST_ITEM_END = "</text:list-item>";
    private static final String DATABASE_DISPLAY_START = "<text:database-display";
    private static final String DATABASE_DISPLAY_END = "</text:database-display>";
    private static final String ATTR_COLUMN_NAME = "text:column-name";

    /**
     * Table elements come in a table: form and a loext: form, and the Option helpers accept either
     * of the two.
     */
    private static final StringOption TABLE_ROW_START = new StringOption("<table:table-row", "<loext:table-row");
    private static final StringOption TABLE_ROW_END = new StringOption("</table:table-row>", "</loext:table-row>");
    private static final String ATTR_KEEP_TOGETHER = "fo:keep-together";
 
    public static final StringOption TABLE_START = new StringOption("<table:table", "<loext:table");
    private static final StringOption TABLE_END = new StringOption("</table:table>", "</loext:table>");
    private static final StringOption TABLE_CELL_START = new StringOption("<table:table-cell", "<loext:table-cell");
    private static final StringOption TABLE_CELL_END = new StringOption("</table:table-cell>", "</loext:table-cell>");
    private static final StringOption TABLE_COLUMN_START = new StringOption("<table:table-column", "<loext:table-column");
    private static final String ATTR_TABLE_STYLE_NAME = "table:style-name";
    private static final StringOption TABLE_HEADER_ROWS_START = new StringOption("<table:table-header-rows", "<loext:table-header-rows");
    private static final StringOption TABLE_HEADER_ROWS_END = new StringOption("</table:table-header-rows", "</loext:table-header-rows");


    private static final String TOC_START = "<text:table-of-content";
    
    private static final String MANIFEST_END = "</manifest:manifest";
    private static final String ATTR_DRAW_NAME = "draw:name";
    
    private static final String AUTOMATIC_STYLES_END = "</office:automatic-styles>";
    private static final String AUTOMATIC_STYLES_START = "<office:automatic-styles>";
    private static final String AUTOMATIC_STYLES_EMPTY = "<office:automatic-styles/>";
     
    private static final String STYLES_END = "</office:styles>";    
    
    private static final String DEFAULT_STYLE_START = "<style:default-style";
    private static final String DEFAULT_STYLE_END = "</style:default-style>";
    private static final String ATTR_STYLE_FAMILY = "style:family";
    
    // forms
    private static final String FORM_TEXT_START = "<form:text";
    private static final String FORM_TEXTAREA_START = "<form:textarea";
    private static final String FORM_CHECKBOX_START = "<form:checkbox";
    private static final String ATTR_FORM_NAME = "form:name";
    private static final String ATTR_FORM_CURRENT_VALUE = "form:current-value";
    private static final String ATTR_FORM_CURRENT_STATE = "form:current-state";
    private static final String ATTR_FORM_LABEL = "form:label";

    private static final String TEXT_BOX_START = "<draw:text-box";
    private static final String DRAW_LINK_START = "<draw:a";

    private static final String TITLE_START = "<svg:title";
    private static final String TITLE_END = "</svg:title>";
    private static final String DESC_START = "<svg:desc";
    private static final String DESC_END = "</svg:desc>";
 
    /**
     * These are package-visible, unlike most of the constants here.
     */
    static final String ATTR_COLUMNS_REPEATED = "table:number-columns-repeated";
    static final String ATTR_COLUMNS_SPANNED = "table:number-columns-spanned";
    static final String ATTR_ROWS_SPANNED = "table:number-rows-spanned";

    /**
     * Appended to a paragraph style name to name its copy that lacks style:master-page-name; for
     * example, P3 becomes P3DMNMP.
     */
    private static final String MASTER_PAGE_SUFFIX = "DMNMP";
    private static final String ATTR_MASTER_PAGE_NAME = "style:master-page-name";
    /**
     * Shared by every instance. It starts three below Integer.MAX_VALUE, and generateListId sets
     * it back to 1 once MAX_VALUE has been handed out.
     */
    private static final AtomicInteger listIdCounter = new AtomicInteger(Integer.MAX_VALUE - 3);

    /**
     * styleMap maps a style:name to the XMLIndexedTag list that runs from its <style:style> to its
     * close. staticStyles holds the master-page copies built by renameStyleForMasterPage, whose
     * lists hold tag text.
     */
    private final StyleMap styleMap = new StyleMap();
    private final StyleMap staticStyles = new StyleMap();

    /**
     * Non-null between a <style:style> of a tracked family and its </style:style>; the
     * fall-through branch of tag adds every tag in between to it.
     */
    private StyleTracker currentStyle;
    private final SectionManager sectionManager = new SectionManager();
    /**
     * Gets every parsed tag from tag, and gets section starts and ends from processField and
     * processSectionEnd.
     */
    private StyleTagTracker styleTagTracker = new StyleTagTracker(styleMap, staticStyles);

    // callbacks
    private List pendingCallbacks = new ArrayList();
    /**
     * The innermost open tag. updateXmlContext pushes a context on an opening tag and pops one on
     * a close tag; self-closing tags leave it unchanged.
     */
    private XMLContext xmlContext;
    /**
     * Each flag is OR-ed over every table ended so far, and finish copies the flags to the
     * analysis.
     */
    private boolean hasFieldTables;
    private boolean hasDynamicTableStyling;
    private boolean hasMergedRows;

    // table cell styles
    private HashMap tableCellStyles;

    // correcting section overlaps
    private HashMap handledSkipKeys;

    /**
     * Set once, just past the first paragraph or heading tag, and used by finish as a fallback
     * position for errors. paragraphStartIsPara is true when that first tag was self-closing.
     */
    private long paragraphStartIdx;
    private boolean paragraphStartIsPara;

    /**
     * Stays zero until the first paragraph, heading, list, table or table of contents in a
     * non-styles part, so the lead correction is added at most once.
     */
    private long masterPageSubTemplateStart;

    // various
    private boolean skipFinalValidation;
    /**
     * analysis receives every result and error; contentFile tells whether the part is styles or
     * content; throwOnError makes every reported error throw instead of being recorded.
     */
    private final ODFTemplateAnalysis analysis;
    private final ProcessingContentFile contentFile;
    private final boolean throwOnError;

    private static final String DISPLAY_NAME_UNIQUE_KEY = "lanrarix.analyzer.style.displayName.uniqueDuringPopulation";
    private final boolean uniqueDisplayNamesDefault = DMProperties.getBoolean(DISPLAY_NAME_UNIQUE_KEY, true);
    /**
     * Each of these takes the provider's value, with the matching DMProperties value as its
     * default; the constructor sets them.
     */
    private final boolean uniqueDisplayNames;

    private static final String LEAD_PARA_KEY = "lanrarix.analyzer.style.master.injectCompensatingLeadParaInSubTemplate";
    private final boolean injectLeadParaDefault = DMProperties.getBoolean(LEAD_PARA_KEY, true);
    private final boolean injectLeadPara;

    private static final String TRAIL_PARA_KEY = "lanrarix.analyzer.style.master.injectCompensatingTrailParaInSubTemplate";
    private final boolean injectTrailParaDefault = DMProperties.getBoolean(TRAIL_PARA_KEY, true);
    private final boolean injectTrailPara;

    private static final String STRIP_DEFAULT_PARA_KEY = "lanrarix.analyzer.style.sub.stripDefaultParaStyle";
    private final boolean stripDefaultParaDefault = DMProperties.getBoolean(STRIP_DEFAULT_PARA_KEY, true);
    private final boolean stripDefaultPara;

    private final boolean trimFieldNames;

    // plain text field settings
    private final String plainTextPrefix;
    private final String plainTextSuffix;
    private final String plainTextPrefixEscaped;
    private final String plainTextSuffixEscaped;
    private final int prefixEscapedLength;
    private final int suffixEscapedLength;
    private final boolean plainTextEnabled;

    /**
     * Checks the plain-text markers: both must be given or neither, and each must be at least 2
     * characters. For example, a prefix "[[" with no suffix throws. It then resolves the
     * per-instance settings and opens the root section, so sectionManager always has a current
     * section to add to.
     */
    public ODFHandlerObfImpl(ODFTemplateAnalysis analysis, ProcessingContentFile contentFile, boolean throwOnError, String plainPrefix, String plainSuffix, boolean trimFieldNames, PropertiesProvider propertiesProvider) throws TemplateParseException {
        this.analysis = analysis;
        this.contentFile = contentFile;
        this.throwOnError = throwOnError;
        String prefix = StringUtilities.sanitise(plainPrefix);
        String suffix = StringUtilities.sanitise(plainSuffix);
        this.trimFieldNames = trimFieldNames;
        boolean prefixExists = !StringUtilities.isEmpty(prefix);
        boolean suffixExists = !StringUtilities.isEmpty(suffix);
        if (prefixExists) {
            if (!suffixExists) {
                throw new TemplateParseException("A plain text field prefix has been specified but no suffix");
            }
            if (prefix.length() < 2) {
                throw new TemplateParseException("You cannot specify a plain text field prefix of less than 2 characters");
            }
            if (suffix.length() < 2) {
                throw new TemplateParseException("You cannot specify a plain text field suffix of less than 2 characters");
            }
            analysis.setPlainTextFieldPrefix(prefix);
            analysis.setPlainTextFieldSuffix(suffix);
            this.plainTextPrefix = prefix;
            this.plainTextSuffix = suffix;
            // The collector matches the escaped forms, because the text it receives is still
            // XML-escaped.
            this.plainTextPrefixEscaped = StringUtilities.escapeParsedXmlChars(prefix);
            this.plainTextSuffixEscaped = StringUtilities.escapeParsedXmlChars(suffix);
            this.prefixEscapedLength = plainTextPrefixEscaped.length();
            this.suffixEscapedLength = plainTextSuffixEscaped.length();
            this.plainTextEnabled = true;
            plainTextCollector = new PlainTextFieldCollector(plainTextPrefixEscaped, plainTextSuffixEscaped);
        } else {
            if (suffixExists) {
                throw new TemplateParseException("A plain text field suffix has been specified but no prefix");
            }
            // no prefix
            this.plainTextPrefix = null;
            this.plainTextSuffix = null;
            this.plainTextPrefixEscaped = null;
            this.plainTextSuffixEscaped = null;
            this.prefixEscapedLength = -1;
            this.suffixEscapedLength = -1;
            this.plainTextEnabled = false;
            this.plainTextCollector = null;
        }
        // fall back to default properties when no provider is given
        if (propertiesProvider == null) {
            propertiesProvider = new SimplePropertiesProvider();
        }
        this.uniqueDisplayNames = propertiesProvider.getBoolean(DISPLAY_NAME_UNIQUE_KEY, uniqueDisplayNamesDefault);
        this.injectLeadPara = propertiesProvider.getBoolean(LEAD_PARA_KEY, injectLeadParaDefault);
        this.injectTrailPara = propertiesProvider.getBoolean(TRAIL_PARA_KEY, injectTrailParaDefault);
        this.stripDefaultPara = propertiesProvider.getBoolean(STRIP_DEFAULT_PARA_KEY, stripDefaultParaDefault);
        // setup default root section
        SimpleTemplateRoot rootSection = new SimpleTemplateRoot();
        sectionManager.startSection(rootSection);
    }

    /**
     * Handles one run of text. chunkStartIdx is the index of the chunk's last character, so
     * chunkEndIdx is where the chunk begins; a 10-character chunk with chunkStartIdx 109 begins at
     * 100. Only plain-text fields are found here: comments become skip ranges, and valid names go
     * to processField as if they were field elements.
     */
    @Override
    public void contentChunk(TextBuffer chunk, final long chunkStartIdx, ODFContentAnalyzer.BufferedElementList beforeFields, ODFContentAnalyzer.BufferedElementList afterFields) throws IOException, TemplateParseException {
        // verify the chunk size is within the configured maximum
        if (chunk.length() > CHUNK_MAX_IN_MEMORY) {
            throw new RuntimeException("Chunk bigger (" + chunk.length() + ") than configured max. The property \"" + CHUNK_MAX_KEY + "\" controls this and is set to:" + CHUNK_MAX_IN_MEMORY);
        }
        
        final long chunkEndIdx = chunkStartIdx - chunk.length() + 1;
        if (plainTextEnabled) {
            try {
                // The collector gets the current xmlContext and both windows, so a field can
                // remember the history seen at its start.
                plainTextCollector.process(chunk, chunkStartIdx, xmlContext, beforeFields, afterFields);
                // find any completed fields in this chunk and handle them transparently [as regular fields]
                CollectingPlainTextField field;
                // next returns each completed field once and then returns null.
                while ((field = plainTextCollector.next()) != null) {
                    String fieldName = trimFieldNames ? field.getFieldName().trim() : field.getFieldName();
                    // A comment is removed whole. Its skip range starts at the first skip section
                    // the collector recorded, and it widens to the full paragraph or heading when
                    // both edges are in the window.
                    if (field.isComment()) {
                        ODFContentAnalyzer.BufferedElementList history = field.fieldStartHistoryView;
                        long startIdx = field.startIdx;
                        long endIdx = field.endIdx;
                        SimpleTemplateSkipSection firstSkip = field.getSkipSections() == null ? null : field.getSkipSections()[0];
                        if (firstSkip != null) {
                            startIdx = firstSkip.getStartIndex();
                        }

                    // par boundaries
                        ODFContentAnalyzer.BufferedElement[] pBounds = findParagraphBoundaries(history, afterFields, false);
                        ODFContentAnalyzer.BufferedElement start = pBounds[0];
                        ODFContentAnalyzer.BufferedElement end = pBounds[1];
                        if (start != null && end != null) {
                            startIdx = start.getStartIdx();
                            endIdx = end.endIdx;
                        }
                    // addSkipSection may return null. Ranges that come back are kept in
                    // skipSections so that finish can merge the ones that overlap.
                    SimpleTemplateSkipSection skip = sectionManager.addSkipSection(startIdx, endIdx);
                        if (skip != null) {
                            skipSections.add(skip);
                        }
                    } else if (fieldName.length() >= 1
                            && (Character.isLetter(fieldName.charAt(0))
                                    || '$' == fieldName.charAt(0)
                                    || '{' == fieldName.charAt(0)
                                    || '[' == fieldName.charAt(0))
                            && !Character.isWhitespace(fieldName.charAt(fieldName.length() - 1))) {
                        // add skip sections for markup they may have specified before processing the field 
                        if (field.getSkipSections() != null) {
                            for (int i = 0; i < field.getSkipSections().length; i++) {
                                SimpleTemplateSkipSection skipSection = field.getSkipSections()[i];
                                sectionManager.addSkipSection(skipSection.getStartIndex(), skipSection.getEndIndex());
                            }
                        }
                        // completedWithinChunk is true because a plain-text field has no closing
                        // element to wait for. The chunk is passed as lastChunk for the
                        // containment check.
                        processField(true, fieldName, field.startIdx, field.endIdx, true, false, beforeFields, afterFields, chunk);
                    }
                }
            } catch (TemplateParseException e) {
                plainTextCollector.clear();
                reportError(e, chunkEndIdx);
            }
        }
    }

    // ==================== keep match processing off to one side ====================

    private void markWritableAreas(TextBuffer chunk, long chunkStartIdx, ODFContentAnalyzer.BufferedElementList beforeFields, ODFContentAnalyzer.BufferedElementList afterFields) {
        // Nothing is recorded before the first opening tag has created a context.
        if (xmlContext == null) {
            return;
        }
        String[] lineage = xmlContext.getTagLineage(true, true);
        if (lineage == null || lineage.length <= 0) {
            return;
        }

        final boolean startsPara = isParaStart(chunk);
        final boolean endsPara = isParaEnd(chunk);
        final boolean startSpan = isSpanStart(chunk);
        final boolean endSpan = isSpanEnd(chunk);

        final boolean isDrawFrame = lineageHasFrame(lineage);
        final boolean isShape = lineageHasCustomShape(lineage);

        // leading text directly inside a paragraph or span
        boolean hasPriorContent = beforeFields.size() > 0 && !beforeFields.get(0).isTag;
        // beforeFields.get(0) is the element just before this tag. If it is text directly inside a
        // paragraph or span, its whole extent is writable.
        if (hasPriorContent) {
            boolean parentIsPara = parentTagIs(TEXT_PARA_START);
            boolean parentIsSpan = parentTagIs(TEXT_SPAN_START);
            if (parentIsPara || parentIsSpan) {
                ODFContentAnalyzer.BufferedElement element = beforeFields.get(0);
                analysis.addWritableArea(element.getStartIdx(), element.endIdx + 1, parentIsSpan, isDrawFrame, isShape, false);
            }
        }
        // After an opening paragraph or span, the gap up to the next buffered tag is writable.
        if (startsPara || startSpan) {
            // beginning of current                
            for (int i = 0; i < afterFields.size(); i++) {
                ODFContentAnalyzer.BufferedElement element = afterFields.get(i);
                if (!element.isTag) {
                    continue;
                }
                analysis.addWritableArea(chunkStartIdx + 1, element.endIdx - element.data.length() + 1, startSpan, isDrawFrame, isShape, false);
                break;
            }
        }
        
        // Before a closing paragraph or span, the gap from the previous buffered tag up to this
        // tag is writable.
        if (endsPara || endSpan) {
            // end of previous
            for (int i = 0; i < beforeFields.size(); i++) {
                ODFContentAnalyzer.BufferedElement element = beforeFields.get(i);
                if (!element.isTag) {
                    continue;
                }
                analysis.addWritableArea(element.endIdx + 1, chunkStartIdx - chunk.length() + 1, endSpan, isDrawFrame, isShape, false);
                break;
            }
            // end of current
            if (endsPara) {
                for (int i = 0; i < afterFields.size(); i++) {
                    ODFContentAnalyzer.BufferedElement element = afterFields.get(i);
                    if (!element.isTag) {
                        continue;
                    }
                    analysis.addWritableArea(chunkStartIdx + 1, element.endIdx - element.data.length() + 1, false, isDrawFrame, isShape, true);
                    break;
                }
            }
        }
        // empty para/heading: writable before and after it
        if (emptyTag(chunk, TEXT_PARA_START) || emptyTag(chunk, TEXT_HEADING_START)) {
            boolean isContentTag = true;
            if (isContentTag) {
                analysis.addWritableArea(chunkStartIdx - chunk.length() + 1, chunkStartIdx - chunk.length() + 1, endSpan, isDrawFrame, isShape, true);
                analysis.addWritableArea(chunkStartIdx + 1, chunkStartIdx + 1, endSpan, isDrawFrame, isShape, true);
            }
        }

        // grandparent logic
        if (lineage.length > 1) {
            // The lineage starts with the current tag, so lineage[1] is its parent. The frame and
            // shape flags are worked out again without the current tag.
            String grandparent = lineage[1];
            String[] newChildren = new String[lineage.length - 1];
            System.arraycopy(lineage, 1, newChildren, 0, newChildren.length);
            boolean parentIsFrame = lineageHasFrame(newChildren);
            boolean parentIsCustom = lineageHasCustomShape(newChildren);
            boolean grandParentIsPara = isParaStart(new TextBuffer(grandparent));
            boolean grandParentIsSpan = isSpanStart(new TextBuffer(grandparent));
            if (grandParentIsPara || grandParentIsSpan) {
                boolean isSelfClosing = isEmptyTagElement(chunk);
                // For a tag opened inside a paragraph or span, the gap since the previous buffered
                // tag is writable; for a close tag, the gap up to the next buffered tag is
                // writable.
                if (isOpeningTag(chunk) || isSelfClosing) {
                    if (beforeFields.size() > 0) {
                        // content before the current tag
                        for (int i = 0; i < beforeFields.size(); i++) {
                            ODFContentAnalyzer.BufferedElement element = beforeFields.get(i);
                            if (!element.isTag) {
                                continue;
                            }
                            analysis.addWritableArea(element.endIdx + 1, chunkStartIdx - chunk.length() + 1, grandParentIsSpan, parentIsFrame, parentIsCustom, false);
                            break;
                        }
                    }
                } else if (isEndTag(chunk) || isSelfClosing) {
                    // content after the current end tag
                    for (int i = 0; i < afterFields.size(); i++) {
                        ODFContentAnalyzer.BufferedElement element = afterFields.get(i);
                        if (!element.isTag) {
                            continue;
                        }
                        analysis.addWritableArea(chunkStartIdx + 1, element.endIdx - element.data.length() + 1, grandParentIsSpan, parentIsFrame, parentIsCustom, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Main per-tag dispatcher. First come the steps every tag needs: lead correction, first
     * paragraph position, default style section, style tracking, the context stack, plain-text
     * reset and writable areas. Then a single branch of the else-if chain handles the tag's kind,
     * and then pending callbacks waiting for this tag run. A template error clears every pending
     * callback and is reported at the tag's first character.
     */
    @Override
    public void tag(TextBuffer chunk, long chunkStartIdx, ODFContentAnalyzer.BufferedElementList beforeFields, ODFContentAnalyzer.BufferedElementList afterFields) throws IOException, TemplateParseException {
        final long chunkEndIdx = chunkStartIdx - chunk.length() + 1;
        try {
            // Processing instructions such as <?xml ...?> carry no template content.
            if (chunk.startsWith("<?")) {
                return;
            }
            // This runs at the first paragraph, heading, list, table or table of contents of a
            // non-styles part and never again, because masterPageSubTemplateStart is then
            // non-zero. A table only sets the marker and adds no correction section.
            if (injectLeadPara && !contentFile.isStyles() && masterPageSubTemplateStart == 0) {
                boolean handled
                        = (startsTag(chunk, TEXT_PARA_START)
                        || startsTag(chunk, TEXT_HEADING_START)
                        || startsTag(chunk, LIST_START)
                        || startsTagOption(chunk, TABLE_START)
                        || startsTag(chunk, TOC_START));
                if (handled) {
                    if (!startsTagOption(chunk, TABLE_START)) {
                        // insert section to setup sub templates
                        MasterPageStyleSubTemplateCorrectionSection correction = new MasterPageStyleSubTemplateCorrectionSection(chunkEndIdx);
                        sectionManager.addSection(correction, chunkEndIdx - 1, beforeFields);
                    }
                    masterPageSubTemplateStart = chunkEndIdx;
                }
            }
            // Only the first paragraph or heading is recorded. Both branches store the position
            // just past the tag and differ only in the flag.
            if (paragraphStartIdx == 0L && (startsTag(chunk, TEXT_PARA_START) || startsTag(chunk, TEXT_HEADING_START))) {
                if (emptyTag(chunk, TEXT_PARA_START) || emptyTag(chunk, TEXT_HEADING_START)) {
                    paragraphStartIdx = chunkStartIdx + 1;
                    paragraphStartIsPara = true;
                } else {
                    paragraphStartIdx = chunkStartIdx + 1;
                    paragraphStartIsPara = false;
                }
            }
            // chunkEndIdx is the tag's first character, so the parsed tag and its attributes carry
            // positions in the document.
            XMLIndexedTag indexTag = XMLIndexedTagParser.parse(chunk, chunkEndIdx);
            if (stripDefaultPara) {
                // sections for the default styles 
                if (startsTag(chunk, DEFAULT_STYLE_START)) {
                    XMLIndexedAttribute attr = indexTag.getAttribute(ATTR_STYLE_FAMILY);
                    if (attr != null && "paragraph".equals(attr.getValue())) {
                        SubTemplateDefaultParagraphStyleSection section = new SubTemplateDefaultParagraphStyleSection(indexTag.getStartIdx());
                        sectionManager.startSection(section);
                    }
                } else if (endsTag(chunk, DEFAULT_STYLE_END)) {
                    if (sectionManager.getCurrentSection() instanceof SubTemplateDefaultParagraphStyleSection) {
                        sectionManager.endSection(SubTemplateDefaultParagraphStyleSection.class, chunkStartIdx, beforeFields);
                    }
                }
            }

            // track tags for the style adjustments of open sections
            styleTagTracker.onTag(indexTag);

            updateXmlContext(chunk, chunkEndIdx);
            if (plainTextEnabled) {
                // While a plain-text comment is open, the tag is passed over entirely, including
                // writable areas, the branch chain and the callbacks.
                if (plainTextCollector.inComment()) {
                    // busy collecting a comment
                    return;
                } else if (!startsTag(chunk, TEXT_SPAN_START)
                        && !endsTag(chunk, TEXT_SPAN_END)
                        && !startsTag(chunk, SOFT_PAGE_BREAK_START)
                        && !endsTag(chunk, SOFT_PAGE_BREAK_END)
                        && !emptyTag(chunk, SOFT_PAGE_BREAK_START)
                        && !emptyTag(chunk, BOOKMARK_TAG)
                        && !emptyTag(chunk, BOOKMARK_END_TAG)
                        && !emptyTag(chunk, BOOKMARK_START_TAG)) {
                    // spans, soft page breaks and bookmarks may sit in the middle of a field
                    plainTextCollector.clear();
                }
            }

            // This needs the context already updated, because it reads a lineage that includes
            // this tag.
            markWritableAreas(chunk, chunkStartIdx, beforeFields, afterFields);

            // A text input inside a bookmark start opens a field that begins at the bookmark. It
            // is named by text:description with FIELD_PREFIX removed, and setupBookmark waits for
            // the matching bookmark end to close it.
            if (startsTag(chunk, TEXT_INPUT_START) && parentTagIs(BOOKMARK_START_TAG)) {
                XMLIndexedAttribute attr = indexTag.getAttribute(ATTR_TEXT_DESCRIPTION);
                if (attr != null) {
                    String fieldName = attr.getValue();
                    ParsedField fieldDetails = FieldParser.parse(fieldName);
                    if (fieldName.startsWith(FIELD_PREFIX)) {
                        XMLIndexedTag bookmarkStart = xmlContext.parent.getIndexedTag();
                        SimpleTemplateField field = new SimpleTemplateField();
                        field.setStartIndex(bookmarkStart.getStartIdx());  // account for bookmarks
                        field.setFieldName(fieldName.substring(FIELD_PREFIX.length()));
                        field.setParsedFieldDetails(fieldDetails);
                        setupBookmark(field, bookmarkStart, true, FIELD_PREFIX, true, null);
                        sectionManager.startSection(field);
                    }
                }
            } else if (endsTag(chunk, DATABASE_DISPLAY_END) || endsTag(chunk, TEXT_INPUT_END)) {
                // end of a field element closes the field section that it started
                if (sectionManager.getCurrentSection() instanceof SimpleTemplateField) {
                    sectionManager.endSection(SimpleTemplateField.class, chunkStartIdx, beforeFields);
                } else if (sectionManager.getCurrentSection() instanceof SimpleTemplateReferenceSection) {
                    sectionManager.endSection(SimpleTemplateReferenceSection.class, chunkStartIdx, beforeFields);
                } else if (sectionManager.getCurrentSection() instanceof TemplateBreakField) {
                    sectionManager.endSection(TemplateBreakField.class, chunkStartIdx, beforeFields);
                } else if (sectionManager.getCurrentSection() instanceof SetFieldTextColourOverrideSection) {
                    sectionManager.endSection(SetFieldTextColourOverrideSection.class, chunkStartIdx, beforeFields);
                } else if (sectionManager.getCurrentSection() instanceof SimpleHtmlInjectSection) {
                    sectionManager.endSection(SimpleHtmlInjectSection.class, chunkStartIdx, beforeFields);
                }
            } else if (startsTag(chunk, DATABASE_DISPLAY_START) || startsTag(chunk, TEXT_INPUT_START)) {
                // Input fields are named by text:description and database displays by
                // text:column-name. A self-closing element completes the field now; otherwise the
                // end is settled when the closing tag arrives.
                boolean isInputField = startsTag(chunk, TEXT_INPUT_START);
                String attributeName = isInputField ? ATTR_TEXT_DESCRIPTION : ATTR_COLUMN_NAME;
                XMLIndexedAttribute attr = indexTag.getAttribute(attributeName);
                if (attr != null) {
                    processField(false, attr.getValue(), indexTag.getStartIdx(), indexTag.getEndIdx(), chunk.endsWith("/>"), isInputField, beforeFields, afterFields, null);
                }
            } else if (chunk.equals(BACKGROUND_IMAGE_TAG)) {  // associated with a style
                // nothing to do for background images
            } else if (startsTag(chunk, BOOKMARK_REF_START)) {
                // hyperlinks [pp pattern]
                XMLIndexedAttribute attr = indexTag.getAttribute(ATTR_REF_NAME);
                if (attr != null) {
                    // A ref-name wrapped in the escaped plain-text markers becomes a field over
                    // just the attribute value. With markers [[ and ]], the value "[[name]]" gives
                    // "name" after both markers are cut off.
                    final String refName = attr.getValue().trim();
                    if (plainTextEnabled && refName.startsWith(plainTextPrefixEscaped) && refName.endsWith(plainTextSuffixEscaped)) {
                        String temp = refName.substring(prefixEscapedLength);
                        String internalRefName = temp.substring(0, temp.length() - suffixEscapedLength);
                        ParsedField fieldDetails = FieldParser.parse(internalRefName);
                        if (internalRefName.startsWith(FIELD_PREFIX)) {
                            SimpleTemplateField field = new SimpleTemplateField();
                            field.setStartIndex(attr.getValueStartIdx());
                            field.setEndIndex(attr.getValueEndIdx());
                            field.setParsedFieldDetails(fieldDetails);
                            field.setFormField(true); // force re-write of the field                            
                            sectionManager.addSection(field, field.getEndIndex(), beforeFields);
                        }
                    }
                }
            } else if (startsTag(chunk, DRAW_IMAGE_START)) {
                // image field parsing, only for images within a frame
                if (inDrawFrame() || parentTagIs(DRAW_FRAME_START)) {
                    // A bookmark start in the history is used first. Otherwise a bookmark that
                    // follows the frame's close is looked for in the future window, and the field
                    // then starts at the frame instead of at the bookmark.
                    ODFContentAnalyzer.BufferedElement previous = findBookmarkStart(beforeFields);
                    boolean usePrevious = true;
                    if (previous == null) {
                        previous = findImageBookmark(afterFields);
                        usePrevious = false;
                    }
                    if (previous != null) {
                        // The start of the bookmark tag, worked out from its end index and its
                        // length.
                        long bookmarkStartIdx = previous.endIdx - previous.data.length() + 1;
                        XMLContext bookmarkContext = new XMLContext(previous.data, bookmarkStartIdx);
                        XMLIndexedAttribute fldNameAttr = bookmarkContext.getIndexedTag().getAttribute(ATTR_TEXT_NAME);
                        String fldName = fldNameAttr == null ? null : fldNameAttr.getValue();
                        // In styles.xml a " Copy ..." suffix is cut from the bookmark name before
                        // the prefix is tested.
                        fldName = stripCopySuffix(fldName);

                        // bookmark present - get the field name
                        ImageNameInfo nameInfo = ImageNameInfo.parse(fldName);
                        // A second prefixed image while an image field is still open is allowed
                        // only in the same frame and only as a self-closing image, which is then
                        // skipped; any other case rejects the template.
                        if (sectionManager.getCurrentSection() instanceof SimpleTemplateImage && nameInfo.isPrefixed()) {
                            // multiple image-values in the one field
                            SimpleTemplateImage previousImage = (SimpleTemplateImage) sectionManager.getCurrentSection();
                            String previousFrameName = previousImage.getFrameName();
                            String currentFrameName = frameNameOfCurrentContext();
                            if (previousFrameName != null && !(currentFrameName.equals(previousFrameName))) {
                                throw new TemplateParseException("Bookmarked image contains multiple images \"" + fldName + "\"", new String[]{"re-apply the bookmark to a single image."}, indexTag.getStartIdx(), true);
                            }
                            if (isEmptyTagElement(chunk)) {
                                // we only do a skip section for self-closing tags 
                                sectionManager.addSkipSection(indexTag.getStartIdx(), indexTag.getEndIdx());
                            } else {
                                throw new TemplateParseException("Bookmarked image contains multiple frame images \"" + fldName + "\"", new String[]{"replace the template image with a PNG or JPG image"}, indexTag.getStartIdx(), true);
                            }
                        } else if (nameInfo.isPrefixed()) {
                            // A first prefixed image opens an image field. With a bookmark from
                            // the history the field starts at the bookmark; otherwise it starts at
                            // the frame, which is the current context when inside a frame or the
                            // parent when the image's parent is the frame.
                            SimpleTemplateImage field = new SimpleTemplateImage();
                            long startIdx;
                            if (usePrevious) {
                                field.setStartIndex(bookmarkContext.getIndexedTag().getStartIdx());  // account for bookmarks
                            } else if (inDrawFrame()) {
                                startIdx = this.xmlContext.tagStartIdx;
                                field.setStartIndex(startIdx);
                            } else if (!parentTagIs(DRAW_FRAME_START)) {
                                throw new TemplateParseException("Cannot find expected containing frame for image named \"" + fldName + "\"", new String[]{"Make sure your section starts and finishes are only in the same list item"}, indexTag.getStartIdx(), true);
                            } else {
                                startIdx = this.xmlContext.parent.tagStartIdx;
                                field.setStartIndex(startIdx);  // the containing frame
                            }
                            field.setImageTagStartIdx(indexTag.getStartIdx());
                            field.setImageTagEndIdx(indexTag.getEndIdx());
                            field.setImageScalingDefault(nameInfo.scaling().getValue());
                            // Given to setupBookmark and run once the matching bookmark end has
                            // set the image's end, so that sectionManager can re-nest the image
                            // among the sections it overlaps.
                            RefImageSup setup = new RefImageSup() {
                                @Override
                                public void setup(SimpleTemplateImage image) {
                                    // put image between references
                                    ODFHandlerObfImpl.this.sectionManager.wrapOverlapped(image);
                                }
                            };
                            setupBookmark(field, bookmarkContext.getIndexedTag(), true, nameInfo.prefix(), usePrevious, setup);
                            // The lookup name is the bookmark name after its prefix; for example,
                            // imgfit_logo gives logo.
                            final String name = fldName.substring(nameInfo.prefix().length());
                            field.setLookupName(name);
                            field.setParsedFieldDetails(FieldParser.parse(name));
                            XMLIndexedAttribute linkAttr = indexTag.getAttribute(ATTR_XLINK_HREF);
                            if (linkAttr != null) {
                                field.setImagePath(linkAttr.getValue());
                                field.setImagePathStartIdx(linkAttr.getValueStartIdx());
                                field.setImagePathEndIdx(linkAttr.getValueEndIdx());
                            }
                            // Size and name attributes come from the frame tag: the current
                            // context when inside a frame, otherwise its parent.
                            XMLIndexedTag containingTag = inDrawFrame() ? xmlContext.getIndexedTag() : xmlContext.getParent().getIndexedTag();
                            if (this.replaceImageNames) {
                                XMLIndexedAttribute nameAttr = containingTag.getAttribute(ATTR_DRAW_NAME);
                                if (nameAttr != null) {
                                    field.setFrameName(nameAttr.getValue());
                                    field.setFrameNameStartIdx(nameAttr.getValueStartIdx());
                                    field.setFrameNameEndIdx(nameAttr.getValueEndIdx());
                                }
                            }
                            // Width and height are stored as numbers without their unit, and the
                            // recorded end stops before the unit. For example, "2.54cm" whose
                            // value ends at 120 is stored as 2.54 with an end of 118, so replacing
                            // that range leaves the unit in place.
                            XMLIndexedAttribute widthAttr = containingTag.getAttribute(ATTR_SVG_WIDTH);
                            if (widthAttr != null) {
                                String full = widthAttr.getValue();
                                String withoutUnit = stripTrailingLetters(full);
                                field.setWidth(Float.parseFloat(withoutUnit));
                                field.setWidthStartIdx(widthAttr.getValueStartIdx());
                                field.setWidthEndIdx(widthAttr.getValueEndIdx() - (full.length() - withoutUnit.length()));
                            }
                            XMLIndexedAttribute heightAttr = containingTag.getAttribute(ATTR_SVG_HEIGHT);
                            if (heightAttr != null) {
                                String full = heightAttr.getValue();
                                String withoutUnit = stripTrailingLetters(full);
                                field.setHeight(Float.parseFloat(withoutUnit));
                                field.setHeightStartIdx(heightAttr.getValueStartIdx());
                                field.setHeightEndIdx(heightAttr.getValueEndIdx() - (full.length() - withoutUnit.length()));
                            }
                            // The image field ends when the enclosing </draw:frame> arrives.
                            TagHandler callback = new TagHandler() {
                                @Override
                                public TagHandler handle(XMLIndexedTag tag) throws TemplateParseException {
                                    ODFHandlerObfImpl.this.sectionManager.endSection(SimpleTemplateImage.class, tag.getEndIdx(), beforeFields);
                                    return null;
                                }
                            };
                            addPendingTag(DRAW_FRAME_END, null, null, callback);
                           
                            // generate the test barcode if QR code
                            if(nameInfo.prefix != null && nameInfo.prefix.equals(BOOKMARK_PREFIX_QRCODE)) {
                                try {
                                    field.setBarcodeInfo(BarcodeInfoFactory.generate(BarcodeType.QR_CODE));
                                } catch (BarcodeException e) {
                                    throw new TemplateParseException("Unable to create a QR barcode for \"" + fldName + "\"", null, indexTag.getStartIdx(), true);
                                }
                            }
                            
                            sectionManager.startSection(field);
                        }
                    } else if (xmlContext != null && xmlContext.getIndexedTag().getAttribute(ATTR_DRAW_NAME) != null) {
                        // bookmark not present - check if image frame name contains a field
                        XMLIndexedAttribute frameNameAttribute = xmlContext.getIndexedTag().getAttribute(ATTR_DRAW_NAME);
                        String frameName = frameNameAttribute == null ? null : frameNameAttribute.getValue();
                        ImageNameInfo nameInfo = ImageNameInfo.parse(frameName);
                        
                        // unprefixed frames in tables or repeating sections are traced as static images
                        boolean inTable = findAncestor(SimpleTemplateTable.class) != null;
                        boolean applyStaticFrameTrace = this.replaceImageNames && !nameInfo.isPrefixed() && (inRepeatableSection() || inTable);
                        
                        // all other non-prefixed images fall through
                        if (nameInfo.isPrefixed() || applyStaticFrameTrace) {
                            // find the first from after
                            if (nameInfo.isPrefixed() && afterFields.get(0).isTag && startsTag(afterFields.get(0).data, DRAW_IMAGE_START)) {
                                // multiple image-values in the one field
                                XMLIndexedTag firstImageTag = XMLIndexedTagParser.parse(afterFields.get(0).data, afterFields.get(0).getStartIdx());
                                XMLIndexedAttribute mimeType = indexTag.getAttribute(ATTR_LOEXT_MIME_TYPE);
                                mimeType = (mimeType == null) ? indexTag.getAttribute(ATTR_DRAW_MIME_TYPE) : mimeType;
                                boolean isSVG = mimeType == null ? false : mimeType.getValue().startsWith("image/svg");
                                mimeType = firstImageTag.getAttribute(ATTR_LOEXT_MIME_TYPE);
                                mimeType = (mimeType == null) ? firstImageTag.getAttribute(ATTR_DRAW_MIME_TYPE) : mimeType;
                                boolean isFirstSVG = mimeType == null ? false : mimeType.getValue().startsWith("image/svg");
                                String[] hints;
                                if (isSVG || isFirstSVG) {
                                    hints = new String[]{"don't use an SVG image as placeholder", "re-insert a single image as the placeholder."};
                                } else {
                                    hints = new String[]{"re-insert a single image as the placeholder."};
                                }                            
                                
                                ODFContentAnalyzer.BufferedElement paraElement = findParagraphBoundaries(beforeFields, afterFields, false)[0];
                                throw new TemplateParseException("Image frame contains multiple images \"" + frameName + "\"", hints, paraElement == null ? indexTag.getStartIdx() : paraElement.getStartIdx(), paraElement == null);
                            } else {
                                SimpleTemplateImage field = new SimpleTemplateImage();
                                field.setStartIndex(xmlContext.getIndexedTag().getStartIdx());
                                field.setImageTagStartIdx(indexTag.getStartIdx());
                                field.setImageTagEndIdx(indexTag.getEndIdx());
                                // setup field lookup name from prefix or frame name copy
                                String name = nameInfo.isPrefixed() ? frameName.substring(nameInfo.prefix().length()) : frameName;
                                name = FieldParserCommon.unbracket(name);
                                field.setLookupName(name);
                                if (!nameInfo.isPrefixed() && applyStaticFrameTrace) {
                                    // trace image but leave it alone
                                    field.setStaticImage(true);
                                } else if (nameInfo.isPrefixed()) {
                                    field.setImageScalingDefault(nameInfo.scaling().getValue());
                                    field.setParsedFieldDetails(FieldParser.parse(name));
                                }
                                
                                XMLIndexedAttribute linkAttr = indexTag.getAttribute(ATTR_XLINK_HREF);
                                if (linkAttr != null) {
                                    field.setImagePath(linkAttr.getValue());
                                    field.setImagePathStartIdx(linkAttr.getValueStartIdx());
                                    field.setImagePathEndIdx(linkAttr.getValueEndIdx());
                                }
                                // the frame containing the image
                                XMLIndexedTag containingTag = xmlContext.getIndexedTag();
                                
                                if (this.replaceImageNames) {
                                    XMLIndexedAttribute nameAttr = containingTag.getAttribute(ATTR_DRAW_NAME);
                                    if (nameAttr != null) {
                                        field.setFrameName(nameAttr.getValue());
                                        field.setFrameNameStartIdx(nameAttr.getValueStartIdx());
                                        field.setFrameNameEndIdx(nameAttr.getValueEndIdx());
                                    }
                                }
                                XMLIndexedAttribute widthAttr = containingTag.getAttribute(ATTR_SVG_WIDTH);
                                if (widthAttr != null) {
                                    String full = widthAttr.getValue();
                                    String withoutUnit = stripTrailingLetters(full);
                                    field.setWidth(Float.parseFloat(withoutUnit));
                                    field.setWidthStartIdx(widthAttr.getValueStartIdx());
                                    field.setWidthEndIdx(widthAttr.getValueEndIdx() - (full.length() - withoutUnit.length()));
                                }
                                XMLIndexedAttribute heightAttr = containingTag.getAttribute(ATTR_SVG_HEIGHT);
                                if (heightAttr != null) {
                                    String full = heightAttr.getValue();
                                    String withoutUnit = stripTrailingLetters(full);
                                    field.setHeight(Float.parseFloat(withoutUnit));
                                    field.setHeightStartIdx(heightAttr.getValueStartIdx());
                                    field.setHeightEndIdx(heightAttr.getValueEndIdx() - (full.length() - withoutUnit.length()));
                                }
                                TagHandler callback = new TagHandler() {
                                    @Override
                                    public TagHandler handle(XMLIndexedTag tag) throws TemplateParseException {
                                        ODFHandlerObfImpl.this.sectionManager.endSection(SimpleTemplateImage.class, tag.getEndIdx(), beforeFields);
                                        return null;
                                    }
                                };
                                addPendingTag(DRAW_FRAME_END, null, null, callback);                        
                                // generate the test barcode if QR code
                                if(nameInfo.prefix != null && nameInfo.prefix.equals(BOOKMARK_PREFIX_QRCODE)) {
                                    try {
                                        field.setBarcodeInfo(BarcodeInfoFactory.generate(BarcodeType.QR_CODE));
                                    } catch (BarcodeException e) {
                                        throw new TemplateParseException("Unable to create a QR barcode for \"" + frameName + "\"", null, indexTag.getStartIdx(), true);
                                    }
                                }
                                
                                sectionManager.startSection(field);
                            }
                        }
                    }
                }
            } else if (startsTag(chunk, LIST_START)) {
                //expecting: <text:list text:continue-numbering="true" text:style-name="rte101">
                if (DMProperties.getBoolean("lanrarix.analyzer.list.numbering.continueAnalysis.enabled", true)) {
                    XMLIndexedAttribute idAttribute = indexTag.getAttribute(ATTR_XML_ID);
                    XMLIndexedAttribute continueListAttribute = indexTag.getAttribute(ATTR_CONTINUE_LIST);
                    XMLIndexedAttribute continueNumberingAttribute = indexTag.getAttribute(ATTR_CONTINUE_NUMBERING);
                    XMLIndexedAttribute textStyleAttribute = indexTag.getAttribute(ATTR_TEXT_STYLE_NAME);
                    int count = 0;
                    for (String tagText : this.xmlContext.getTagLineage(true, true)) {
                        if (startsWithTag(tagText, LIST_START)) {
                            count++;
                        }
                    }
                    String listId = null;
                    if (idAttribute == null
                            && DMProperties.getBoolean("lanrarix.analyzer.list.numbering.createId.enabled", true)
                            && count <= 1) {
                        listId = ODFHandlerObfImpl.generateListId();
                    }
                    String id = idAttribute == null ? listId : idAttribute.getValue();
                    String continueId = continueListAttribute == null ? null : continueListAttribute.getValue();
                    boolean continueNumbering = continueNumberingAttribute == null ? false : "true".equals(continueNumberingAttribute.getValue());
                    String textStyleName = textStyleAttribute == null ? null : textStyleAttribute.getValue();
                    if (id != null) {
                        if (continueId != null) {
                            this.listTree.addChild(id, continueId);
                        } else if (continueNumbering && this.currentListId != null) {
                            this.listTree.addChild(id, this.currentListId);
                        }
                    }
                    // The section records the id, the continue-list id, the previously current
                    // list, the depth and whether the id was generated. It starts at the tag's
                    // first character, while the tag's last index is also passed in.
                    TemplateListSection listSection = new TemplateListSection(id, continueId, this.currentListId, continueNumbering, textStyleName, chunkStartIdx, count, listId != null);
                    listSection.setStartIndex(chunkEndIdx);
                    sectionManager.startSection(listSection);
                    // currentListId is changed only here, never on a list end, so a later
                    // top-level list with continue-numbering follows the most recent list that had
                    // an id.
                    if (id != null) {
                        this.currentListId = id;
                    }
                }
            } else if (endsTag(chunk, LIST_END)) {
                if (DMProperties.getBoolean("lanrarix.analyzer.list.numbering.continueAnalysis.enabled", true)) {
                    // A failed list end is passed on unless sectionManager already holds errors;
                    // in that case it is only logged at debug level.
                    try {
                        sectionManager.endSection(TemplateListSection.class, chunkStartIdx, beforeFields);
                    } catch (TemplateParseException e) {
                        // ignore if errors were already reported, otherwise throw this on
                        if (!sectionManager.hasErrors()) {
                            throw e;
                        }
                        log.debug("suppressing template error message [" + e.getMessage() + "]");
                    }
                }
            } else if (chunk.startsWith(LIST_ITEM_START)) {
                // A list item section starts at the item tag's first character.
                SimpleTemplateListItem listItem = new SimpleTemplateListItem();
                listItem.setStartIndex(indexTag.getStartIdx());
                sectionManager.startSection(listItem);
            } else if (endsTag(chunk, LIST_ITEM_END)) {
                // adjustListItem may split a multi-valued field name between the item and its
                // field. If nothing was split and the item is populable, the item is ended,
                // removed from its parent, and its children are added straight to the parent,
                // which flattens it.
                if (sectionManager.getCurrentSection() instanceof SimpleTemplateListItem) {
                    SimpleTemplateListItem item = (SimpleTemplateListItem) sectionManager.getCurrentSection();
                    if (adjustListItem(item, item.getSubSections())) {
                        sectionManager.endSection(null, chunkStartIdx, beforeFields);
                    } else {
                        // the structural section can have the wrong name and needs renaming.
                        if (sectionManager.getCurrentSection().isPopulable()) {
                            TemplateSection section = sectionManager.endSection(null, chunkStartIdx, beforeFields);
                            sectionManager.getCurrentSection().removeSection((SimpleTemplateSection) section);
                            // suck up the adjustments
                            for (int i2 = 0; i2 < section.getSubSections().length; i2++) {
                                sectionManager.addSection((SimpleTemplateSection) section.getSubSections()[i2], section.getSubSections()[i2].getEndIndex(), beforeFields);
                            }
                        } else {
                            sectionManager.endSection(null, chunkStartIdx, beforeFields);
                        }
                    }
                } else if (sectionManager.getCurrentSection() != null && sectionManager.getCurrentSection().getParsedFieldDetails() != null) {
                    String fieldText = sectionManager.getCurrentSection().getParsedFieldDetails().getOriginalFieldText();
                    if (sectionManager.getCurrentSection() instanceof SimpleTemplateConditionalSection) {
                        throw new TemplateParseException("\"" + fieldText + "\" condition is not matched", new String[]{"Make sure your section starts and finishes are only in the same list item"}, indexTag.getStartIdx(), true);
                    } else {
                        throw new TemplateParseException("\"" + fieldText + "\" is not matched", new String[]{"Check your tags"}, indexTag.getStartIdx(), true);
                    }
                }
            } else if (startsTag(chunk, LIST_STYLE_START)) {
                // store the style
                //<text:list-style style:name="LS2">
                boolean promote = !this.contentFile.isStyles() && this.promoteListStylesToStylesXml;
                XMLIndexedAttribute idAttribute = indexTag.getAttribute(ATTR_STYLE_NAME);
                String styleName = idAttribute == null ? "" : idAttribute.getValue();
                boolean store = promote || (this.listStyles != null && this.listStyles.containsKey(styleName));
                List<String> tempTags = new ArrayList<String>();
                tempTags.add(chunk.toString());
                boolean complete = false;
                for (Iterator it = afterFields.iterator(); it.hasNext();) {
                    ODFContentAnalyzer.BufferedElement element = (ODFContentAnalyzer.BufferedElement) it.next();
                    tempTags.add(element.data.toString());
                    if (element.isTag && endsTag(element.data, LIST_STYLE_END)) {
                        complete = true;
                        break;
                    }
                }
                if (!complete) {
                    throw new RuntimeException("Unable to read complete list style [" + styleName + "], future window too small");
                }
                if (promote && promote) {
                    if (this.stylesToPromote == null) {
                        this.stylesToPromote = new TextBuffer(100);
                    }
                    for (String tag : tempTags) {
                        this.stylesToPromote.append(tag);
                    }
                }
                // The stored form splits the start tag around the style name value. before holds
                // the text up to the value, and content holds the rest of the start tag from the
                // closing quote on, plus every following tag up to </text:list-style>.
                if (store) {
                    int attrStart = (int) (indexTag.getAttribute(ATTR_STYLE_NAME).getValueStartIdx() - indexTag.getStartIdx());
                    int attrEnd = (int) (indexTag.getAttribute(ATTR_STYLE_NAME).getValueEndIdx() - indexTag.getStartIdx());
                    String before = chunk.substring(0, attrStart);
                    String after = chunk.substring(attrEnd + 1);
                    StringBuffer buf = new StringBuffer();
                    buf.append(after);
                    for (int i = 1; i < tempTags.size(); i++) {
                        buf.append(tempTags.get(i));
                    }
                    String content = buf.toString();
                    if (this.listStyles == null) {
                        this.listStyles = new ListStyles();
                    }
                    this.listStyles.add(styleName, before, content);
                }
            } else if (startsTagOption(chunk, TABLE_ROW_START)) {
                // A row is marked keep-together when its named style in styleMap, filled from
                // table-row styles, has any tag with fo:keep-together="always". A row without a
                // style is fine.
                SimpleTemplateTableRow row = new SimpleTemplateTableRow();
                row.setStartIndex(indexTag.getStartIdx());
                // does row have style? [its not a requirement to have it]
                XMLIndexedAttribute tableStyleName = indexTag.getAttribute(ATTR_TABLE_STYLE_NAME);
                if (tableStyleName != null) {
                    List tempTags = styleMap.get(tableStyleName.getValue());
                    if (tempTags != null) {
                        for (XMLIndexedTag tMatchTag : (Iterable<XMLIndexedTag>) tempTags) {
                            if (tMatchTag.getAttribute(ATTR_KEEP_TOGETHER) != null
                                    && "always".equals(tMatchTag.getAttribute(ATTR_KEEP_TOGETHER).getValue())) {
                                row.setKeepRowTogetherStyleSet(true);
                                break;
                            }
                        }
                    }
                }
                sectionManager.startSection(row);
            } else if (endsTagOption(chunk, TABLE_ROW_END)) {
                sectionManager.endSection(SimpleTemplateTableRow.class, chunkStartIdx, true, beforeFields);
            } else if (startsTagOption(chunk, TABLE_HEADER_ROWS_START)) {
                SimpleTemplateTableHeaderRows headRows = new SimpleTemplateTableHeaderRows();
                headRows.setStartIndex(indexTag.getStartIdx());
                sectionManager.startSection(headRows);
            } else if (endsTagOption(chunk, TABLE_HEADER_ROWS_END)) {
                sectionManager.endSection(SimpleTemplateTableHeaderRows.class, chunkStartIdx, true, beforeFields);
            } else if (emptyTagOption(chunk, TABLE_COLUMN_START)) {
                // <table:table-column table:style-name="Table1.A" table:number-columns-repeated="11"/>
                TemplateTableColumn column = new TemplateTableColumn(indexTag);
                column.setStartIndex(indexTag.getStartIdx());
                column.setEndIndex(indexTag.getEndIdx());
                sectionManager.addSection(column, chunkStartIdx, true, beforeFields);
            } else if (startsTagOption(chunk, TABLE_START) && !isEmptyTagElement(chunk)) {
                // A table section starts just past the table's opening tag. Self-closing tables
                // are not tracked.
                SimpleTemplateTable table = new SimpleTemplateTable();
                table.setStartIndex(chunkStartIdx + 1);
                sectionManager.startSection(table);
            } else if (endsTagOption(chunk, TABLE_END)) {
                // When a table ends, it is analysed with the collected cell styles and with
                // whether a noTableRowAlternate field appeared outside every table, and the three
                // flags gather its results.
                SimpleTemplateTable table = (SimpleTemplateTable) sectionManager.endSection(SimpleTemplateTable.class, chunkStartIdx, beforeFields);
                if (table != null) {
                    TableAnalyzer.analyze(table, this.tableCellStyles, this.noTableRowAlternateOutsideTable);
                    hasFieldTables = hasFieldTables || table.hasFields();
                    hasDynamicTableStyling = hasDynamicTableStyling || table.hasDynamicStyling();
                    hasMergedRows = hasMergedRows || table.hasMergedNonBreakingRows();
                }
            } else if (startsTagOption(chunk, TABLE_CELL_START)) {
                // A named cell style must be known once any cell style exists. Columns spanned
                // defaults to 1, rows spanned is set only when given, and a self-closing cell is
                // ended at once.
                SimpleTemplateTableCell cell = new SimpleTemplateTableCell();
                cell.setStartIndex(indexTag.getStartIdx());
                // track this, so that to easily retro-actively set cell dimensions
                xmlContext.relatedSection = cell;
                sectionManager.startSection(cell);
                XMLIndexedAttribute tableStyleName = indexTag.getAttribute(ATTR_TABLE_STYLE_NAME);
                if (tableStyleName != null && this.tableCellStyles != null) {
                    TableCellStyle cellStyle = (TableCellStyle) this.tableCellStyles.get(tableStyleName.getValue());
                    if (cellStyle == null) {
                        throw new RuntimeException("Table Cell style not found \"" + tableStyleName + "\"");
                    }
                    cell.setStyle(cellStyle);
                    cell.setStyleNameStartIdx(tableStyleName.getValueStartIdx());
                    cell.setStyleNameEndIdx(tableStyleName.getValueEndIdx());
                }
                XMLIndexedAttribute colspanName = indexTag.getAttribute(ATTR_COLUMNS_SPANNED);
                if (colspanName != null) {
                    String colspan = colspanName.getValue();
                    if (colspan != null) {
                        cell.setColumnsSpanned(Integer.parseInt(colspan));
                    } else {
                        cell.setColumnsSpanned(1);
                    }
                } else {
                    cell.setColumnsSpanned(1);
                }
                XMLIndexedAttribute rowspanName = indexTag.getAttribute(ATTR_ROWS_SPANNED);
                if (rowspanName != null) {
                    String rowspan = rowspanName.getValue();
                    if (rowspan != null) {
                        cell.setRowsSpanned(Integer.parseInt(rowspan));
                    }
                }
                if (isEmptyTagElement(chunk)) {
                    sectionManager.endSection(SimpleTemplateTableCell.class, indexTag.getEndIdx(), beforeFields);
                }
            } else if (endsTagOption(chunk, TABLE_CELL_END)) {
                sectionManager.endSection(SimpleTemplateTableCell.class, chunkStartIdx, true, beforeFields);
            } else if (chunk.startsWith(STYLES_END)) {
                // Before </office:styles> in styles.xml, promoted list styles are inserted as
                // plain text. Then an empty StyleInsertionSection is added as a place where later
                // styles can be written; it starts at the close tag's first character and ends one
                // before it, so its length is zero.
                if (this.contentFile.isStyles() && this.stylesToPromote != null) {
                    SimpleTemplatePlainTextSection promotedStyles = new SimpleTemplatePlainTextSection(this.stylesToPromote.toString(), true);
                    promotedStyles.setStartIndex(chunkEndIdx);
                    sectionManager.addSection(promotedStyles, chunkEndIdx - 1, beforeFields);
                }
                StyleInsertionSection section = new StyleInsertionSection();
                long startIndex = chunkStartIdx - STYLES_END.length() + 1;
                section.setStartIndex(startIndex);
                section.setEndIndex(startIndex - 1);
                section.setAutomaticStylesSection(false);
                sectionManager.startSection(section);
                sectionManager.endSection(StyleInsertionSection.class, section.getEndIndex(), true, beforeFields);
            } else if (chunk.startsWith(AUTOMATIC_STYLES_END)) {
                // The same zero-length insertion point as for </office:styles>, placed before the
                // close tag of the automatic styles and flagged as such.
                StyleInsertionSection section = new StyleInsertionSection();
                long startIndex = chunkStartIdx - AUTOMATIC_STYLES_END.length() + 1;
                section.setStartIndex(startIndex);
                section.setEndIndex(startIndex - 1);
                section.setAutomaticStylesSection(true);
                sectionManager.startSection(section);
                sectionManager.endSection(StyleInsertionSection.class, section.getEndIndex(), true, beforeFields);
            } else if (chunk.startsWith(AUTOMATIC_STYLES_EMPTY)) {
                // skip the empty tag, then insert open tag, style insertion and close tag
                SimpleTemplateSkipSection section = new SimpleTemplateSkipSection();
                section.setStartIndex(chunkEndIdx);
                long endIdx = indexTag.getEndIdx();
                sectionManager.addSection(section, endIdx, true, beforeFields);
                // add the open tag
                SimpleTemplatePlainTextSection open = new SimpleTemplatePlainTextSection(AUTOMATIC_STYLES_START, true);
                // All three inserted sections sit at the end of the skipped tag and are added in
                // order: open tag, insertion point, close tag.
                open.setStartIndex(endIdx);
                sectionManager.addSection(open, endIdx, beforeFields);
                // add the insertion so it has places to go
                StyleInsertionSection insertion = new StyleInsertionSection();
                insertion.setStartIndex(endIdx);
                insertion.setAutomaticStylesSection(true);
                sectionManager.addSection(insertion, endIdx, beforeFields);
                // add the close tag 
                SimpleTemplatePlainTextSection close = new SimpleTemplatePlainTextSection(AUTOMATIC_STYLES_END, true);
                close.setStartIndex(endIdx);
                sectionManager.addSection(close, endIdx, beforeFields);
            } else if (startsTag(chunk, STYLE_START)) {
                // The family is found by searching the start tag's text. A paragraph style with
                // style:master-page-name is classed apart from plain paragraphs, and the first
                // kind that matches wins. A self-closing style is closed straight away.
                boolean isTableCellStyle = chunk.indexOf("style:family=\"table-cell\"") != -1;
                boolean isTableRowStyle = chunk.indexOf("style:family=\"table-row\"") != -1;
                boolean isParagraphStyle = chunk.indexOf("style:family=\"paragraph\"") != -1;
                boolean isTextSpanStyle = chunk.indexOf("style:family=\"text\"") != -1;
                boolean isMasterPageStyle = isParagraphStyle && chunk.indexOf(ATTR_MASTER_PAGE_NAME) != -1;
                int styleType = -1;
                // a single style can't be more than one type
                if (isTableCellStyle) {
                    styleType = StyleTracker.TABLE_CELL;
                } else if (isMasterPageStyle) {
                    styleType = StyleTracker.MASTER_PARAGRAPH;
                } else if (isParagraphStyle) {
                    styleType = StyleTracker.PARAGRAPH;
                } else if (isTableRowStyle) {
                    styleType = StyleTracker.TABLE_ROW;
                } else if (isTextSpanStyle) {
                    styleType = StyleTracker.TEXT;
                }
                if (styleType != -1) {
                    currentStyle = new StyleTracker(indexTag, styleType);
                    if (emptyTag(chunk, STYLE_START)) {
                        closeCurrentStyle();
                    }
                }
                // With unique display names on, an injection section is placed just after the
                // style:display-name value.
                if (uniqueDisplayNames && indexTag.getAttribute(ATTR_DISPLAY_NAME) != null) {
                    long location = (indexTag.getAttribute(ATTR_DISPLAY_NAME).getValueEndIdx() + 1);
                    PopulationTemplateCoordinateInjectionSection injection = new PopulationTemplateCoordinateInjectionSection(location);
                    sectionManager.addSection(injection, injection.getEndIndex(), beforeFields);
                }
            } else if (endsTag(chunk, STYLE_END) && currentStyle != null) {
                // The closing tag is stored with the style before the style is registered.
                currentStyle.addTag(indexTag);
                closeCurrentStyle();
            } else if (endsTag(chunk, MANIFEST_END)) {
                // closing manifest
                ODFManifestAnalysis manifestAnalysis = new ODFManifestAnalysis();
                // The picture insertion point is the first character of the closing manifest tag.
                manifestAnalysis.setPictureInsertionPoint(chunkEndIdx);
                analysis.setManifestAnalysis(manifestAnalysis);
            } else if (startsTag(chunk, TOC_START)) {
                analysis.setHasTOC(true);
            } else if (isParaStart(chunk)) {
                // When the property is set, a paragraph inside a cell that spans several rows in a
                // non-breaking row adds a warning error just past the paragraph tag.
                if (DMProperties.getBoolean("lanrarix.analyzer.error.nonBreakableRowSpanningRowsFatal", false)
                        && sectionManager.getCurrentSection() instanceof SimpleTemplateTableCell
                        && ((SimpleTemplateTableCell) sectionManager.getCurrentSection()).spansMultipleRowsAndInNonBreakingRow()) {
                    addError("Warning:This row is non-breaking and spans multiple rows.  This can fail processing.",
                            new String[]{"Allow this row to break", "Stop this row spanning other rows."}, indexTag.getEndIdx() + 1, false);
                }
            } else if (PROCESS_FORM_FIELDS && (startsTag(chunk, FORM_TEXT_START) || startsTag(chunk, FORM_TEXTAREA_START))) {
                // <form:text office:name="ABC"/>
                // <form:textarea office:name="ABC"/>

                String fieldName = null;
                XMLIndexedAttribute nameAttr = indexTag.getAttribute(ATTR_FORM_NAME);
                // The name must carry FORMFIELD_PREFIX, but any form:current-value replaces it.
                // Only a value wrapped in the escaped plain-text markers becomes a field, which
                // covers just that attribute value.
                if (nameAttr.getValue().trim().startsWith(FORMFIELD_PREFIX)) {
                    fieldName = nameAttr.getValue().trim().substring(FORMFIELD_PREFIX.length());
                }
                XMLIndexedAttribute currentValueAttr = indexTag.getAttribute(ATTR_FORM_CURRENT_VALUE);
                if (currentValueAttr != null) {
                    fieldName = currentValueAttr.getValue();
                }

                if (fieldName != null && currentValueAttr != null) {
                    final String refName = fieldName.trim();
                    if (plainTextEnabled && refName.startsWith(plainTextPrefixEscaped) && refName.endsWith(plainTextSuffixEscaped)) {
                        String temp = refName.substring(prefixEscapedLength);
                        String internalRefName = temp.substring(0, temp.length() - suffixEscapedLength);
                        ParsedField fieldDetails = FieldParser.parse(internalRefName);
                        if (internalRefName.startsWith(FIELD_PREFIX)) {
                            SimpleTemplateField field = new SimpleTemplateField();
                            field.setStartIndex(currentValueAttr.getValueStartIdx());
                            field.setEndIndex(currentValueAttr.getValueEndIdx());
                            field.setFieldName(internalRefName.substring(FIELD_PREFIX.length()));
                            field.setParsedFieldDetails(fieldDetails);
                            field.setFormField(true);
                            sectionManager.addSection(field, field.getEndIndex(), beforeFields);
                        }
                    }
                }
            } else if (PROCESS_FORM_FIELDS && startsTag(chunk, FORM_CHECKBOX_START)) {
                // <form:checkbox form:name="fldChkbox" form:value="" form:label="[!#fldChkbox2 ]" form:td-widthimage-size="width('inch';5 nu;5 nu;0;0)height('inch';1 nu;1 nu;0;0)z-order(0;0;0;0)anchor-page(1)" form:default-state="unchecked" form:current-state="checked" />
                List<SimpleTemplateSection> subSections = new ArrayList<SimpleTemplateSection>();

                XMLIndexedAttribute labelAttr = indexTag.getAttribute(ATTR_FORM_LABEL);
                if (labelAttr != null) {
                    String labelVal = labelAttr.getValue();
                    if (labelVal != null) {
                        final String refName = labelVal.trim();
                        if (plainTextEnabled && refName.startsWith(plainTextPrefixEscaped) && refName.endsWith(plainTextSuffixEscaped)) {
                            String temp = refName.substring(prefixEscapedLength);
                            String internalRefName = temp.substring(0, temp.length() - suffixEscapedLength);
                            ParsedField fieldDetails = FieldParser.parse(internalRefName);
                            if (internalRefName.startsWith(FIELD_PREFIX)) {
                                SimpleTemplateField field = new SimpleTemplateField();
                                field.setStartIndex(labelAttr.getValueStartIdx());
                                field.setEndIndex(labelAttr.getValueEndIdx());
                                field.setFieldName(internalRefName.substring(FIELD_PREFIX.length()));
                                field.setParsedFieldDetails(fieldDetails);
                                field.setFormField(true);
                                subSections.add(field);
                            }
                        }
                    }
                }

                XMLIndexedAttribute nameAttr = indexTag.getAttribute(ATTR_FORM_NAME);
                if (nameAttr.getValue().trim().startsWith(FORMFIELD_PREFIX)) {
                    String fieldName = nameAttr.getValue().trim().substring(FORMFIELD_PREFIX.length());
                    XMLIndexedAttribute currentStateAttr = indexTag.getAttribute(ATTR_FORM_CURRENT_STATE);
                    if (currentStateAttr != null) {
                        SimpleTemplateSkipSection skipSection = new SimpleTemplateSkipSection();
                        skipSection.setStartIndex(currentStateAttr.getKeyStartIdx());
                        // The skip runs from the attribute name to one past the value end, which
                        // takes in the closing quote.
                        skipSection.setEndIndex(currentStateAttr.getValueEndIdx() + 1);
                        subSections.add(skipSection);
                    }

                    SimpleTemplateConditionalSection cs = new SimpleTemplateConditionalSection();
                    cs.setStartIndex(nameAttr.getKeyStartIdx());
                    cs.setEndIndex(cs.getStartIndex());
                    cs.setSkipPreAndPostAmble(false);
                    cs.setSectionName(fieldName);
                    cs.setDepth(this.xmlContext.getDepth());
                    cs.setParsedFieldDetails(FieldParser.parse(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX + fieldName));
                    String innerTag = " form:current-state=\"checked\" ";
                    SimpleTemplatePlainTextSection inner = new SimpleTemplatePlainTextSection(innerTag, false);
                    inner.setStartIndex(cs.getStartIndex());
                    inner.setEndIndex(cs.getStartIndex());
                    cs.addSection(inner);
                    subSections.add(cs);
                }

                Collections.sort(subSections, new Comparator(){
                    @Override
                    public int compare(Object arg0, Object arg1) {
                        SimpleTemplateSection s0 = (SimpleTemplateSection) arg0;
                        SimpleTemplateSection s1 = (SimpleTemplateSection) arg1;
                        if (s0.getStartIndex() < s1.getStartIndex()) {
                            return -1;
                        }
                        if (s0.getStartIndex() > s1.getStartIndex()) {
                            return 1;
                        }
                        return 0;
                    }
                });

                for (int i = 0; i < subSections.size(); i++) {
                    SimpleTemplateSection section = subSections.get(i);
                    this.sectionManager.addSection(section, section.getEndIndex(), beforeFields);
                }

            } else if (endsTag(chunk, OFFICE_TEXT_END)) {
                // At the end of the body, a trailing correction is added when text comes before
                // the latest paragraph or heading start in the history, followed by an end-of-body
                // marker. Both sit at the close tag's first character.
                if (injectTrailPara && !contentFile.isStyles() && listHasTextContent(beforeFields)) {
                    SingleLineSubTemplateCorrectionSection correction = new SingleLineSubTemplateCorrectionSection(chunkEndIdx);
                    sectionManager.addSection(correction, chunkEndIdx - 1, beforeFields);
                }
                SimpleTemplateEndOfBodySection endSection = new SimpleTemplateEndOfBodySection(chunkEndIdx);
                sectionManager.addSection(endSection, chunkEndIdx - 1, beforeFields);
            } else if (PROCESS_IMAGE_LINKS && startsTag(chunk, DRAW_LINK_START)) {
                // Links whose href starts with IMAGE_LINK_PREFIX (dmlink: by default) become image
                // link sections over the whole tag, and the range of the href value is recorded as
                // well.
                XMLIndexedAttribute nameAttr = indexTag.getAttribute(ATTR_XLINK_HREF);
                String fieldName = null;
                if (nameAttr.getValue().trim().startsWith(IMAGE_LINK_PREFIX)) {
                    fieldName = nameAttr.getValue().trim().substring(IMAGE_LINK_PREFIX.length());
                }
                if (fieldName != null) {
                    final String refName = fieldName.trim();
                    ParsedField fieldDetails = FieldParser.parse(refName);
                    SimpleImageLinkSection s = new SimpleImageLinkSection();
                    s.setStartIndex(indexTag.getStartIdx());
                    s.setEndIndex(indexTag.getEndIdx());
                    s.setLinkStartIndex(nameAttr.getValueStartIdx());
                    s.setLinkEndIndex(nameAttr.getValueEndIdx());
                    s.setFieldName(refName);
                    s.setParsedFieldDetails(fieldDetails);
                    s.setFormField(true);
                    sectionManager.addSection(s, s.getEndIndex(), beforeFields);
                }
            } else {
                // collect the inner tags of the current style
                if (currentStyle != null) {
                    currentStyle.addTag(indexTag);
                    if (currentStyle.getTags().size() > MAX_STYLE_ELEMENTS) {
                        // give up
                        throw new RuntimeException("Runaway style.  Aborting analysis.");
                    }
                }
            }

            // Handlers for a closing tag fire here, after the branch chain. A handler with an
            // attribute name fires only when this tag's attribute equals the stored value, which
            // is how bookmark ends are matched by text:name. Follow-up handlers are added after
            // the loop so the list is not changed while it is being walked.
            if (this.pendingCallbacks.size() != 0) {
                List newCallbacks = null;
                Iterator iter = this.pendingCallbacks.iterator();
                while (iter.hasNext()) {
                    TagHandler handler = (TagHandler) iter.next();
                    TagHandler newHandler = null;
                    if (endsTag(chunk, handler.tagName)) {
                        try {
                            if (handler.attrName != null) {
                                XMLIndexedAttribute attr = indexTag.getAttribute(handler.attrName);
                                if (attr != null && Equivalence.equivalentObjects(handler.attrValue, attr.getValue())) {
                                    newHandler = handler.handle(indexTag);
                                    iter.remove();
                                }
                            } else {
                                newHandler = handler.handle(XMLIndexedTagParser.parse(chunk, chunkEndIdx));
                                iter.remove();
                            }
                        } catch (XMLIndexedTagParser.ParseException e) {
                            throw new RuntimeException(e);
                        }
                        if (newHandler != null) {
                            if (newCallbacks == null) {
                                newCallbacks = new ArrayList();
                            }
                            newCallbacks.add(newHandler);
                        }
                    }
                }
                if (newCallbacks != null) {
                    this.pendingCallbacks.addAll(newCallbacks);
                }
            }
        } catch (XMLIndexedTagParser.ParseException e) {
            throw new TemplateParseException(e);
        } catch (TemplateParseException e) {
            // Clearing every pending callback stops half-built sections from firing on later tags
            // once an error has been recorded.
            this.pendingCallbacks.clear();
            reportError(e, chunkEndIdx);
        }
    }

    /**
     * Removes a trailing unit such as cm or in: for "2.54cm" the scan stops at '4' and returns
     * "2.54". Index 0 is never examined, so the first character always stays; null and "" are
     * returned unchanged.
     */
    private static String stripTrailingLetters(String full) {
        if (full == null || "".equals(full)) {
            return full;
        }
        int idx = full.length() - 1;
        while (idx > 0) {
            if (!Character.isLetter(full.charAt(idx))) {
                break;
            }
            idx--;
        }
        String withoutUnit = full.substring(0, idx + 1);
        return withoutUnit;
    }

    /**
     * Turns one parsed field into sections. Section starts open a container and ends close one;
     * references, HTML injects and coordinator fields add leaf sections; break, set-variable,
     * colour, barcode and noTableRowAlternate fields may take their whole paragraph through
     * computeSkipRange; anything else becomes a plain field. When the field element is still open,
     * the final end is set by a callback on its closing tag; otherwise the callback runs at once
     * with a null tag.
     */
    private void processField(boolean workingWithPlainTextField, String fieldText, final long startIdx, long endIdx, boolean completedWithinChunk, final boolean isInputField, ODFContentAnalyzer.BufferedElementList beforeFields, ODFContentAnalyzer.BufferedElementList afterFields, TextBuffer lastChunk) throws TemplateParseException {
        // The parser is told whether the current section is a list item.
        final ParsedField fieldDetails = FieldParser.parse(fieldText, sectionManager.getCurrentSection() instanceof SimpleTemplateListItem);
        SimpleTemplateContainer section = null;

        // an else branch also ends the preceding branch of the conditional
        if (fieldDetails.isConditionalSectionElseStart() || fieldDetails.isConditionalSectionElseConditionStart()) {
            processSectionEnd(fieldDetails, workingWithPlainTextField, fieldText, startIdx, endIdx, completedWithinChunk, isInputField, beforeFields, afterFields, lastChunk);
        }

        if (fieldDetails.isRepeatingSectionStart() || fieldDetails.isConditionalSectionStart() || fieldDetails.isConditionalSectionElseStart() || fieldDetails.isConditionalSectionElseConditionStart()) {
            // contains a section
            if (fieldDetails.isRepeatingSectionStart()) {
                section = new SimpleTemplateRepeatableSection();
                // A step size of -1 is stored as 1. The other repeat settings are copied from the
                // last term of the parsed name.
                int stepSize = fieldDetails.getLastTerm().getStepSize();
                ((SimpleTemplateRepeatableSection) section).setStepSize(stepSize == -1 ? 1 : stepSize);
                ((SimpleTemplateRepeatableSection) section).setStepDown(fieldDetails.getLastTerm().getStepDown());
                boolean isAsp = fieldDetails.getLastTerm().isArtificialRS();
                ((SimpleTemplateRepeatableSection) section).setArtificialRS(isAsp);
                ((SimpleTemplateRepeatableSection) section).setArtificialRSlength(isAsp ? fieldDetails.getLastTerm().getArtificialRSlength() : null);
                boolean isSorted = fieldDetails.getLastTerm().isSorted();
                ((SimpleTemplateRepeatableSection) section).setSorted(isSorted);
                ((SimpleTemplateRepeatableSection) section).setSorts(fieldDetails.getLastTerm().getSorts());
                boolean isFiltered = fieldDetails.getLastTerm().isFiltered();
                ((SimpleTemplateRepeatableSection) section).setFiltered(isFiltered);
                ((SimpleTemplateRepeatableSection) section).setFilterExpression(isFiltered ? fieldDetails.getLastTerm().getFilterExpression() : null);
                boolean isGrouped = fieldDetails.getLastTerm().isGrouped();
                ((SimpleTemplateRepeatableSection) section).setGrouped(isGrouped);
                ((SimpleTemplateRepeatableSection) section).setGroupByExpression(isGrouped ? fieldDetails.getLastTerm().getGroupByExpression() : null);
                boolean isGroupItems = fieldDetails.getLastTerm().isGroupItems();
                ((SimpleTemplateRepeatableSection) section).setGroupItems(isGroupItems);
            } else {
                section = new SimpleTemplateConditionalSection();
            }
            String fieldName = fieldDetails.getOriginalFieldTextSansPrefix();
            section.setStartIndex(startIdx);
            section.setSkipPreAndPostAmble(true);
            ((TemplateNameableSection) section).setSectionName(fieldName);
            section.setDepth(this.xmlContext.getDepth());
            section.setParsedFieldDetails(fieldDetails);
            // When the field is alone in its paragraph, r covers that paragraph. The section then
            // starts just after it and takes the paragraph's context, and the paragraph is skipped
            // only once, keyed by its start.
            final SkipRange r = computeSkipRange(fieldDetails, this.xmlContext, beforeFields, afterFields, lastChunk, plainTextPrefixEscaped, plainTextSuffixEscaped, plainTextEnabled, workingWithPlainTextField, historySize);
            final SimpleTemplateContainer s = section;

            XMLContext startContext = this.xmlContext;

            if (r != null) {
                section.setStartIndex(r.endIdx + 1);
                startContext = r.context;
                // prevent dup
                if (handledSkipKeys == null || !handledSkipKeys.containsKey(new Long(r.startIdx))) {
                    sectionManager.addSkipSection(r.startIdx, r.endIdx);
                    if (handledSkipKeys == null) {
                        handledSkipKeys = new HashMap();
                    }
                    handledSkipKeys.put(new Long(r.startIdx), "");
                }
            }
            sectionManager.startSection(section);
            // The lineage at the start is captured now, and the callback hands it to
            // styleTagTracker so the end can compare lineages.
            final String[] tagLineage = startContext.getTagLineage(workingWithPlainTextField);
            // Without a skip range, the preamble ends at the field element's end, or at the
            // closing tag's end when that arrives later. With a range, the tracker ignores tags up
            // to the range end, and plain-text fields use the lineage above the paragraph.
            TagHandler callback = new TagHandler() {
                @Override
                public TagHandler handle(XMLIndexedTag tag) {
                    long additionalWorkingWithPlainTextFieldWindow = 0;
                    String[] lineage = tagLineage;
                    if (r == null) {
                        if (tag == null) {
                            s.setPreAmbleEndIdx(endIdx);
                        } else {
                            s.setPreAmbleEndIdx(tag.getEndIdx());
                        }
                    } else {
                        additionalWorkingWithPlainTextFieldWindow = r.endIdx;
                        if (workingWithPlainTextField) {
                            lineage = r.context.parent.getTagLineage(workingWithPlainTextField);
                        }
                    }
                    styleTagTracker.push(s, lineage, additionalWorkingWithPlainTextFieldWindow);
                    return null;
                }
            };
            if (completedWithinChunk) {
                callback.handle(null);
            } else {
                // handle on </text:text-input> etc
                addPendingTag(isInputField ? TEXT_INPUT_END : DATABASE_DISPLAY_END, null, null, callback);
            }
        } // end section start creation
        else if (fieldDetails.isSectionEnd()) {
            processSectionEnd(fieldDetails, workingWithPlainTextField, fieldText, startIdx, endIdx, completedWithinChunk, isInputField, beforeFields, afterFields, lastChunk);
        } else if (fieldDetails.isTemplateRef()) {
            // The three reference kinds differ only in the two constructor flags. inList is true
            // when the field's parent or grandparent is a list item. A complete field is added at
            // once; otherwise it is opened, and the closing element branch of tag ends it.
            final String refName = fieldDetails.getOriginalFieldTextSansPrefix();
            SimpleTemplateReferenceSection section2 = new SimpleTemplateReferenceSection(refName, false, false);
            section2.setParsedFieldDetails(fieldDetails);
            section2.setStartIndex(startIdx);
            section2.setInList(parentTagIs(LIST_ITEM_START) || grandparentTagIs(LIST_ITEM_START));
            if (completedWithinChunk) {
                sectionManager.addSection(section2, endIdx, beforeFields);
            } else {
                sectionManager.startSection(section2);
            }
        } else if (fieldDetails.isTemplateLookupRef()) {
            SimpleTemplateReferenceSection s = new SimpleTemplateReferenceSection(fieldDetails.getOriginalFieldTextSansPrefix(), true, false);
            s.setParsedFieldDetails(fieldDetails);
            s.setStartIndex(startIdx);
            s.setInList(parentTagIs(LIST_ITEM_START) || grandparentTagIs(LIST_ITEM_START));
            if (completedWithinChunk) {
                sectionManager.addSection(s, endIdx, beforeFields);
            } else {
                sectionManager.startSection(s);
            }
        } else if (fieldDetails.isTemplateLookupRefOp()) {
            SimpleTemplateReferenceSection s = new SimpleTemplateReferenceSection(fieldDetails.getOriginalFieldTextSansPrefix(), true, true);
            s.setParsedFieldDetails(fieldDetails);
            s.setStartIndex(startIdx);
            s.setInList(parentTagIs(LIST_ITEM_START) || grandparentTagIs(LIST_ITEM_START));
            if (completedWithinChunk) {
                sectionManager.addSection(s, endIdx, beforeFields);
            } else {
                sectionManager.startSection(s);
            }
        } else if (fieldDetails.isBreakField()) {
            // If the break is alone in its paragraph, the paragraph is skipped and the field
            // shrinks to the range end. Otherwise its end becomes the closing tag's end when that
            // tag arrives later.
            SkipRange r = computeSkipRange(fieldDetails, this.xmlContext, beforeFields, afterFields, lastChunk, plainTextPrefixEscaped, plainTextSuffixEscaped, plainTextEnabled, workingWithPlainTextField, historySize);
            final TemplateBreakField fld = new TemplateBreakField(fieldDetails.isBreakFieldNotLast());
            fld.setParsedFieldDetails(fieldDetails);
            fld.setStartIndex(startIdx);
            long breakFieldEndIndex = endIdx;
            final SkipRange breakRange = r;
            if (r != null) {
                sectionManager.addSkipSection(r.startIdx, r.endIdx);
                fld.setStartIndex(r.endIdx);
                breakFieldEndIndex = r.endIdx;
            }
            fld.setEndIndex(breakFieldEndIndex);

            final long breakEnd = breakFieldEndIndex;
            if (completedWithinChunk) {
                sectionManager.addSection(fld, breakFieldEndIndex, beforeFields);
            } else {
                sectionManager.startSection(fld);
            }
            TagHandler callback = new TagHandler() {
                @Override
                public TagHandler handle(XMLIndexedTag tag) {
                    long endIdx;
                    if (breakRange == null && tag != null) {
                        endIdx = tag.getEndIdx();
                    } else {
                        endIdx = breakEnd;
                    }
                    fld.setEndIndex(endIdx);
                    return null;
                }
            };
            if (completedWithinChunk) {
                callback.handle(null);
            } else {
                // handle on </text:text-input> etc
                addPendingTag(isInputField ? TEXT_INPUT_END : DATABASE_DISPLAY_END, null, null, callback);
            }
        } else if (fieldDetails.isSetVariable()) {
            // The paragraph is never skipped when its style has a master page or a page break, so
            // removing the field keeps that paragraph's page formatting.
            SkipRange r = hasMasterPageParagraph(workingWithPlainTextField) || hasPageBreakParagraph(workingWithPlainTextField)
                    ? null
                    : computeSkipRange(fieldDetails, this.xmlContext, beforeFields, afterFields, lastChunk, plainTextPrefixEscaped, plainTextSuffixEscaped, plainTextEnabled, workingWithPlainTextField, historySize);
            final SimpleTemplateField svar = new SimpleTemplateField();
            svar.setParsedFieldDetails(fieldDetails);
            svar.setStartIndex(startIdx);
            long setVariableFieldEndIndex = endIdx;
            final SkipRange setVarRange = r;
            if (r != null) {
                sectionManager.addSkipSection(r.startIdx, r.endIdx);
                svar.setStartIndex(r.endIdx);
                setVariableFieldEndIndex = r.endIdx;
            }
            svar.setEndIndex(setVariableFieldEndIndex);
            final long setVarEnd = setVariableFieldEndIndex;
            if (completedWithinChunk) {
                sectionManager.addSection(svar, setVariableFieldEndIndex, beforeFields);
            } else {
                sectionManager.startSection(svar);
            }
            TagHandler callback = new TagHandler() {
                @Override
                public TagHandler handle(XMLIndexedTag tag) {
                    long endIdx;
                    if (setVarRange == null && tag != null) {
                        endIdx = tag.getEndIdx();
                    } else {
                        endIdx = setVarEnd;
                    }
                    svar.setEndIndex(endIdx);
                    return null;
                }
            };
            if (completedWithinChunk) {
                callback.handle(null);
            } else {
                // handle on </text:text-input> etc
                addPendingTag(isInputField ? TEXT_INPUT_END : DATABASE_DISPLAY_END, null, null, callback);
            }
        } else if (fieldDetails.isNoTableAlternating()) {
            // note when used outside a table
            TemplateTable table = findTable();
            if (table == null) {
                noTableRowAlternateOutsideTable = true;
            }
            SkipRange r = computeSkipRange(fieldDetails, this.xmlContext, beforeFields, afterFields, lastChunk, plainTextPrefixEscaped, plainTextSuffixEscaped, plainTextEnabled, workingWithPlainTextField, historySize);
            long start = startIdx;
            long end = endIdx;
            if (r != null) {
                start = r.startIdx;
                end = r.endIdx;
            }
            final long noAltEnd = end;
            final TemplateNoTableRowAlternateField noAltField = new TemplateNoTableRowAlternateField();
            noAltField.setParsedFieldDetails(fieldDetails);
            noAltField.setStartIndex(start);
            final SkipRange noAltRange = r;
            TagHandler callback = new TagHandler() {
                @Override
                public TagHandler handle(XMLIndexedTag tag) {
                    long endIdx;
                    if (noAltRange == null && tag != null) {
                        endIdx = tag.getEndIdx();
                    } else {
                        endIdx = noAltEnd;
                    }
                    noAltField.setEndIndex(endIdx);
                    sectionManager.addSkipSection(noAltField.getStartIndex(), noAltField.getEndIndex()).addSection(noAltField);
                    return null;
                }
            };
            if (completedWithinChunk) {
                callback.handle(null);
            } else {
                // handle on </text:text-input> etc
                addPendingTag(isInputField ? TEXT_INPUT_END : DATABASE_DISPLAY_END, null, null, callback);
            }
        } else if (fieldDetails.isFieldTextColourOverride()) {
            // Flags the analysis, then follows the same rules as set-variable, except that the
            // section skips its preamble and postamble.
            analysis.setHasFieldStyleOverride(true);
            SkipRange r = hasMasterPageParagraph(workingWithPlainTextField) || hasPageBreakParagraph(workingWithPlainTextField)
                    ? null
                    : computeSkipRange(fieldDetails, this.xmlContext, beforeFields, afterFields, lastChunk, plainTextPrefixEscaped, plainTextSuffixEscaped, plainTextEnabled, workingWithPlainTextField, historySize);
            final SetFieldTextColourOverrideSection colourOverride = new SetFieldTextColourOverrideSection();
            colourOverride.setStartIndex(startIdx);
            colourOverride.setSkipPreAndPostAmble(true);
            colourOverride.setParsedFieldDetails(fieldDetails);
            long fieldEndIndex = endIdx;
            final SkipRange colourRange = r;
            if (r != null) {
                sectionManager.addSkipSection(r.startIdx, r.endIdx);
                colourOverride.setStartIndex(r.endIdx);
                fieldEndIndex = r.endIdx;
            }
            colourOverride.setEndIndex(fieldEndIndex);
            final long colourEnd = fieldEndIndex;
            if (completedWithinChunk) {
                sectionManager.addSection(colourOverride, fieldEndIndex, beforeFields);
            } else {
                sectionManager.startSection(colourOverride);
            }
            TagHandler callback = new TagHandler() {
                @Override
                public TagHandler handle(XMLIndexedTag tag) {
                    long endIdx;
                    if (colourRange == null && tag != null) {
                        endIdx = tag.getEndIdx();
                    } else {
                        endIdx = colourEnd;
                    }
                    colourOverride.setEndIndex(endIdx);
                    return null;
                }
            };
            if (completedWithinChunk) {
                callback.handle(null);
            } else {
                // handle on </text:text-input> etc
                addPendingTag(isInputField ? TEXT_INPUT_END : DATABASE_DISPLAY_END, null, null, callback);
            }
        } else if (fieldDetails.isBarcode()) {
            // Each barcode field is remembered so that finish can link it to an image. The field
            // itself is skipped in the same way as noTableRowAlternate.
            if (this.barcodeFields == null) {
                this.barcodeFields = new ArrayList();
            }
            this.barcodeFields.add(fieldDetails);
            SkipRange r = computeSkipRange(fieldDetails, this.xmlContext, beforeFields, afterFields, lastChunk, plainTextPrefixEscaped, plainTextSuffixEscaped, plainTextEnabled, workingWithPlainTextField, historySize);
            long begin = startIdx;
            long ended = endIdx;
            if (r != null) {
                begin = r.startIdx;
                ended = r.endIdx;
            }
            final long barcodeEnd = ended;
            final SimpleTemplateSkipSection barcodeSkip = new SimpleTemplateSkipSection();
            barcodeSkip.setParsedFieldDetails(fieldDetails);
            barcodeSkip.setStartIndex(begin);
            final SkipRange barcodeRange = r;
            TagHandler callback = new TagHandler() {
                @Override
                public TagHandler handle(XMLIndexedTag tag) {
                    long endIdx;
                    if (barcodeRange == null && tag != null) {
                        endIdx = tag.getEndIdx();
                    } else {
                        endIdx = barcodeEnd;
                    }
                    barcodeSkip.setEndIndex(endIdx);
                    sectionManager.addSkipSection(barcodeSkip.getStartIndex(), barcodeSkip.getEndIndex()).addSection(barcodeSkip);
                    return null;
                }
            };
            if (completedWithinChunk) {
                callback.handle(null);
            } else {
                // handle on </text:text-input> etc
                addPendingTag(isInputField ? TEXT_INPUT_END : DATABASE_DISPLAY_END, null, null, callback);
            }
        } else if (fieldDetails.isHtmlInjectLookupRef()) {
            // ensure not in text box or custom shape
            String[] lineage = this.xmlContext.getTagLineage(true, true);
            if (!DMProperties.getBoolean(ALLOW_HTML_IN_TEXTBOX_KEY, false) && this.lineageHasTextBox(lineage)) {
                throw new TemplateParseException("HTML content cannot be inserted into a text box.", new String[]{"Inject non-html content or remove the text box."});
            }
            if (!DMProperties.getBoolean(ALLOW_HTML_IN_SHAPE_KEY, false) && this.lineageHasCustomShape(lineage)) {
                throw new TemplateParseException("HTML content cannot be inserted into a shape.", new String[]{"Inject non-html content or remove the shape."});
            }
            
            // The section is keyed by the lookup name of the last term, and the text box and shape
            // checks above have already passed.
            SimpleHtmlInjectSection s = new SimpleHtmlInjectSection(fieldDetails.getLastTerm().getLookupName());
            s.setParsedFieldDetails(fieldDetails);
            s.setStartIndex(startIdx);
            if (completedWithinChunk) {
                sectionManager.addSection(s, endIdx, beforeFields);
            } else {
                sectionManager.startSection(s);
            }
        } else if (fieldDetails.isListContinue()) {
            // Marks every enclosing list up to the root, then removes the field text.
            TemplateListSection[] listSections = this.listSections();
            for (int i = 0; i < listSections.length; i++) {
                listSections[i].setContinueListDirective(true);
            }
            sectionManager.addSkipSection(startIdx, endIdx);
        } else if (fieldDetails.isListReset()) {
            TemplateListSection[] listSections = this.listSections();
            // The field must be inside exactly one list. The reset goes on that list, and a blank
            // entry for the list's style is added to listStyles.
            if (listSections.length == 0) {
                throw new RuntimeException("Field \"" + fieldDetails.getOriginalFieldText() + "\" must be used in a numbered list");
            } else if (listSections.length > 1) {
                throw new TemplateParseException("List can only be reset at the top-most level.", new String[]{"Move the reset tag to the top of the list"});
            }
            listSections[listSections.length - 1].setResetListDirective(true);
            String styleName = listSections[listSections.length - 1].getTextStyleName();
            if (this.listStyles == null) {
                this.listStyles = new ListStyles();
            }
            this.listStyles.addBlank(styleName);
            sectionManager.addSkipSection(startIdx, endIdx);
        } else if (fieldDetails.isCoordinator()) {
            // An empty parameter marks the whole template as a coordinator. padToEvenPage,
            // padToOddPage and newFile, or newFile:..., add setting sections; anything else is an
            // error.
            String nameOrParam = fieldDetails.getOriginalFieldTextSansPrefix().trim();
            if (nameOrParam.isEmpty()) {
                analysis.setCoordinatorTemplate(true);
            } else if ("padToEvenPage".equals(nameOrParam)) {
                TemplateCoordinationSettingSection section2 = new TemplateCoordinationSettingSection();
                section2.setParsedFieldDetails(fieldDetails);
                section2.setStartIndex(startIdx);
                section2.setPadToEvenPage(true);
                sectionManager.addSection(section2, endIdx, beforeFields);
            } else if ("padToOddPage".equals(nameOrParam)) {
                TemplateCoordinationSettingSection section2 = new TemplateCoordinationSettingSection();
                section2.setParsedFieldDetails(fieldDetails);
                section2.setStartIndex(startIdx);
                section2.setPadToOddPage(true);
                sectionManager.addSection(section2, endIdx, beforeFields);
            } else if ("newFile".equals(nameOrParam) || nameOrParam.startsWith("newFile:")) {
                TemplateCoordinationSettingSection section2 = new TemplateCoordinationSettingSection();
                section2.setParsedFieldDetails(fieldDetails);
                section2.setStartIndex(startIdx);
                section2.setNewFile(true);
                sectionManager.addSection(section2, endIdx, beforeFields);
            } else {
                throw new TemplateParseException("Invalid parameter for coordinator field \"" + nameOrParam + "\"", new String[]{"try \"padToEvenPage\" or \"newFile\""});
            }
        } else if (fieldDetails.isOfNoInterest()) {
            // fields of no interest are ignored
        } else {
            final SimpleTemplateField field = new SimpleTemplateField();
            field.setStartIndex(startIdx);
            field.setParsedFieldDetails(fieldDetails);

            // Table-row fields outside a cell are rejected, and the message suggests the same name
            // with the general section prefix.
            if (!isInTableCell() && (fieldDetails.isRepeatingTableRowStart() || fieldDetails.isRepeatingOrConditionalTableRowEnd() || fieldDetails.isConditionalTableRowStart())) {
                String prefix = fieldDetails.isRepeatingTableRowStart() ? FieldParser.DM_REPEATING_SECTION_START_PREFIX
                        : fieldDetails.isConditionalTableRowStart() ? FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX
                            : FieldParser.DM_SECTION_END_PREFIX;
                String suggested = prefix + fieldDetails.getOriginalFieldTextSansPrefix();
                throw new TemplateParseException("This table-specific field is not inside a table", new String[]{"Did you mean \"" + suggested + "\"?"});
            }
            String[] lineage = xmlContext.getTagLineage(workingWithPlainTextField);

            // just in case the first tag is a text:span with a named style!
            if (beforeFields.get(0).isTag && isSpanStart(beforeFields.get(0).data)
                    && lineage != null && lineage.length > 0) {
                try {
                    // associate the span style with the field
                    XMLIndexedTag spanTag = XMLIndexedTagParser.parse(beforeFields.get(0).data, beforeFields.get(0).getStartIdx());
                    XMLIndexedAttribute spanAttribute = spanTag.getAttribute(ATTR_TEXT_STYLE_NAME);
                    if (spanAttribute != null) {
                        String styleName = spanAttribute.getValue();
                        if (styleName != null) {
                            field.setSurroundingSpanStyleName(styleName);
                        }
                    }
                } catch (XMLIndexedTagParser.ParseException e) {
                    throw new TemplateParseException(e);
                }
            }

            // track what paragraph/span/heading tags need to be closed and opened with
            if (lineage != null) {
                // lastSafePoint is the innermost paragraph or heading in the innermost-first
                // lineage. The close sequence runs from the current tag out to it; the open
                // sequence runs back in, swapping master-page paragraph styles for their copies.
                // For example, a span in a paragraph gives closes for span then paragraph, and
                // opens for paragraph then span.
                int lastSafePoint = -1;
                boolean done = false;
                for (int i = 0; i < lineage.length && !done; i++) {
                    if (lineage[i].startsWith(TEXT_PARA_START) || lineage[i].startsWith(TEXT_HEADING_START)) {
                        lastSafePoint = i;
                        done = true;
                    }
                }
                if (done) {
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i <= lastSafePoint; i++) {
                        buf.append(XMLUtilities.getCloseTagFromTag(lineage[i]));
                    }
                    field.setCloseParaHeadingSequence(buf.toString());
                    // find the open sequence
                    buf = new StringBuffer();
                    for (int i = lastSafePoint; i >= 0; i--) {
                        // ensure that any paragraph with a master page 
                        // gets renamed
                        if (startsWithTag(lineage[i], TEXT_PARA_START)) {
                            String renamed = renameStyleForMasterPage(lineage[i], styleMap, staticStyles);
                            if (renamed != null) {
                                buf.append(renamed);
                            } else {
                                buf.append(lineage[i]);
                            }
                        } else {
                            buf.append(lineage[i]);
                        }
                    }
                    field.setOpenParaHeadingSequence(buf.toString());
                }
            }
            String fieldName = fieldDetails.getOriginalFieldText();
            // Everything from the first '{' on is dropped from the stored name; for example,
            // total{fmt} gives total.
            int curlyIdx = fieldName.indexOf('{');
            if (curlyIdx != -1) {
                fieldName = fieldName.substring(0, fieldName.indexOf('{'));
            }
            field.setFieldName(fieldName);
            field.setEndIndex(endIdx);

            if (isInFieldlessRow(sectionManager.getCurrentSection())) {
                // first field in a table row without fields so far
                field.setFirstFieldInTableRow(true);
            }

            // Wraps the field in an artificial conditional over its paragraph or heading, with
            // ordered edges. For amount the condition is cs_{amount!=null} or, for STRIP_IF_BLANK,
            // cs_{amount!=null && amount != ''}. The conditional ends when the exact closing
            // paragraph tag text comes round; an open field element takes its end from its own
            // closing tag.
            if (fieldDetails.getStripParagraphMode().stripPossible()) {
                ODFContentAnalyzer.BufferedElement[] pBounds = findParagraphBoundaries(beforeFields, afterFields, true);
                ODFContentAnalyzer.BufferedElement start = pBounds[0];
                ODFContentAnalyzer.BufferedElement end = pBounds[1];
                final long csStart = start.endIdx - start.data.length() + 1;
                final long ed = end.endIdx;
                
                SimpleTemplateConditionalSection cs = new SimpleTemplateConditionalSection();
                cs.setArtificial(true);
                // set up a parsed field and keep going
                String csName = ParsedField.StripParagraphMode.STRIP_IF_BLANK.equals(fieldDetails.getStripParagraphMode())
                        ? "cs_{" + fieldName + "!=null && " + fieldName + " != ''}"
                        : "cs_{" + fieldName + "!=null}";
                ParsedField csField = FieldParser.parse(csName);
                cs.setStartIndex(csStart);
                cs.setEndIndex(ed);
                cs.setSkipPreAndPostAmble(false);
                cs.setSectionName(fieldText);
                cs.setDepth(this.xmlContext.getDepth());
                cs.setParsedFieldDetails(csField);
                cs.addSectionPositioned(field);
                sectionManager.startSection(cs, true, true);
                
                TagHandler callback = new TagHandler() {
                    @Override
                    public TagHandler handle(XMLIndexedTag tag) {
                        try {
                            sectionManager.endSection(SimpleTemplateConditionalSection.class, ed, beforeFields);
                        } catch (TemplateParseException ex) {
                            log.warn("Unable to end section for pseudo-cs", ex);
                        }
                        return null;
                    }
                };
                addPendingTag(end.data.toString(), null, null, callback);
                if(!completedWithinChunk) {
                    addPendingTag(isInputField ? TEXT_INPUT_END : DATABASE_DISPLAY_END, null, null, new TagHandler(){
                        @Override
                        public TagHandler handle(XMLIndexedTag tag) {
                            field.setEndIndex(tag.getEndIdx());
                            return null;
                        }
                    });               
                }
               
            } else {
                // A plain field may not sit inside another field that is still open; the error
                // points at the outer field's start.
                if (sectionManager.getCurrentSection() instanceof SimpleTemplateField) {
                    long fieldStartIdx = sectionManager.getCurrentSection().getStartIndex();
                    throw new TemplateParseException("Field \"" + field.getFieldName() + "\" cannot be inside another field (" + "\"" + ((SimpleTemplateField) sectionManager.getCurrentSection()).getFieldName() + "\")", new String[]{"Check template fields"}, fieldStartIdx);
                }
                if (completedWithinChunk) {
                    sectionManager.addSection(field, endIdx, beforeFields);
                } else {
                    sectionManager.startSection(field);
                }
            }
        }
    }

    /**
     * Closes the current repeating or conditional section for an end or else field. A named end
     * must match the nearest earlier sibling with the start field. The paragraph skip range is
     * applied as for starts, the section is ended, and once the element is complete the start
     * lineage is popped; any pair of adjustment sections returned goes inside the section at its
     * end and into the parent just after it.
     */
    private void processSectionEnd(final ParsedField fieldDetails, final boolean workingWithPlainTextField, String fieldText, final long startIdx, final long endIdx, final boolean completedWithinChunk, final boolean isInputField, ODFContentAnalyzer.BufferedElementList beforeFields, ODFContentAnalyzer.BufferedElementList afterFields, TextBuffer lastChunk) throws TemplateParseException {
        // need to be careful here to update the preamble/postamble ranges as we 
        // handle skip sections 
        final SimpleTemplateSection section = sectionManager.getCurrentSection();
        boolean isRepeatable = section instanceof SimpleTemplateRepeatableSection;
        boolean isConditional = section instanceof SimpleTemplateConditionalSection;
        // sanity check
        String fieldName = fieldDetails.getOriginalFieldTextSansPrefix();
        // Else and else-condition fields come here to end the previous branch, so they skip the
        // name check, and so does an empty name.
        if (!"".equals(fieldName) && !fieldDetails.isConditionalSectionElseConditionStart() && !fieldDetails.isConditionalSectionElseStart()) {
            SimpleTemplateSection nearestSibling = section;
            // For conditionals the walk goes back over else branches to the sibling holding the
            // start field. For example, start A, else, end A: the current section is the else, and
            // the walk reaches A.
            if (section.isConditional()) {
                while (nearestSibling != null) {
                    boolean isStart = nearestSibling.isConditional() && nearestSibling.getParsedFieldDetails().isConditionalSectionStart();
                    if (isStart) {
                        break;
                    }
                    nearestSibling = SectionManager.getPreviousSiblingSection(nearestSibling);
                }
            }
            if (nearestSibling instanceof TemplateNamedSection) {
                String sname = ((TemplateNamedSection) nearestSibling).getSectionName();
                if (!sname.equals(fieldName)) {
                    if (section instanceof SimpleTemplateListItem) {
                        throw new TemplateParseException("Can't find start for end of section \"" + fieldName + "\"", new String[]{"Make sure your start tag is not inside a list or bullet item"});
                    } else {
                        throw new TemplateParseException("Mismatched sections.  Expecting section end for section \"" + sname + "\" but end is for section \"" + fieldName + "\"");
                    }
                }
            }
        }
        // Only repeating and conditional sections can be ended. The extra hint appears when the
        // end of an input field is followed by a tag or by blank text.
        if (!isRepeatable && !isConditional) {
            boolean closeParaOrHeading = isInputField && (afterFields.get(0).isTag || (!afterFields.get(0).isTag && "".equals(afterFields.get(0).data.toString().trim())));
            if (closeParaOrHeading) {
                throw new TemplateParseException("Unmatched ending tag \"" + fieldDetails.getOriginalFieldText() + "\"", new String[]{"Make sure there is not a hidden field at this location"});
            }
            throw new TemplateParseException("Unmatched ending tag \"" + fieldDetails.getOriginalFieldText() + "\"");
        }
        // end section - match
        final SkipRange r = computeSkipRange(fieldDetails, this.xmlContext, beforeFields, afterFields, lastChunk, plainTextPrefixEscaped, plainTextSuffixEscaped, plainTextEnabled, workingWithPlainTextField, historySize);
        long sectionEnd = endIdx;
        XMLContext endContext = this.xmlContext;
        final String[] tagLineage;
        if (r != null) {
            section.setEndIndex(r.endIdx);
            endContext = r.context;
            sectionEnd = r.endIdx;
            // prevent dup
            if (handledSkipKeys == null || !handledSkipKeys.containsKey(new Long(r.startIdx))) {
                sectionManager.addSkipSection(r.startIdx, r.endIdx);
                if (handledSkipKeys == null) {
                    handledSkipKeys = new HashMap();
                }
                handledSkipKeys.put(new Long(r.startIdx), "");
            }
        }
        sectionManager.endSection(section.getClass(), sectionEnd, true, beforeFields);
        // without skip, postamble starts prior to tag
        if (r == null) {
            section.setPostAmbleStartIdx(startIdx);
        }
        // prepare for the future
        tagLineage = endContext.getTagLineage(workingWithPlainTextField);
        // Without a skip range the section ends at the field element's end. The opening adjustment
        // goes at the postamble start without a range, or at the section end with one.
        TagHandler callback = new TagHandler() {
            @Override
            public TagHandler handle(XMLIndexedTag tag) throws TemplateParseException {
                String[] lineage = tagLineage;
                if (r == null) {
                    if (tag == null) {
                        section.setEndIndex(endIdx);
                    } else {
                        section.setEndIndex(tag.getEndIdx());
                    }
                } else {
                    if (workingWithPlainTextField) {
                        lineage = r.context.parent.getTagLineage(workingWithPlainTextField);
                    }
                }
                try {
                    TemplateXMLAdjustmentSection[] entry = ODFHandlerObfImpl.this.styleTagTracker.pop(section, lineage);
                    if (entry != null) {
                        long insertionIdx = r != null ? section.getEndIndex() : section.getPostAmbleStartIdx();
                        entry[0].setStartIndex(insertionIdx);
                        entry[0].setEndIndex(insertionIdx);
                        section.addSection(entry[0]);
                        entry[1].setStartIndex(section.getEndIndex());
                        entry[1].setEndIndex(section.getEndIndex());
                        section.getParentSection().addSection(entry[1]);
                    }
                } catch (TemplateParseException ex) {
                    throw new TemplateParseException("Can't find start for \"" + fieldDetails.getOriginalFieldText() + "\"", new String[]{"Make sure your sections match", "Make sure your section starts and finishes are only in the same list item"}, startIdx, false);
                }
                return null;
            }
        };
        if (completedWithinChunk) {
            callback.handle(null);
        } else {
            // handle on </text:text-input> etc
            addPendingTag(isInputField ? TEXT_INPUT_END : DATABASE_DISPLAY_END, null, null, callback);
        }
    }

    /**
     * Stores the finished style by kind: table cells as TableCellStyle built from tag text;
     * master-page paragraph, table-row and text styles in styleMap; plain paragraph styles only
     * when a tag has fo:break-before="page". currentStyle is always cleared.
     */
    private void closeCurrentStyle() {
        if (currentStyle == null) {
            return;
        }
        if (currentStyle.isTableCell()) {
            registerCellStyle(currentStyle.getTagTexts());
        } else if (currentStyle.isMasterParagraph() || currentStyle.isTableRow()) {
            styleMap.put(currentStyle.getStyleName(), currentStyle.getTags());
        } else if (currentStyle.isParagraph()) {
            // paragraph styles are only kept when they break the page
            boolean isPageBreakStyle = false;
            List tags = currentStyle.getTags();
            if (tags != null) {
                for (int i1 = 0; i1 < tags.size(); i1++) {
                    XMLIndexedTag tag = (XMLIndexedTag) tags.get(i1);
                    if (hasPageBreakBefore(tag)) {
                        isPageBreakStyle = true;
                        break;
                    }
                }
            }
            if (isPageBreakStyle) {
                styleMap.put(currentStyle.getStyleName(), currentStyle.getTags());
            }
        } else if (currentStyle.isText()) {
            styleMap.put(currentStyle.getStyleName(), currentStyle.getTags());
        }
        currentStyle = null;
    }

    private boolean inRepeatableSection() {
        // Looks through ancestors for a repeating section of that exact class.
        SimpleTemplateSection s = (SimpleTemplateSection) findAncestor(SimpleTemplateRepeatableSection.class);
        return s != null;

    }

    /**
     * Throws when throwOnError is set. Otherwise it records an error section at the exception's
     * own position, falling back to endIdx when that position is 0.
     */
    private void reportError(TemplateParseException e, long endIdx) throws TemplateParseException {
        if (LOG_ALL_ERRORS) {
            log.warn("Errors exist in this template", e);
        }
        if (throwOnError) {
            throw e;
        }
        long idx = e.getErrorInsertionIndex();
        if (idx == 0) {
            idx = endIdx;
        }
        addError(e.getMessage(), e.getSuggestions(), idx, e.isOutsideParagraph());
    }

    /**
     * The error section runs from insertionIdx to insertionIdx - 1, a zero-length range, and marks
     * the analysis as having errors.
     */
    private void addError(String message, String[] suggestions, long insertionIdx, boolean isOutsideParagraph) {
        long insertTagEndIdx = insertionIdx - 1;
        TemplateErrorSection section = new TemplateErrorSection(message, "analysis", suggestions, insertionIdx, insertTagEndIdx, isOutsideParagraph);
        sectionManager.addErrorSection(section);
        analysis.setTemplateErrors(true);
    }

    /**
     * Climbs to the enclosing table row. True only when there is such a row and no TemplateField
     * appears anywhere below it yet.
     */
    private static boolean isInFieldlessRow(SimpleTemplateSection section) {
        boolean fieldless = false;
        SimpleTemplateSection childSection = section;
        while (childSection != null && !(childSection instanceof TemplateTableRow)) {
            childSection = (SimpleTemplateSection) childSection.getParentSection();
        }
        if (childSection != null) {
            fieldless = !containsField(childSection);
        }
        return fieldless;
    }

    /**
     * Depth-first search of the subtree; null children arrays are treated as empty.
     */
    private static boolean containsField(TemplateSection section) {
        if (section == null) {
            return false;
        }
        if (section instanceof TemplateField) {
            return true;
        }
        TemplateSection[] children = section.getSubSections();
        for (int i = 0; children != null && i < children.length; i++) {
            if (containsField(children[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Hook run by setupBookmark's end callback for images, after the end index is set.
     */
    private static interface RefImageSup {
        public void setup(SimpleTemplateImage image);
    }    
    
    /**
     * Sets the bookmark name to text:name without the prefix. When startsSection is set, it
     * records the start tag's range and waits for a bookmark end with the same text:name; that
     * tag's range is then recorded, and when endsSection is set it also ends the section and runs
     * setup.
     */
    private void setupBookmark(final SimpleBookmarkedTemplateSection bookmarked, XMLIndexedTag indexTag, final boolean endsSection, String prefix, final boolean startsSection, final RefImageSup setup) {
        XMLIndexedAttribute attr = indexTag.getAttribute(ATTR_TEXT_NAME);
        bookmarked.setBookmarkName(attr.getValue().substring(prefix.length()));
        if (startsSection) {
            bookmarked.setBookmarkStartStartIdx(indexTag.getStartIdx());
            bookmarked.setBookmarkStartEndIdx(indexTag.getEndIdx());
            TagHandler refStartSetup = new TagHandler() {
                @Override
                public TagHandler handle(XMLIndexedTag tag) {
                    bookmarked.setBookmarkEndStartIdx(tag.getStartIdx());
                    bookmarked.setBookmarkEndEndIdx(tag.getEndIdx());
                    if (endsSection) {
                        bookmarked.setEndIndex(tag.getEndIdx());
                        if (setup != null) {
                            setup.setup((SimpleTemplateImage) bookmarked);
                        }
                    }
                    return null;
                }
            };
            addPendingTag(BOOKMARK_END_TAG, attr.getName(), attr.getValue(), refStartSetup);
        }
    }

    /**
     * Binds the handler to the closing tag and to the optional attribute name and value that the
     * loop in tag compares.
     */
    private void addPendingTag(String endTag, String attrName, String attrValue, TagHandler callback) {
        callback.tagName = endTag;
        callback.attrName = attrName;
        callback.attrValue = attrValue;
        this.pendingCallbacks.add(callback);
    }

    /**
     * A callback bound to a closing tag name and an optional attribute. handle may return a
     * follow-up handler that waits for another tag.
     */
    private static abstract class TagHandler {

        String tagName;
        String attrName;
        String attrValue;

        public abstract TagHandler handle(XMLIndexedTag tag) throws TemplateParseException;
    }

    /**
     * Completes the analysis after the last tag, in this order: external-link and unclosed comment
     * errors, merging overlapping skip ranges and removing the sections they cover, the unclosed
     * section check, closing the root and copying results, barcode linking, cutting the tree down
     * to errors, and final validation including callbacks still waiting.
     */
    @Override
    public void finish(long fileEndIdx, ODFContentAnalyzer.BufferedElementList beforeFields) throws TemplateParseException {
        if (analysis.hasExternalResourcesPermisionFailures() && contentFile.isContent()) {
            List<String> suggestions = new ArrayList<String>();
            suggestions.add("remove bad links");
            // i is checked after each add, so with max 3 up to four links are suggested: adds at i
            // = 0, 1, 2 and 3, then a stop because 3 >= 3.
            int max = DMProperties.getInt("lanrarix.analyzer.preprocessor.externalResources.error.maxSuggestions", 3);
            int i = 0;
            for (String url : analysis.getExternalResources().getResources()) {
                suggestions.add("whitelist " + url);
                if (i++ >= max) {
                    break;
                }
            }
            String[] tmpArray = new String[suggestions.size()];
            suggestions.toArray(tmpArray);
            addError("Unapproved links to external resources found", tmpArray, this.paragraphStartIdx, false);
        }
        if (this.plainTextCollector != null) {
            if (this.plainTextCollector.inComment()) {
                // the comment was not terminated
                final String eof = this.plainTextCollector.getPartialField().getCommentType().getSuffix() + this.plainTextSuffix;
                String errorDesc = "Unclosed comment";
                long errorLoc = this.plainTextCollector.getPartialField().startIdx;
                // adjust to beginning of para/heading
                ODFContentAnalyzer.BufferedElementList history = this.plainTextCollector.getPartialField().fieldStartHistoryView;
                if (history != null) {
                    for (int i = 0; i < history.size(); i++) {
                        ODFContentAnalyzer.BufferedElement element = history.get(i);
                        if (startsTag(element.data, TEXT_PARA_START) || startsTag(element.data, TEXT_HEADING_START)) {
                            errorLoc = element.endIdx + 1;
                            break;
                        }
                    }
                }
                this.addError(errorDesc, new String[]{"Close the comment with \"" + eof + "\""}, errorLoc, false);
            }
        }

        // handle skip sections that overlap
        if (!skipSections.isEmpty()) {
            // we're only interested in sections that overlap
            int i = 0;
            SimpleTemplateSkipSection previous = null;
            SimpleTemplateSkipSection current = null;
            // Each pair is a skip range whose end passes the next range's start. The list keeps
            // insertion order, so only neighbours are compared.
            List abuttingPrevious = new ArrayList();
            List abuttingCurrent = new ArrayList();
            for (SimpleTemplateSkipSection node : skipSections) {
                current = node;
                if (i > 0) {
                    // do we overlap?
                    if (previous.getEndIndex() > current.getStartIndex()) {
                        abuttingPrevious.add(previous);
                        abuttingCurrent.add(current);
                    }
                }
                previous = current;
                i++;
            }
            if (abuttingPrevious.size() > 0) {
                // merge each overlapping section into its predecessor
                int j = abuttingPrevious.size();
                // Walking the pairs backwards lets chains merge. Ranges A [10,50], B [40,80] and C
                // [70,90] give the pairs (A,B) and (B,C): first B takes 90 and C is removed, then
                // A takes B's new end 90 and B is removed, leaving [10,90].
                while (j-- > 0) {
                    SimpleTemplateSkipSection earlier = (SimpleTemplateSkipSection) abuttingPrevious.get(j);
                    SimpleTemplateSkipSection later = (SimpleTemplateSkipSection) abuttingCurrent.get(j);
                    earlier.setEndIndex(later.getEndIndex());
                    // remove the later one from the global list
                    removeEntry(skipSections, later);
                    // remove from the parent list
                    if (later.getParentSection() != null) {
                        later.getParentSection().removeSection(later);
                    }
                }
            }
            // remove sections covered by a skip section
            for (SimpleTemplateSkipSection sec : skipSections) {
                // Only siblings that share the skip's parent are checked; a skip with no parent
                // removes nothing.
                TemplateSection[] contents = sec.getParentSection() != null ? sec.getParentSection().getSubSections() : null;
                List toRemove = new ArrayList();
                for (int j = 0; contents != null && j < contents.length; j++) {
                    if (contents[j] == sec) {
                        continue;
                    }
                    if (sec.encapsulates(contents[j])) {
                        toRemove.add(contents[j]);
                    }
                }
                Iterator it = toRemove.iterator();
                while (it.hasNext()) {
                    sec.getParentSection().removeSection((SimpleTemplateSection) it.next());
                }
            }
        }
        if (!analysis.hasTemplateErrors()) {
            // Checked only when no errors exist yet. A current section other than the root means a
            // start without an end, and its start index is preferred to the first paragraph as the
            // error position.
            TemplateSection currentSection = sectionManager.getCurrentSection();
            if (!(currentSection instanceof SimpleTemplateRoot)) {
                // some section wasn't closed.
                String type = currentSection.getClass().getName();
                String name = "<not named>";
                if (currentSection.getParsedFieldDetails() != null) {
                    name = currentSection.getParsedFieldDetails().getOriginalFieldText();
                } else if (sectionManager.getCurrentSection() instanceof TemplateNamedSection) {
                    name = ((TemplateNamedSection) sectionManager.getCurrentSection()).getSectionName();
                }
                String errMsg = "Section not ended. Name: " + name;
                log.warn(errMsg + " class=" + type);
                if (throwOnError) {
                    throw new TemplateParseException(errMsg);
                }
                long location = this.paragraphStartIdx;
                boolean isOutsideParagraph = this.paragraphStartIsPara;
                if (currentSection.getStartIndex() != 0) {
                    // more useful to have current section start than purportedly last paragraph
                    location = currentSection.getStartIndex();
                    isOutsideParagraph = false;
                }
                this.addError(errMsg, new String[]{"Make sure section \"" + name + "\" is ended."}, location, isOutsideParagraph);
            }
        }
        // close the root section
        sectionManager.endSection(null, fileEndIdx, beforeFields);
        // Tables with fields also count as dynamic styling.
        analysis.setHasDynamicTableStyling(this.hasFieldTables || this.hasDynamicTableStyling);
        analysis.setHasTableWithMergedNonBreakingRows(this.hasMergedRows);
        SimpleTemplateRoot root = (SimpleTemplateRoot) sectionManager.getRootSection();
        analysis.setSections(new TemplateSection[]{root});
        analysis.setLength(fileEndIdx);
        root.setEndIndex(fileEndIdx);
        // staticStyles gives null rather than an empty array when no master-page copies were made.
        analysis.setStaticNewStyles(staticStyles.asCharArray());
        analysis.setStyleRegistry(styleMap.styles);
        analysis.getWritableSafeAreas().finish();    
        if(this.barcodeFields != null) {
            // Any field still listed after linking is reported, and only the first such field is
            // named.
            this.analysis.linkBarcodesToImages(this.barcodeFields);    
            if(!this.barcodeFields.isEmpty()) {
                ParsedField f = (ParsedField) this.barcodeFields.get(0);
                String errMsg = "The barcode field \""+f.getOriginalFieldText()+"\""+
                        " references an image which doesn't exist. Name=\""+f.getLastTerm().getLookupName()+"\"";                
                if(throwOnError) {
                    throw new TemplateParseException(errMsg);                    
                }
                reportError(new TemplateParseException(errMsg), this.paragraphStartIdx);                
            }
        }
        if (analysis.hasTemplateErrors()) {
            // keep only the error and style insertion sections, ordered by position
            List sectionList = new ArrayList();
            TemplateSection subSections[] = root.getSubSections();
            for (int i = 0; i < subSections.length; i++) {
                if (subSections[i] instanceof TemplateErrorSection || subSections[i] instanceof StyleInsertionSection) {
                    sectionList.add(subSections[i]);
                }
            }
            // An error state with neither an error section nor a style insertion section at the
            // top level is itself an error.
            if (sectionList.size() == 0) {
                throw new TemplateParseException("Errors detected but none added");
            }
            Collections.sort(sectionList, new Comparator() {
                @Override
                public int compare(Object n1, Object n2) {
                    long idx1 = 0;
                    long idx2 = 0;
                    if (n1 instanceof TemplateSection) {
                        idx1 = ((TemplateSection) n1).getStartIndex();
                    }
                    if (n2 instanceof TemplateSection) {
                        idx2 = ((TemplateSection) n2).getStartIndex();
                    }
                    if (idx1 < idx2) {
                        return -1;
                    }
                    if (idx1 > idx2) {
                        return 1;
                    }
                    return 0;
                }
            });
            TemplateSection errorSections[] = new TemplateSection[sectionList.size()];
            sectionList.toArray(errorSections);
            root.setSubSections(errorSections);
        }
        this.analysis.setListTree(this.listTree);
        // run a test to ensure the document is consistent
        if (!this.skipFinalValidation) {
            try {
                validateAnalysis(analysis);
            } catch (RuntimeException e) {
                if (this.throwOnError) {
                    throw new TemplateParseException(e.getMessage());
                }
                reportError(new TemplateParseException(e.getMessage()), this.paragraphStartIdx);
            }
            if (!this.pendingCallbacks.isEmpty()) {
                TagHandler incomplete = (TagHandler) this.pendingCallbacks.get(0);
                if (this.throwOnError) {
                    throw new TemplateParseException("The following tag was not completed:\"" + incomplete.tagName + "\" value=\"" + incomplete.attrValue + "\"");
                } else {
                    reportError(new TemplateParseException("The following tag was not completed:\"" + incomplete.tagName + "\" value=\"" + incomplete.attrValue + "\""), this.paragraphStartIdx);
                }
            }
        }
    }

    @Override
    public void setSkipFinalAnalysisValidation(boolean skip) {
        this.skipFinalValidation = skip;
    }

    /**
     * Finds the first SimpleTemplateField under the item, going down into containers. A name
     * override replaces the item's name. Otherwise, terms T0, T1 (multi-valued) and T2 give the
     * item the repeating prefix plus T0.T1 and give the field the name T2; a multi-valued last
     * term only marks single iteration. Returns true only when a field found directly in
     * subSections was split.
     */
    private boolean adjustListItem(SimpleTemplateListItem section, TemplateSection[] subSections) throws TemplateParseException {
        boolean adjusted = false;
        if (subSections != null) {
            for (int i = 0; i < subSections.length; i++) {
                if (subSections[i] instanceof SimpleTemplateField) {
                    SimpleTemplateField field = (SimpleTemplateField) subSections[i];
                    ParsedField f = field.getParsedFieldDetails();
                    // the field may have been altered by templateXML sections inserted during
                    // processing
                    String temp = field.getSectionNameOverride();
                    if (temp != null) {
                        section.setSectionName(temp);
                        section.setParsedFieldDetails(FieldParser.parse(temp));
                        break;
                    }
                    ParsedField.NameTerm[] terms = f.getTerms();
                    int multiIdx = -1;
                    for (int j = 0; terms != null && j < terms.length; j++) {
                        if (terms[j].getRange() != null && terms[j].getRange().isMultiValued()) {
                            multiIdx = j;
                            break;
                        }
                    }
                    if (multiIdx != -1) {
                        if (multiIdx == terms.length - 1) {
                            // just iterate some more!
                            section.setSingleIteration(true);
                        } else {
                            // need to chop the field up and change the name of this section
                            ParsedField.NameTerm[] multiPart = new ParsedField.NameTerm[multiIdx + 1];
                            ParsedField.NameTerm[] leftOvers = new ParsedField.NameTerm[terms.length - multiPart.length];
                            System.arraycopy(terms, 0, multiPart, 0, multiPart.length);
                            System.arraycopy(terms, multiPart.length, leftOvers, 0, leftOvers.length);
                            StringBuffer sb = new StringBuffer();
                            for (int j = 0; j < multiPart.length; j++) {
                                if (j == 0) {
                                    sb.append(FieldParser.DM_REPEATING_SECTION_START_PREFIX);
                                }
                                if (j > 0) {
                                    sb.append('.');
                                }
                                sb.append(multiPart[j].getFullTerm());
                            }
                            // adjust section name and field name to match the new term split
                            section.setSectionName(sb.toString());
                            section.setParsedFieldDetails(FieldParser.parse(section.getSectionName()));
                            sb.setLength(0);
                            for (int j = 0; j < leftOvers.length; j++) {
                                if (j > 0) {
                                    sb.append('.');
                                }
                                sb.append(leftOvers[j].getFullTerm());
                            }
                            field.setFieldName(sb.toString());
                            field.setParsedFieldDetails(FieldParser.parse(field.getFieldName()));
                            adjusted = true;
                        }
                    }
                    break;
                } else if (subSections[i].isContainer()) {
                    adjustListItem(section, subSections[i].getSubSections());
                }
            }
        }
        return adjusted;
    }

    /**
     * True only when the current context itself is a draw:frame, not when the frame is a parent.
     */
    private boolean inDrawFrame() {
        return inContext(DRAW_FRAME_START);
    }

    /**
     * Returns "" when there is no frame, the frame has no name, or the tag cannot be parsed.
     */
    private String frameNameOfCurrentContext() {
        String frameName = "";
        try {
            XMLIndexedAttribute frameAttr = null;
            if (inDrawFrame()) {
                frameAttr = this.xmlContext.getIndexedTag().getAttribute(ATTR_DRAW_NAME);
            } else if (parentTagIs(DRAW_FRAME_START)) {
                frameAttr = this.xmlContext.getParent().getIndexedTag().getAttribute(ATTR_DRAW_NAME);
            }
            if (frameAttr != null && frameAttr.getValue() != null) {
                frameName = frameAttr.getValue();
            }
        } catch (XMLIndexedTagParser.ParseException e) {
            // ignore and return blank
        }
        return frameName;
    }

    private boolean inContext(String tag) {
        return contextHasTag(this.xmlContext, tag);
    }

    /**
     * A null context never matches.
     */
    private static boolean contextHasTag(XMLContext c, String tag) {
        return c != null && startsWithTag(c.tag, tag);
    }

    private static boolean contextHasOption(XMLContext c, StringOption option) {
        return contextHasTag(c, option.first) || contextHasTag(c, option.second);
    }

    /**
     * Walks the history back from the current tag. True when non-tag content comes before the
     * nearest paragraph or heading start; false when that start comes first or when no such start
     * exists.
     */
    private static boolean listHasTextContent(ODFContentAnalyzer.BufferedElementList list) {
        boolean hasContent = false;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ODFContentAnalyzer.BufferedElement e = (ODFContentAnalyzer.BufferedElement) it.next();
                if (!e.isTag) {
                    hasContent = true;
                    break;
                } else if (e.isTag && (startsTag(e.data, TEXT_PARA_START) || emptyTag(e.data, TEXT_PARA_START) || startsTag(e.data, TEXT_HEADING_START) || emptyTag(e.data, TEXT_HEADING_START))) {
                    break;
                }
            }
        }
        return hasContent;
    }

    /**
     * Walks every ancestor, accepting either the table: or the loext: cell form.
     */
    private boolean isInTableCell() {
        XMLContext xtx = this.xmlContext;
        boolean inCell = false;
        while (xtx != null) {
            if (contextHasOption(xtx, TABLE_CELL_START)) {
                inCell = true;
                break;
            }
            xtx = xtx.parent;
        }
        return inCell;
    }

    /**
     * Only opening frame tags count; self-closing and closing ones are ignored.
     */
    private boolean lineageHasFrame(String[] tags) {
        boolean hasframe = false;
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (isFrameStart(tags[i])) {
                    hasframe = true;
                    break;
                }
            }
        }
        return hasframe;
    }

    private boolean lineageHasCustomShape(String[] tags) {
        boolean hasCustom = false;
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (isCustomShapeStart(tags[i])) {
                    hasCustom = true;
                    break;
                }
            }
        }
        return hasCustom;
    }

    /**
     * Only opening text-box tags count.
     */
    private boolean lineageHasTextBox(String[] tags) {
        boolean hasTextBox = false;
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (startsWithTag(tags[i], TEXT_BOX_START) && isOpeningTagText(tags[i])) {
                    hasTextBox = true;
                    break;
                }
            }
        }
        return hasTextBox;
    }

    private boolean parentTagIs(String tagText) {
        // False when there is no context or no parent.
        return this.xmlContext != null && this.xmlContext.parent != null && ODFHandlerObfImpl.startsWithTag(this.xmlContext.parent.tag, tagText);
    }

    protected boolean grandparentTagIs(String tagText) {
        return this.xmlContext != null && this.xmlContext.parent != null && this.xmlContext
                .parent.parent != null && ODFHandlerObfImpl
                .startsWithTag(this.xmlContext.parent.parent.tag, tagText);
    }

    /**
     * Scans the history backwards, passing over text. It returns the nearest bookmark start only
     * when no bookmark end comes first, so a bookmark that is already closed is not used.
     */
    private static ODFContentAnalyzer.BufferedElement findBookmarkStart(ODFContentAnalyzer.BufferedElementList beforeFields) {
        ODFContentAnalyzer.BufferedElement bookmarkStartTag = null;
        if (beforeFields != null) {
            Iterator it = beforeFields.iterator();
            while (it.hasNext()) {
                ODFContentAnalyzer.BufferedElement e = (ODFContentAnalyzer.BufferedElement) it.next();
                if (e.isTag) {
                    if (ODFHandlerObfImpl.startsTag(e.data, BOOKMARK_START_TAG)) {
                        bookmarkStartTag = e;
                        break;
                    } else if (ODFHandlerObfImpl.startsTag(e.data, BOOKMARK_END_TAG)) {
                        bookmarkStartTag = null;
                        break;
                    }
                }
            }
        }
        return bookmarkStartTag;
    }

    /**
     * Looks forward for </draw:frame> followed directly by a self-closing <text:bookmark>, letting
     * svg:title and svg:desc pass; any other tag stops the search. The last element is never taken
     * as e, because its successor is needed.
     */
    private static ODFContentAnalyzer.BufferedElement findImageBookmark(ODFContentAnalyzer.BufferedElementList afterFields) {
        ODFContentAnalyzer.BufferedElement bookmarkStartTag = null;
        if (afterFields != null) {
            // a closing draw:frame directly followed by a bookmark; title and desc tags are passed over
            for (int i = 0; i < afterFields.size() - 1; i++) {
                ODFContentAnalyzer.BufferedElement e = afterFields.get(i);
                // closing draw:frame bookmark
                if (ODFHandlerObfImpl.endsTag(e.data, DRAW_FRAME_END) && (ODFHandlerObfImpl.emptyTag(afterFields.get(i + 1).data, BOOKMARK_TAG))) {
                    bookmarkStartTag = afterFields.get(i + 1);
                    break;
                } else if (ODFHandlerObfImpl.startsTag(e.data, TITLE_START)
                        || ODFHandlerObfImpl.endsTag(e.data, TITLE_END)
                        || ODFHandlerObfImpl.startsTag(e.data, DESC_START)
                        || ODFHandlerObfImpl.endsTag(e.data, DESC_END)) {
                    // keep searching
                } else if (e.isTag) {
                    break;
                }
            }
        }
        return bookmarkStartTag;
    }

    private static String styleNameOf(String tag) {
        return XMLUtilities.getAttributeValue(tag, ODFHandlerObfImpl.ATTR_STYLE_NAME);
    }

    /**
     * Self-closing tags neither push nor pop. A close tag with no open context is ignored.
     */
    private void updateXmlContext(TextBuffer chunk, long chunkEndIdx) {
        if (isOpeningTag(chunk)) {
            // add structure
            xmlContext = new XMLContext(chunk, chunkEndIdx, xmlContext);
        } else if (isEndTag(chunk) && xmlContext != null) {
            xmlContext = xmlContext.parent;  // pop
        }

    }

    private static boolean isOpeningTag(TextBuffer chunk) {
        // self-closing tags are not opening tags
        return isOpeningTagText(chunk.toString());
    }

    private static boolean isOpeningTagText(String chunk) {
        if (chunk.startsWith("</")) {
            return false;
        } else if (chunk.endsWith("/>")) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean startsTag(TextBuffer chunk, String tag) {
        return chunk != null && chunk.startsWith(tag, TAG_NAME_TERMINATORS);
    }

    private static boolean startsTagOption(TextBuffer chunk, StringOption option) {
        return startsTag(chunk, option.first) || startsTag(chunk, option.second);
    }

    private static boolean startsWithTag(String chunk, String tag) {
        return StringUtilities.startsWith(chunk, tag, TAG_NAME_TERMINATORS);
    }

    /**
     * Matches a close tag by its exact text, or by the prefix plus a space and a final '>'. A
     * trailing '>' on the argument is dropped first, so "</draw:frame>" and "</draw:frame" match
     * alike.
     */
    private static boolean endsTag(TextBuffer chunk, String tag) {
        if (tag.endsWith(">")) {
            tag = tag.substring(0, tag.length() - 1);
        }
        return chunk != null && (chunk.toString().equals(tag + ">") || (chunk.startsWith(tag + " ") && chunk.endsWith(">")));
    }

    private static boolean endsTagOption(TextBuffer chunk, StringOption option) {
        return endsTag(chunk, option.first) || endsTag(chunk, option.second);
    }

    static boolean isParaEnd(TextBuffer chunk) {
        return endsTag(chunk, TEXT_PARA_END);
    }

    static boolean isParaStart(TextBuffer chunk) {
        return startsTag(chunk, TEXT_PARA_START) && isOpeningTag(chunk);
    }

    static boolean isSpanStart(TextBuffer chunk) {
        return startsTag(chunk, TEXT_SPAN_START) && isOpeningTag(chunk);
    }

    static boolean isSpanEnd(TextBuffer chunk) {
        return endsTag(chunk, TEXT_SPAN_END);
    }

    static boolean isFrameStart(String chunk) {
        return startsWithTag(chunk, DRAW_FRAME_START) && isOpeningTagText(chunk);
    }    
    static boolean isCustomShapeStart(String chunk) {
        return startsWithTag(chunk, DRAW_CUSTOM_SHAPE_START) && isOpeningTagText(chunk);
    }

    /**
     * True for a self-closing tag: either exactly tag + "/>", or tag followed by a space and
     * ending in "/>".
     */
    private static boolean emptyTag(TextBuffer chunk, String tag) {
        return chunk != null && (chunk.startsWith(tag + " ") && chunk.endsWith("/>") || chunk.toString().equals(tag + "/>"));
    }

    private static boolean emptyTagOption(TextBuffer chunk, StringOption option) {
        return emptyTag(chunk, option.first) || emptyTag(chunk, option.second);
    }

    /**
     * Any self-closing element, whatever its name.
     */
    private static boolean isEmptyTagElement(TextBuffer chunk) {
        return chunk != null && chunk.startsWith("<") && (!chunk.startsWith("</")) && chunk.endsWith("/>");
    }

    private static boolean isEndTag(TextBuffer chunk) {
        if (chunk.startsWith("</")) {
            return true;
        }
        return false;
    }

    /**
     * Requires a length of at least 1 and a sections array, then validates from the root against
     * the range from 0 to the analysis length.
     */
    private void validateAnalysis(TemplateAnalysis templateAnalysis) throws RuntimeException {
        if (templateAnalysis.getLength() < 1) {
            throw new RuntimeException("Analysis has no length");
        }
        if (templateAnalysis.getSections() == null) {
            throw new RuntimeException("Template has no sections");
        }
        validateSections(templateAnalysis.getSections(), null, 0, templateAnalysis.getLength());
    }

    // checks that sections lie within their parent and do not run back over their predecessors
    private void validateSections(TemplateSection[] sections, TemplateSection parent, long parentStart, long parentEnd) throws RuntimeException {
        // Set-variable fields are exempt. A section may start outside its parent only in these
        // cases: as an XML adjustment one past the parent end, or as a conditional or repeating
        // block that has its parent's extent or is empty at its end. A start before the previous
        // sibling's end is allowed for an else that follows the previous branch, for an empty else
        // after a skip, and, when lanrarix.analysis.bookmark.overlap.ignore is set, for bookmarked
        // images. An end before the previous end is allowed for consecutive errors, identical
        // conditionals, identical style insertions, empty elses after skips, and correction,
        // end-of-body and colour override sections.
        long previousStart = 0;
        long previousEnd = 0;
        TemplateSection previous = null;
        boolean ignoreImageOverlap = DMProperties.getBoolean("lanrarix.analysis.bookmark.overlap.ignore", false);
        for (int i = 0; i < sections.length; i++) {
            TemplateSection section = sections[i];
            if (section.getParsedFieldDetails() != null && section.getParsedFieldDetails().isSetVariable()) {
                // set variable fields are not checked
                continue;
            }
            boolean isBlock = section instanceof SimpleTemplateConditionalSection || section instanceof SimpleTemplateRepeatableSection;
            boolean isParentBlock = parent instanceof SimpleTemplateConditionalSection || parent instanceof SimpleTemplateRepeatableSection;
            if (section.getStartIndex() < parentStart || section.getStartIndex() > parentEnd) {
                String name = section instanceof TemplateNamedSection ? ((TemplateNamedSection) section).getSectionName() : section.getClass().getName();
                boolean adjustmentJustAfter = section instanceof TemplateXMLAdjustmentSection && section.getStartIndex() <= parentEnd + 1;
                boolean sameExtentAsParent = isBlock && isParentBlock && section.getStartIndex() == parentStart && section.getEndIndex() == parentEnd;
                boolean emptyAtParentEnd = isBlock && isParentBlock && section.getStartIndex() == section.getEndIndex() + 1 && section.getEndIndex() == parentEnd;
                if (!adjustmentJustAfter && !sameExtentAsParent && !emptyAtParentEnd) {
                    if (section instanceof SimpleTemplateImage) {
                        SimpleTemplateImage image = (SimpleTemplateImage) section;
                        throw new RuntimeException("Image bookmark issue for image named:" + image.getLookupName() + ".  You may need to re-apply the bookmark to make sure it just captures the image.");
                    }
                    String bookmark = section instanceof SimpleBookmarkedTemplateSection ? " name=[" + ((SimpleBookmarkedTemplateSection) section).getBookmarkName() + "] " : "";
                    throw new RuntimeException("Section start is outside parent:" + bookmark + name);
                }
            }
            if (section instanceof TemplateXMLAdjustmentSection && (section.getEndIndex() < parentStart || section.getEndIndex() > parentEnd)) {
                String name = section instanceof TemplateNamedSection ? ((TemplateNamedSection) section).getSectionName() : section.getClass().getName();
                if (section.getEndIndex() > parentEnd + 1) {
                    throw new RuntimeException("Section end is outside parent:" + name);
                }
            }
            // Children are checked against this section's own range before this section is
            // compared with its siblings.
            if (section.getSubSections() != null) {
                validateSections(section.getSubSections(), section, section.getStartIndex(), section.getEndIndex());
            }
            if (i > 0) {
                // The start lies before the previous sibling's start or end. Bookmarked images
                // fail with their own message unless the overlap property is set.
                if (section.getStartIndex() < previousStart || section.getStartIndex() < previousEnd) {
                    String name = section instanceof TemplateNamedSection ? ((TemplateNamedSection) section).getSectionName() : section.getClass().getName();
                    boolean bookmarkedImage = section instanceof SimpleTemplateImage && ((SimpleTemplateImage) section).getBookmarkStartEndIdx() > 0;
                    if (bookmarkedImage && !ignoreImageOverlap) {
                        throw new RuntimeException("Image bookmark overlaps other content. Bookmark [" + ((SimpleTemplateImage) section).getLookupName() + "] needs to be fixed.");
                    }
                    boolean isElse = section instanceof SimpleTemplateConditionalSection
                            && (section.getParsedFieldDetails().isConditionalSectionElseStart() || section.getParsedFieldDetails().isConditionalSectionElseConditionStart());
                    boolean elseFollowsPostAmble = isElse
                            && (section.getStartIndex() == previous.getPostAmbleStartIdx() || previous.getPostAmbleStartIdx() == 0)
                            && section.getPreAmbleEndIdx() == previousEnd;
                    boolean emptyElseAfterSkip = isElse && section.getLength() <= 0 && section.getStartIndex() == previousStart
                            && previous instanceof SimpleTemplateSkipSection;
                    if (!elseFollowsPostAmble && !emptyElseAfterSkip && !(ignoreImageOverlap && bookmarkedImage)) {
                        throw new RuntimeException("Section start is before previous section end:" + name);
                    }
                }
                if (section.getEndIndex() < previousStart || section.getEndIndex() < previousEnd) {
                    String name = section instanceof TemplateNamedSection ? ((TemplateNamedSection) section).getSectionName() : section.getClass().getName();
                    boolean consecutiveErrors = section instanceof TemplateErrorSection && sections[i - 1] instanceof TemplateErrorSection;
                    boolean sameConditional = section instanceof SimpleTemplateConditionalSection && previous instanceof SimpleTemplateConditionalSection
                            && section.getStartIndex() == previousStart && section.getEndIndex() == previousEnd;
                    boolean isElse = section instanceof SimpleTemplateConditionalSection
                            && (section.getParsedFieldDetails().isConditionalSectionElseStart() || section.getParsedFieldDetails().isConditionalSectionElseConditionStart());
                    boolean emptyElseAfterSkip = isElse && section.getLength() <= 0 && section.getStartIndex() == previousStart
                            && previous instanceof SimpleTemplateSkipSection;
                    boolean sameStyleInsertion = section instanceof StyleInsertionSection && section.getStartIndex() == previousStart
                            && section.getEndIndex() == previousEnd;
                    if (!consecutiveErrors && !sameConditional && !emptyElseAfterSkip && !sameStyleInsertion
                            && !(section instanceof SingleLineSubTemplateCorrectionSection)
                            && !(section instanceof SimpleTemplateEndOfBodySection)
                            && !(section instanceof SetFieldTextColourOverrideSection)) {
                        throw new RuntimeException("Section end is before previous section end:" + name);
                    }
                }
            }
            // Every checked section becomes the reference for the next one; skipped set-variable
            // fields do not.
            previousStart = section.getStartIndex();
            previousEnd = section.getEndIndex();
            previous = section;
        }
    }

    /**
     * One open tag in a stack linked through parent. tagStartIdx is the tag's first character, and
     * the indexed form is parsed on first use and then cached. relatedSection is set for table
     * cells.
     */
    static class XMLContext {

        final String tag;
        final long tagStartIdx;
        XMLContext parent;
        XMLIndexedTag indexedTag;
        TemplateSection relatedSection;
        boolean hasNonSectionField;
        boolean hasSectionField;

        public XMLContext(TextBuffer chunk, long chunkEndIdx) {
            this(chunk, chunkEndIdx, (XMLContext) null);
        }

        public XMLContext(TextBuffer chunk, final long chunkEndIdx, XMLContext parent) {
            this.parent = parent;
            this.tag = chunk.toString();
            this.tagStartIdx = chunkEndIdx;
        }

        public XMLIndexedTag getIndexedTag() throws XMLIndexedTagParser.ParseException {
            if (indexedTag == null) {
                // parsed on demand
                TextBuffer tmp = new TextBuffer(tag.length());
                tmp.append(tag);
                indexedTag = XMLIndexedTagParser.parse(tmp, tagStartIdx);
            }
            return indexedTag;
        }

        public XMLContext getParent() {
            return parent;
        }

        public String[] getTagLineage(boolean includeSelf) {
            return getTagLineage(true, includeSelf);
        }

        /**
         * Lists tag texts from this tag (optionally) outwards, innermost first; with treeShallow
         * it stops after the office:text tag. Inside <office:text><text:p><text:span> it gives
         * [span, p, office:text]. Returns null when nothing is collected.
         */
        public String[] getTagLineage(boolean treeShallow, boolean includeSelf) {
            String[] lineage = null;
            XMLContext xtx = this;
            List tags = new ArrayList();
            if (includeSelf) {
                tags.add(xtx.tag);
            }
            boolean go = !(treeShallow && ODFHandlerObfImpl.startsWithTag(xtx.tag, ODFHandlerObfImpl.OFFICE_TEXT_START));
            while (go) {
                xtx = xtx.parent;
                if (xtx == null) {
                    break;
                }
                tags.add(xtx.tag);
                // when limited, stop once office:text is reached
                go = !(treeShallow && ODFHandlerObfImpl.startsWithTag(xtx.tag, ODFHandlerObfImpl.OFFICE_TEXT_START));
            }
            if (tags.size() > 0) {
                lineage = new String[tags.size()];
                tags.toArray(lineage);
            }
            return lineage;
        }

        /**
         * Counts ancestors, so a context with no parent has depth 0.
         */
        public int getDepth() {
            int depth = 0;
            XMLContext virtualContext = this;
            while ((virtualContext = virtualContext.parent) != null) {
                depth++;
            }
            return depth;
        }

        public void debug() {
            log.debug("XML Context:" + debug(new StringBuffer()).toString());
        }

        private StringBuffer debug(StringBuffer sb) {
            if (tag != null) {
                if (parent != null) {
                    parent.debug(sb);
                    sb.append(".");
                }
                sb.append(tag);
            }
            return sb;
        }
    }    
    /**
     * A map from style name to tag list; a later put with the same name replaces the earlier
     * entry.
     */
    private static class StyleMap {
        private HashMap styles=new HashMap();
        
        public void put(String name,List tags) {
            styles.put(name,tags);
        }
        
        public List get(String name) {
            return (List)styles.get(name);
        }      
        
        // create a char array representing all styles in the map
        public char[] asCharArray() {
            if(styles.size()==0) {
                return null; // test for null rather than length
            }
            StringBuffer sb=new StringBuffer();
            Iterator it=styles.values().iterator();
            while(it.hasNext()) {
                List tagList=(List)it.next();
                for(Object tag:tagList) {
                    sb.append(tag.toString());
                }
            } 
            char[] newStyles=new char[sb.length()];
            sb.getChars(0,sb.length(),newStyles,0);        
            return newStyles;
        }        
    }
    /**
     * The map is created on the first call even when nothing gets stored. Styles made of only
     * their start tag are not stored, and their name comes from the first tag's text.
     */
    private void registerCellStyle(List tags) {
        if (this.tableCellStyles == null) {
            this.tableCellStyles = new HashMap();
        }
        if (tags.size() > 1) {
            String styleName = ODFHandlerObfImpl.styleNameOf((String) tags.get(0));
            if (styleName != null) {
                this.tableCellStyles.put(styleName, new TableCellStyle(tags));
            }
        }
    }

    /**
     * Checks whether the paragraph or heading found by innermostParaOrHeadingTag uses a style
     * whose first stored tag has style:master-page-name. Only styles in styleMap count, that is,
     * master-page paragraph, page-break paragraph, table-row and text styles.
     */
    private boolean hasMasterPageParagraph(boolean includeSelf) {
        boolean has = false;
        String tagText = this.innermostParaOrHeadingTag(includeSelf);
        if (tagText != null) {
            String styleName = XMLUtilities.getAttributeValue(tagText, ODFHandlerObfImpl.ATTR_TEXT_STYLE_NAME);
            if (styleName != null) {
                List tags = this.styleMap.get(styleName);
                if (tags != null) {
                    has = ((XMLIndexedTag) tags.get(0)).getAttribute(ODFHandlerObfImpl.ATTR_MASTER_PAGE_NAME) != null;
                }
            }
        }
        return has;
    }

    /**
     * True when any stored tag of that paragraph's style has fo:break-before="page".
     */
    private boolean hasPageBreakParagraph(boolean includeSelf) {
        boolean has = false;
        String tagText = this.innermostParaOrHeadingTag(includeSelf);
        if (tagText != null) {
            String styleName = XMLUtilities.getAttributeValue(tagText, ODFHandlerObfImpl.ATTR_TEXT_STYLE_NAME);
            if (styleName != null) {
                List tags = this.styleMap.get(styleName);
                if (tags != null) {
                    Iterator it = tags.iterator();
                    while (it.hasNext()) {
                        if (hasPageBreakBefore((XMLIndexedTag) it.next())) {
                            has = true;
                            break;
                        }
                    }
                }
            }
        }
        return has;
    }

    private static boolean hasPageBreakBefore(XMLIndexedTag tag) {
        return tag != null && tag.getAttribute("fo:break-before") != null && "page".equals(tag.getAttribute("fo:break-before").getValue());
    }

    /**
     * The loop keeps overwriting its result, so with an innermost-first lineage it returns the
     * paragraph or heading nearest the root. Prefixes are compared with plain startsWith.
     */
    private String innermostParaOrHeadingTag(boolean includeSelf) {
        String tag = null;
        String[] tags = this.xmlContext.getTagLineage(includeSelf);
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (tags[i].startsWith(TEXT_PARA_START) || tags[i].startsWith(TEXT_HEADING_START)) {
                    tag = tags[i];
                }
            }
        }
        return tag;
    }

    /**
     * Returns null when no enclosing section is a table.
     */
    private TemplateTable findTable() {
        SimpleTemplateSection currentSection = (SimpleTemplateSection) sectionManager.getCurrentSection();
        while (currentSection != null && !(currentSection instanceof TemplateTable)) {
            currentSection = (SimpleTemplateSection) currentSection.getParentSection();
        }
        return (TemplateTable) currentSection;
    }

    /**
     * Collects enclosing list sections from the current section outwards, innermost first,
     * stopping at the root.
     */
    private TemplateListSection[] listSections() {
        List sections = new ArrayList();
        SimpleTemplateSection currentSection = (SimpleTemplateSection) sectionManager.getCurrentSection();
        while (currentSection != null) {
            if (currentSection instanceof TemplateListSection) {
                sections.add(currentSection);
            }
            currentSection = (SimpleTemplateSection) currentSection.getParentSection();
            if (currentSection instanceof SimpleTemplateRoot) {
                break;
            }
        }
        TemplateListSection[] array = new TemplateListSection[sections.size()];
        sections.toArray(array);
        return array;
    }

    /**
     * Finds the nearest paragraph or heading start before and the nearest end after. When ordered,
     * a paragraph start accepts only </text:p and a heading start only </text:h; with no start
     * found, only heading ends count. Either result may be null, and the two may belong to
     * different paragraphs.
     */
    private ODFContentAnalyzer.BufferedElement[] findParagraphBoundaries(ODFContentAnalyzer.BufferedElementList beforeFields, ODFContentAnalyzer.BufferedElementList afterFields, boolean ordered) {
        ODFContentAnalyzer.BufferedElement start = null;
        ODFContentAnalyzer.BufferedElement end = null;
        boolean isPara = false;
        for (int i = 0; i < beforeFields.size(); i++) {
            ODFContentAnalyzer.BufferedElement e = beforeFields.get(i);
            if (e.isTag) {
                if (ODFHandlerObfImpl.startsTag(e.data, ODFHandlerObfImpl.TEXT_PARA_START)) {
                    isPara = true;
                    start = e;
                    break;
                } else if (ODFHandlerObfImpl.startsTag(e.data, ODFHandlerObfImpl.TEXT_HEADING_START)) {
                    isPara = false;
                    start = e;
                    break;
                }
            }
        }
        for (int i = 0; i < afterFields.size(); i++) {
            ODFContentAnalyzer.BufferedElement e = afterFields.get(i);
            if (e.isTag) {
                // when ordered, enforce same para/head
                if ((isPara || !ordered) && ODFHandlerObfImpl.endsTag(e.data, ODFHandlerObfImpl.TEXT_PARA_END)) {
                    end = e;
                    break;
                } else if ((!isPara || !ordered) && ODFHandlerObfImpl.endsTag(e.data, ODFHandlerObfImpl.TEXT_HEADING_END)) {
                    isPara = false;
                    end = e;
                    break;
                }
            }
        }
        /* not necessarily same para */
        return new ODFContentAnalyzer.BufferedElement[]{start, end};
    }

    /*
     * return the nearest ancestor section of the specified type [null for none]
     */
    private TemplateSection findAncestor(Class type) {
        // Matches the exact class only, not subclasses.
        if (!TemplateSection.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Program Error: Can only search for TemplateSection types");
        }
        SimpleTemplateSection currentSection = (SimpleTemplateSection) sectionManager.getCurrentSection();
        while (currentSection != null && !currentSection.getClass().equals(type)) {
            currentSection = (SimpleTemplateSection) currentSection.getParentSection();
        }
        return currentSection;
    }
    
    /**
     * If the tag's style has style:master-page-name, stores a copy of all its tags once, without
     * that attribute and with MASTER_PAGE_SUFFIX added to the style:name value. It returns the tag
     * with its text:style-name value suffixed, so "P3" becomes "P3DMNMP", or null when nothing
     * changes.
     */
    private static String renameStyleForMasterPage(String tagText,StyleMap templateStyles,StyleMap newStyles) {
        String replacement=null;
        String styleName=XMLUtilities.getAttributeValue(tagText,ATTR_TEXT_STYLE_NAME);
        
        if(styleName!=null) {
            // determine if style has attribute
            List styleTags=templateStyles.get(styleName);
            if(styleTags!=null) {
                /*
                 * if style has a master page the style is copied under a new
                 * name without the master page attribute
                 */
                XMLIndexedAttribute mpndAttr=((XMLIndexedTag)styleTags.get(0)).getAttribute(ATTR_MASTER_PAGE_NAME);
                if(mpndAttr!=null) {
                    // register new style - and the links
                    String newStyleName=styleName+MASTER_PAGE_SUFFIX;
                    List newStyleTags=newStyles.get(newStyleName);
                    if(newStyleTags==null) {
                        newStyleTags=new ArrayList(styleTags.size());
                        Iterator it=styleTags.iterator();
                        while(it.hasNext()) {
                            XMLIndexedTag tag=(XMLIndexedTag)it.next();
                            String tagTxt=tag.getTagWithoutAttribute(mpndAttr.getName());
                            // The suffix goes in just before the closing quote of the style:name
                            // value.
                            int idx=tagTxt.indexOf("style:name=");
                            if(idx!=-1) {
                                int end=tagTxt.indexOf('"',idx+"style:name=\"".length());
                                tagTxt=tagTxt.substring(0,end)+MASTER_PAGE_SUFFIX+tagTxt.substring(end);                                
                            }
                            newStyleTags.add(tagTxt);                            
                        }
                        newStyles.put(newStyleName, newStyleTags);
                    }
                    int idx=tagText.indexOf('"',tagText.indexOf(ATTR_TEXT_STYLE_NAME+"=\"")+(ATTR_TEXT_STYLE_NAME+"=\"").length());
                    replacement=tagText.substring(0,idx)+MASTER_PAGE_SUFFIX+tagText.substring(idx);
                }
            }
        }
        return replacement;
    }
    
    // little in-line utility to manage overlaps
    private static class StyleTagTracker {
        
        /**
         * A stack of TrackedStyle, one per open section start. processField pushes and
         * processSectionEnd pops, innermost first.
         */
        private final ArrayList trackedSections=new ArrayList();
        private final StyleMap styleMap;
        private final StyleMap staticStyles;
        /**
         * Tags starting at or before this index are not tracked. Each push sets it to the skip
         * range end, or to 0 when there is no range.
         */
        private long lastStartIdx=-1;

        public StyleTagTracker(StyleMap styleMap,StyleMap staticStyles) {
            this.styleMap=styleMap;
            this.staticStyles=staticStyles;
        }
        
        public void push(SimpleTemplateSection section,String[] lineage,long additionalWorkingWithPlainTextFieldWindow) {
            // The lineage is reversed here so that it runs outermost first.
            trackedSections.add(new TrackedStyle(section,StringUtilities.reverse(lineage)));
            lastStartIdx=additionalWorkingWithPlainTextFieldWindow;
        }

        public void onTag(XMLIndexedTag tag) {
            // ignore tags up to the recorded start index
            if(!trackedSections.isEmpty()&&tag.getStartIdx()>lastStartIdx) {
                TrackedStyle last=(TrackedStyle)trackedSections.get(trackedSections.size()-1);
                last.track(tag);
            }
        }
        
        /**
         * Compares the start lineage and the end lineage, outermost first. From the first position
         * where they differ, the end-side tags are closed and the start-side tags reopened inside
         * the section, and the reverse happens after it. Start [text, p A] and end [text, p B]
         * give entry </p B><p A> and exit </p A><p B>. Returns null when the lineages are equal.
         */
        public TemplateXMLAdjustmentSection[] pop(SimpleTemplateSection section,String[] lineage) throws TemplateParseException {
            if(trackedSections.size()==0) {
                throw new TemplateParseException("HELP");
            }
            TrackedStyle current=(TrackedStyle)trackedSections.remove(trackedSections.size()-1);
            if(current==null||current.section!=section) {
                throw new TemplateParseException("Error: Attempt to end a section which is not tracked");
            }
            String[] closeSeq=StringUtilities.reverse(lineage);
            String[] openSeq=current.lineage;            
            if(openSeq==null||openSeq.length==0) {
                throw new IllegalStateException("Error: start tag lineage is empty");
            } else if(closeSeq==null||closeSeq.length==0) {
                throw new IllegalStateException("Error: end tag lineage is empty");
            }
            // work through each tag - just like we would diff two files            
            if(!openSeq[0].equals(closeSeq[0])) {
                throw new IllegalStateException("Error: start tag and end tag have no common ancestor");
            }
            int shortestLineageLength=Math.min(openSeq.length,closeSeq.length);
            int difference=-1;
            for(int i=0;i<shortestLineageLength;i++) {
                if(!openSeq[i].equals(closeSeq[i])) {
                    difference=i;
                    break;
                }
            }
            if(difference==-1) { 
                if(openSeq.length==closeSeq.length) {
                    // both exactly the same - end starts where start finishes
                    return null;
                }
                /*
                 * eg
                 * open= a,b,c,d,e,f
                 * close=a,b,c
                 */
                difference=Math.min(openSeq.length,closeSeq.length);
            }            
            ArrayList lastTrack=new ArrayList(); // only track from first difference onwards
            for(int i=difference;i<openSeq.length;i++) {
                lastTrack.add(openSeq[i]);
            }
            ArrayList newlyOpened=new ArrayList(); // only open onwards from difference
            for(int i=difference;i<closeSeq.length;i++) {
                newlyOpened.add(closeSeq[i]);
            }
            ArrayList leftOpenTo=new ArrayList(); 
            ArrayList reOpenFrom=new ArrayList();
            Iterator it=newlyOpened.iterator();
            while(it.hasNext()) {
                String tag=(String)it.next();
                leftOpenTo.add(0, XMLUtilities.getCloseTagFromTag(tag));
                reOpenFrom.add(tag);
            }
            it=lastTrack.iterator();
            while(it.hasNext()) {
                String tag=(String)it.next();
                leftOpenTo.add(tag);
                reOpenFrom.add(0, XMLUtilities.getCloseTagFromTag(tag));
            }
            // adjust the tracked paragraph tags for master page use
            renameTags(leftOpenTo);
            renameTags(reOpenFrom);
            TemplateXMLAdjustmentSection entryStr=new TemplateXMLAdjustmentSection(StringUtilities.listToString(leftOpenTo));
            TemplateXMLAdjustmentSection exitStr=new TemplateXMLAdjustmentSection(StringUtilities.listToString(reOpenFrom));
            
            return new TemplateXMLAdjustmentSection[]{entryStr,exitStr};
        } 
        
        private void renameTags(ArrayList tags) {
            for(int i=0;i<tags.size();i++) {
                String tag=(String)tags.get(i);
                if(startsWithTag(tag,TEXT_PARA_START)) {
                    String renamed=renameStyleForMasterPage(tag,styleMap,staticStyles);
                    if(renamed!=null) {
                        tags.set(i,renamed);
                    }
                }
            }            
        }
        
        /**
         * One tracked section, with its start lineage and the tags seen since it started that have
         * not yet been matched.
         */
        private static class TrackedStyle {
            TemplateSection section;
            String[] lineage;
            ArrayList orphanTags;
            
            public TrackedStyle(TemplateSection section,String[] lineage) {
                this.section=section;
                this.lineage=lineage;
            }
            
            /**
             * Keeps unmatched tags: a tag that closes the last kept tag removes it, and any other
             * non-self-closing tag is added.
             */
            public void track(XMLIndexedTag tag) {
                if(orphanTags==null) {
                    orphanTags=new ArrayList();
                }
                if (XMLUtilities.isOpenAndCloseTag(tag.getTagText())) {
                    // ignore this
                } else if(orphanTags.isEmpty()) {
                    orphanTags.add(tag);
                } else if(tag.isCloseTagFor((XMLIndexedTag)orphanTags.get(orphanTags.size()-1))) {
                    orphanTags.remove(orphanTags.size()-1);
                } else {
                    orphanTags.add(tag);
                }
            }
            
            @Override
            public String toString() {
                StringBuffer sb=new StringBuffer();
                sb.append("Tracked Details\n");
                sb.append("Start Tag Lineage: ");
                for(int i=0;i<lineage.length;i++) {
                    sb.append(lineage[i]);
                    if(i<lineage.length-1) {
                        sb.append(", ");
                    }
                }
                sb.append("\nTracked [orphaned] tags:");
                if(orphanTags==null) {
                    sb.append("<null>");
                } else if(orphanTags.isEmpty()) {
                    sb.append("<empty>");
                } else {
                    Iterator it=orphanTags.iterator();
                    while(it.hasNext()) {
                        sb.append(((XMLIndexedTag)it.next()).getTagText());
                        if(it.hasNext()) {
                            sb.append(", ");
                        }
                    }
                }
                return sb.toString();
            }
            
        }
    }    
    // collects the tags of a style of interest until it is closed
    private static class StyleTracker {
        public static final int TABLE_CELL=1;
        public static final int MASTER_PARAGRAPH=2;
        public static final int PARAGRAPH=3;
        public static final int RESERVED_4=4;
        public static final int TABLE_ROW=5;
        public static final int TEXT=6;
        
        private ArrayList tags=new ArrayList();
        private int kind;
        public StyleTracker(XMLIndexedTag first,int kind) {
            this.tags.add(first);
            this.kind=kind;
        }

        public void addTag(XMLIndexedTag tag) {
            this.tags.add(tag);
        }
        
        /**
         * The first style:name among the collected tags, normally the start tag; throws when none
         * has one.
         */
        public String getStyleName() {
            XMLIndexedAttribute attr=null;
            Iterator it=tags.iterator();
            while(it.hasNext()) {
                attr=((XMLIndexedTag)it.next()).getAttribute(ATTR_STYLE_NAME);
                if(attr!=null) {
                    break;
                }
            }
            if(attr!=null) {
                return attr.getValue();
            }
            throw new IllegalStateException("Cannot file style name");
        }
        
        public ArrayList getTagTexts() {
            ArrayList texts=new ArrayList(tags.size());
            Iterator it=tags.iterator();
            while(it.hasNext()) {
                XMLIndexedTag tag=(XMLIndexedTag)it.next();
                texts.add(tag.getTagText());
            }
            return texts;
        }        
        
        public ArrayList getTags() {
            return tags;
        }
        
        public boolean isTableCell() {
            return kind==StyleTracker.TABLE_CELL;
        }
        public boolean isTableRow() {
            return kind==StyleTracker.TABLE_ROW;
        }
        public boolean isMasterParagraph() {
            return kind==StyleTracker.MASTER_PARAGRAPH;
        }
        public boolean isParagraph() {
            return kind==StyleTracker.PARAGRAPH;
        }
        public boolean isReserved4() {
            return kind==StyleTracker.RESERVED_4;
        }
        public boolean isText() {
            return kind==StyleTracker.TEXT;
        }
    }

    /**
     * Decides whether a field stands alone in its paragraph or heading, returning that element's
     * full range and context if so and null otherwise. Both windows are copied without field text
     * or blank text and scanned outwards; a tag that is not allowed on either side means the field
     * is not alone. If no tag decides, both edges must be in the window or a RuntimeException asks
     * for more history, and then ContainmentResult checks the text.
     */
    private static SkipRange computeSkipRange(ParsedField fieldDetails, XMLContext context, ODFContentAnalyzer.BufferedElementList beforeFields, ODFContentAnalyzer.BufferedElementList afterFields, TextBuffer lastChunk, String prefix, String suffix, boolean prefixEnabled, boolean workingWithPlainTextField, int bufferSize) {
        // work out whether the field sits alone in its paragraph/heading, in which case
        // the whole paragraph/heading is skipped
        ODFContentAnalyzer.BufferedElementList bm=cloneAndStrip(beforeFields,false,true);
        ODFContentAnalyzer.BufferedElementList am=cloneAndStrip(afterFields,!workingWithPlainTextField,false);
        ContainmentInfo beforeInfo=analyzeElements(bm,fieldDetails,true);
        ContainmentInfo afterInfo=analyzeElements(am,fieldDetails,false);
        boolean science=beforeInfo.found||afterInfo.found;
        if(!science) {
            boolean lastHopeEnabled=beforeInfo.startIdx!=-1l&&afterInfo.endIdx!=-1l;
            if(!lastHopeEnabled) {
                String err="xml window not big enough to work out containment structure for some tags in this template."+
                        "  To process this template you must increase \"lanrarix.analyzer.history.size\" from its currrent value of "+
                        bufferSize;
                log.error(err);
                throw new RuntimeException(err);
            }
        }
        if(!science) {    
            try {
                science|=ContainmentResult.evaluate(fieldDetails,lastChunk,bm,am,prefix,suffix,prefixEnabled).value();
            } catch(TemplateParseException e) {
                throw new RuntimeException(e);       
            }
        }
        // The range carries the enclosing paragraph or heading context, which callers use as the
        // section context. With no such ancestor, no skip is made.
        if(!science) {
            // move up to the enclosing para/heading
            XMLContext ctx=context;
            while(!startsWithTag(ctx.tag,TEXT_PARA_START)&&!startsWithTag(ctx.tag,TEXT_HEADING_START)) {
                ctx=ctx.parent;
                if(ctx==null) {
                    break;
                }
            }
            if(ctx!=null) {
                return new SkipRange(ctx,beforeInfo.startIdx,afterInfo.endIdx);
            }
        }                
        return null;
    }    
    
    /**
     * found means something other than the field's allowed neighbours lies between the field and
     * the paragraph edge. startIdx and endIdx stay -1 until an edge is reached.
     */
    private static class ContainmentInfo {
        final boolean found;
        final long startIdx;
        final long endIdx;
        public ContainmentInfo(boolean found,long startIdx,long endIdx) {
            this.found=found;
            this.startIdx=startIdx;
            this.endIdx=endIdx;
        }
    }
    
    /**
     * Scans one side outwards, looking only at tags. On the left, a paragraph or heading start
     * gives startIdx and an earlier end sets found; on the right it is the reverse. Section
     * starts, section ends and the set-variable group each have an allow list of spans, text:s,
     * breaks, bookmarks and structural fields; other tags set found, while plain fields ignore
     * other tags.
     */
    private static ContainmentInfo analyzeElements(ODFContentAnalyzer.BufferedElementList elements,ParsedField correspondingField,boolean leftSide) {
        boolean found=false;
        long startIdx=-1l;
        long endIdx=-1l;
        int size=elements.size();
        for(int i=0;i<size;i++) {
            if(found) {
                break;
            }
            ODFContentAnalyzer.BufferedElement element=(ODFContentAnalyzer.BufferedElement)elements.get(i);
            if(!element.isTag) {
                continue;
            }
            if(startsTag(element.data,TEXT_PARA_START)||startsTag(element.data,TEXT_HEADING_START)) {
                if(leftSide) {
                    // start of the enclosing para/heading
                    startIdx=element.endIdx-element.data.length()+1;
                    break;
                } else {
                    // another para/heading starts after the field
                    found=true;
                    break;
                }
            } else if(endsTag(element.data,TEXT_PARA_END)||endsTag(element.data,TEXT_HEADING_END)) {
                if(!leftSide) {
                    // end of the enclosing para/heading
                    endIdx=element.endIdx;
                    break;
                } else {
                    // another para/heading ends before the field
                    found=true;                    
                    break;
                }
            } else if(!correspondingField.isConditionalSectionStart()&&
                      !correspondingField.isConditionalSectionElseConditionStart()&&
                      !correspondingField.isConditionalSectionElseStart()&&
                      !correspondingField.isRepeatingSectionStart()) {
                if(correspondingField.isSectionEnd()) {
                    if(!(isSectionEndTag(element.data)||
                       startsTag(element.data,TEXT_SPAN_START)||
                       endsTag(element.data,TEXT_SPAN_END)||   
                       startsTag(element.data, TEXT_S_START)||
                       endsTag(element.data,TEXT_S_END)||
                       emptyTag(element.data,TEXT_S_START)||
                       isSetVariableTag(element.data)||
                       isBarcodeTag(element.data)||
                       isQRTag(element.data)||
                       isConditionalTag(element.data)||
                       isRepeatingField(element.data)||
                       isTextColourTag(element.data)||
                       emptyTag(element.data,SOFT_PAGE_BREAK_START)||
                       emptyTag(element.data,BOOKMARK_TAG)||
                       emptyTag(element.data,BOOKMARK_START_TAG)||
                       emptyTag(element.data,BOOKMARK_END_TAG))) {
                         found=true;
                         break;
                     }
                } else if(correspondingField.isSetVariable()||correspondingField.isNoTableAlternating()||correspondingField.isBarcode()||correspondingField.isBreakField()||correspondingField.isFieldTextColourOverride()) {
                    if(!(emptyTag(element.data,SOFT_PAGE_BREAK_START)||
                          startsTag(element.data,TEXT_SPAN_START)||
                          endsTag(element.data,TEXT_SPAN_END)||
                          startsTag(element.data, TEXT_S_START)||
                          endsTag(element.data,TEXT_S_END)||
                          emptyTag(element.data,TEXT_S_START)||
                          isSectionEndTag(element.data)||
                          isRepeatingField(element.data)||
                          isConditionalTag(element.data)||                          
                          emptyTag(element.data,BOOKMARK_TAG)||
                          emptyTag(element.data,BOOKMARK_START_TAG)||
                          emptyTag(element.data,BOOKMARK_END_TAG))) {
                         found=true;
                         break;
                    }
                }
            }else {
                if(!(isConditionalTag(element.data)||
                     isRepeatingField(element.data)||
                     startsTag(element.data,TEXT_SPAN_START)||
                     endsTag(element.data,TEXT_SPAN_END)||
                     startsTag(element.data, TEXT_S_START)||
                     endsTag(element.data,TEXT_S_END)||
                     emptyTag(element.data,TEXT_S_START)||
                     isSectionEndTag(element.data)||
                     isSetVariableTag(element.data)||
                     isBarcodeTag(element.data)||
                     isQRTag(element.data)||
                     isTextColourTag(element.data)||
                     emptyTag(element.data,SOFT_PAGE_BREAK_START)||
                     emptyTag(element.data,BOOKMARK_TAG)||
                     emptyTag(element.data,BOOKMARK_START_TAG)||
                     emptyTag(element.data,BOOKMARK_END_TAG))) {
                     found=true;
                     break;
                }
            }
        }
        return new ContainmentInfo(found,startIdx,endIdx);
    }

    /**
     * Builds the surrounding paragraph's text from the history text back to its start (prepended
     * while scanning back), lastChunk, and the future text up to its end, and throws when either
     * edge is outside the window. With markers, a collector removes completed fields, and leftover
     * text or a field not allowed beside this kind sets the result; without markers, any text
     * does.
     */
    private static class ContainmentResult {

        private final boolean result;

        private ContainmentResult(boolean result) {
            this.result = result;
        }
        public static ContainmentResult evaluate(ParsedField fld,TextBuffer lastChunk,ODFContentAnalyzer.BufferedElementList before,ODFContentAnalyzer.BufferedElementList after,String prefix,String suffix,boolean prefixEnabled) throws TemplateParseException {
            boolean result = false;
            // collect the text of the enclosing para/heading
            StringBuffer sb = new StringBuffer();

            int beforeParIndex=-1;
            for (int i = 0; i < before.size(); i++) {
                ODFContentAnalyzer.BufferedElement e = (ODFContentAnalyzer.BufferedElement) before.get(i);
                if (startsTag(e.data, TEXT_PARA_START)|| startsTag(e.data, TEXT_HEADING_START)) {
                    beforeParIndex=i;
                    break;
                }
                if (!e.isTag) {
                    sb.insert(0, e.data.toString());
                }
            }
            if(lastChunk!=null) {
                sb.append(lastChunk.toString());
            }            
            int afterParIndex=-1;
            for (int i = 0; i < after.size(); i++) {
                ODFContentAnalyzer.BufferedElement e = (ODFContentAnalyzer.BufferedElement) after.get(i);
                if (endsTag(e.data, TEXT_PARA_END) || endsTag(e.data, TEXT_HEADING_END)) {
                    afterParIndex=i;
                    break;
                }
                if (!e.isTag) {
                    sb.append(e.data.toString());
                            
                }
            }        
            

            if(beforeParIndex==-1||afterParIndex==-1) {
                throw new TemplateParseException("Incomplete history/future window:"+beforeParIndex+","+afterParIndex);
            }
            
            String data = sb.toString();
            if (prefixEnabled) {
                // strict rules 
                if (data.length() > 0) {
                    // remove all completed fields
                    PlainTextFieldCollector coll = new PlainTextFieldCollector(prefix, suffix);
                    coll.process(new TextBuffer(data), 1000, null, before, after);
                    result = coll.plainContentFound();
                    if (!result) {
                        if (fld.isConditionalSectionStart() || fld.isConditionalSectionElseStart() || fld.isConditionalSectionElseConditionStart() || fld.isRepeatingSectionStart() || fld.isSetVariable() || fld.isFieldTextColourOverride()) {
                            // check for a conditional/ or repeating section content
                            CollectingPlainTextField field;
                            while ((field = coll.next()) != null) {
                                String name = field.getFieldName();
                                if (isConditionalName(name) || isSectionEndName(name) || isRepeatingName(name) || isSetVariableName(name) || isBarcodeName(name) || isQRName(name) || isTextColourName(name)) {
                                    // do nothing - these tags can appear together

                                } else {
                                    result = true;
                                    break;
                                }
                            }
                        } else if (fld.isSectionEnd()) {
                            // look for section end
                            CollectingPlainTextField field;
                            while ((field = coll.next()) != null) {
                                String name = field.getFieldName();
                                if (isRepeatingName(name) || isSetVariableName(name) || isBarcodeName(name) || isQRName(name) || isSectionEndName(name) || isConditionalName(name) || isTextColourName(name)) {
                                    // do nothing - these tags can appear together

                                } else {
                                    result = true;
                                    break;
                                }
                            }
                        } else {
                            // look for a set variable or conditional
                            CollectingPlainTextField field;
                            while ((field = coll.next()) != null) {
                                String name = field.getFieldName();
                                if (isSetVariableName(name) || isBarcodeName(name) || isQRName(name) || isBreakName(name) || isNoTableAltName(name) || isTextColourName(name)) {
                                    // do nothing - these tags can appear together
                                } else {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // relaxed rules for now
                result = data.length() > 0;
            }
            return new ContainmentResult(result);
        }

        public boolean value() {
            return result;
        }
    }
    
    /**
     * For a field element, reads the name from text:description on an input or text:column-name on
     * a database display, and tests it; any other tag gives false. The Tag helpers below work the
     * same way.
     */
    private static boolean isConditionalTag(TextBuffer chunk) {
        boolean is=false;
        if(chunk!=null&&isFieldElement(chunk)) {
            boolean isInputField=startsTag(chunk,TEXT_INPUT_START);
            is= isConditionalName(XMLUtilities.getAttributeValue(chunk.toString(),isInputField?ATTR_TEXT_DESCRIPTION:ATTR_COLUMN_NAME));
        }
        return is;
    }
    
    private static boolean isConditionalName(String fieldName) {
        return (fieldName!=null&&
                (fieldName.startsWith(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX)||
                fieldName.startsWith(FieldParser.DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX)||
                fieldName.startsWith(FieldParser.DM_CONDITIONAL_SECTION_ELSE_START_PREFIX)));
    }
    
    private static boolean isRepeatingField(TextBuffer chunk) {
        boolean is=false;
        if(chunk!=null&&isFieldElement(chunk)) {
            boolean isInputField=startsTag(chunk,TEXT_INPUT_START);
            is= isRepeatingName(XMLUtilities.getAttributeValue(chunk.toString(),isInputField?ATTR_TEXT_DESCRIPTION:ATTR_COLUMN_NAME));
        }
        return is;
    }

    private static boolean isRepeatingName(String fieldName) {
        return fieldName!=null&&fieldName.startsWith(FieldParser.DM_REPEATING_SECTION_START_PREFIX);
    }

    /**
     * Break fields are matched by exact name, with or without the NotLast form.
     */
    private static boolean isBreakName(String fieldName) {
        return "columnBreak".equals(fieldName)||"columnBreakNotLast".equals(fieldName)||"pageBreak".equals(fieldName)||"pageBreakNotLast".equals(fieldName);
    }
        
    private static boolean isSetVariableName(String fieldName) {
        return FieldParser.isSetVariableField(fieldName);
    }
    
    private static boolean isSetVariableTag(TextBuffer chunk) {
        boolean is=false;
        if(chunk!=null&&isFieldElement(chunk)) {
            boolean isInputField=startsTag(chunk,TEXT_INPUT_START);
            is= isSetVariableName(XMLUtilities.getAttributeValue(chunk.toString(),isInputField?ATTR_TEXT_DESCRIPTION:ATTR_COLUMN_NAME));
        }
        return is;
    }    
    
    private static boolean isTextColourName(String fieldName) {
        return fieldName!=null&&fieldName.startsWith(FieldParser.DM_FIELD_STYLE_SETTING_TEXT_COLOUR_PREFIX);
    }

    private static boolean isTextColourTag(TextBuffer chunk) {
        boolean is=false;
        if(chunk!=null&&isFieldElement(chunk)) {
            boolean isInputField=startsTag(chunk,TEXT_INPUT_START);
            is= isTextColourName(XMLUtilities.getAttributeValue(chunk.toString(),isInputField?ATTR_TEXT_DESCRIPTION:ATTR_COLUMN_NAME));
        }
        return is;
    }

    private static boolean isBarcodeName(String fieldName) {
        return FieldParser.isBarcodeField(fieldName);
    }
    
    private static boolean isQRName(String fieldName) {
        return FieldParser.isQRCodeField(fieldName);
    }    
    
    private static boolean isBarcodeTag(TextBuffer chunk) {
        boolean is=false;
        if(chunk!=null&&isFieldElement(chunk)) {
            boolean isInputField=startsTag(chunk,TEXT_INPUT_START);
            is= isBarcodeName(XMLUtilities.getAttributeValue(chunk.toString(),isInputField?ATTR_TEXT_DESCRIPTION:ATTR_COLUMN_NAME));
        }
        return is;
    }

    private static boolean isQRTag(TextBuffer chunk) {
        boolean is=false;
        if(chunk!=null&&isFieldElement(chunk)) {
            boolean isInputField=startsTag(chunk,TEXT_INPUT_START);
            is= isQRName(XMLUtilities.getAttributeValue(chunk.toString(),isInputField?ATTR_TEXT_DESCRIPTION:ATTR_COLUMN_NAME));
        }
        return is;
    }    
    
    private static boolean isNoTableAltName(String fieldName) {
        return "noTableRowAlternate".equals(fieldName);
    }
    
    private static boolean isSectionEndName(String fieldName) {
        return fieldName!=null&&fieldName.startsWith(FieldParser.DM_SECTION_END_PREFIX);
    }
    
    private static boolean isSectionEndTag(TextBuffer chunk) {
        boolean is=false;
        if(chunk!=null&&isFieldElement(chunk)) {
            boolean isInputField=startsTag(chunk,TEXT_INPUT_START);
            is= isSectionEndName(XMLUtilities.getAttributeValue(chunk.toString(),isInputField?ATTR_TEXT_DESCRIPTION:ATTR_COLUMN_NAME));
        }
        return is;
    }        
    
    private static boolean isFieldElement(TextBuffer chunk) {
        return startsTag(chunk,DATABASE_DISPLAY_START)||startsTag(chunk,TEXT_INPUT_START);
    }

    // list styles to be copied into styles.xml
    private TextBuffer stylesToPromote;

    @Override
    public TextBuffer getStylesToPromoteToStylesXml() {
        return stylesToPromote;
    }

    @Override
    public void setStylesToPromoteToStylesXml(TextBuffer finalStyles) {
        this.stylesToPromote = finalStyles;
    }

    /**
     * Styles of interest by name, filled from list-style tags and from blank entries for reset
     * lists; a list style whose name is already present is stored again when it is met.
     */
    private ListStyles listStyles;

    @Override
    public ListStyles getListStylesOfInterest() {
        return this.listStyles;
    }

    @Override
    public void setListStylesOfInterest(ListStyles listStyles) {
        this.listStyles = listStyles;
    }
    
    /**
     * Copies the window and removes field close tags, whitespace-only text and text belonging to
     * fields. The drop state is set to ambiguousAnswer by a field close and to its inverse by a
     * field open. For the history (false, true), an earlier field's close turns dropping on and
     * its open turns it off. For an element field's future (true, false), its own text is dropped
     * until its close.
     */
    private static ODFContentAnalyzer.BufferedElementList cloneAndStrip(ODFContentAnalyzer.BufferedElementList list,boolean originalAnswer,boolean ambiguousAnswer) {
        ODFContentAnalyzer.BufferedElementList listClone=new ODFContentAnalyzer.BufferedElementList(list);
        // strip field end tags, field text and white space
        Iterator it=listClone.iterator();
        boolean ambiguous=originalAnswer;
        while(it.hasNext()) {
            ODFContentAnalyzer.BufferedElement e=(ODFContentAnalyzer.BufferedElement)it.next();
            if(e.isTag) {
                if(endsTag(e.data,DATABASE_DISPLAY_END)||endsTag(e.data,TEXT_INPUT_END)) {
                    ambiguous=ambiguousAnswer;
                    it.remove();
                } else if(startsTag(e.data,DATABASE_DISPLAY_START)||startsTag(e.data,TEXT_INPUT_START)) {    
                    ambiguous=!ambiguousAnswer;
                }
            } else {
                boolean dropElement=false;
                if(ambiguous) {
                    it.remove();
                    dropElement=true;
                }
                
                if(!dropElement) {
                    // drop white space...
                    boolean hasContent=false;
                    for(int i=0,size=e.data.length();i<size;i++) {
                        if(!Character.isWhitespace(e.data.charAt(i))) {
                            hasContent=true;
                            break;
                        }
                    }
                    if(!hasContent) {
                        it.remove();
                    }
                }
            }
        }
        return listClone;
    }
    
    private static boolean removeEntry(List reference,Object entry) {
        // removes the first null, or else the last equal entry
        if(entry==null) {
            for(int i=0;i<reference.size();i++) {
                if(reference.get(i)==null) {
                    reference.remove(i);
                    return true;
                }
            }
            return false;            
        }
        for(int i=reference.size();i-->0;) {
            if(entry.equals(reference.get(i))) {
                reference.remove(i); 
                return true;
            }
        }
        return false;
    }
    
    /**
     * The range of a paragraph or heading to skip, together with that element's context.
     */
    private static class SkipRange {
        final XMLContext context;
        final long startIdx;
        final long endIdx;
        public SkipRange(XMLContext context,long startIdx,long endIdx) {
            this.context=context;
            this.startIdx=startIdx;
            this.endIdx=endIdx;
        }
    }    

    /**
     * Prefixes are tested in the order shown and the first match wins. No match, or a null name,
     * gives an unprefixed result whose prefix and scaling are null.
     */
    private static class ImageNameInfo {
        private final boolean prefixed;
        private final String prefix;
        private final ImageScalingDefault scaling;
        private ImageNameInfo(boolean prefixed,String prefix,ImageScalingDefault scaling) {
            this.prefixed=prefixed;
            this.prefix=prefix;
            this.scaling=scaling;
        }
        public boolean isPrefixed() {
            return prefixed;
        }
        public String prefix() {
            return prefix;
        }
        public ImageScalingDefault scaling() {
            return scaling;
        }
        public static ImageNameInfo parse(String imageName) {
            if(imageName==null) {
                return new ImageNameInfo(false,null,null);
            }
            if(imageName.startsWith(BOOKMARK_PREFIX)) {
                return new ImageNameInfo(true,BOOKMARK_PREFIX,ImageScalingDefault.SYSTEM_SETTINGS);
            } else if(imageName.startsWith(BOOKMARK_PREFIX_DEFAULT)) {
                return new ImageNameInfo(true,BOOKMARK_PREFIX_DEFAULT,ImageScalingDefault.SYSTEM_SETTINGS);
            } else if(imageName.startsWith(BOOKMARK_PREFIX_STRETCH)) {
                return new ImageNameInfo(true,BOOKMARK_PREFIX_STRETCH,ImageScalingDefault.STRETCH);
            } else if(imageName.startsWith(BOOKMARK_PREFIX_FIT)) {
                return new ImageNameInfo(true,BOOKMARK_PREFIX_FIT,ImageScalingDefault.FIT);
            } else if(imageName.startsWith(BOOKMARK_PREFIX_QRCODE)) {
                return new ImageNameInfo(true,BOOKMARK_PREFIX_QRCODE,ImageScalingDefault.STRETCH);                
            } else {
                return new ImageNameInfo(false,null,null);
            }
        }
    }
    
    /**
     * A pair of alternative tag prefixes, such as table: and loext:. equals throws and points
     * callers to equalsEither, which compares a value with both forms.
     */
    public static class StringOption {
        private final String first;
        private final String second;
        public StringOption(String val1,String val2) {
            this.first=val1;
            this.second=val2;
        }
        @Override
        public boolean equals(Object other) {
            throw new IllegalStateException("Use equalsEither() instead");
        }
        public boolean equalsEither(String value) {
            return first.equals(value)||second.equals(value);
        }
    }
    
    private String stripCopySuffix(String value) {
        // in styles, drop a " Copy ..." suffix from image names
        if(this.adjustManufacturedCopies&&this.contentFile.isStyles()) {
            // For example, "img_logo Copy 2" becomes "img_logo".
            int copyIdx=value.indexOf(" Copy ");
            boolean isCopy=copyIdx!=-1;           
            if(isCopy) {
                value=value.substring(0,copyIdx);
            }
        } 
        return value;
    }

    /**
     * Builds an id from "list", the counter value and "dm", padded with random letters and digits
     * to 20 characters; counter 5 gives list5dm plus 13 random characters. The counter starts at
     * Integer.MAX_VALUE - 3, and after MAX_VALUE is handed out it is set to 1, so the fifth id
     * uses 1.
     */
    private static String generateListId() {
        String ALPHA_NUMERICS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

        int next = ODFHandlerObfImpl.listIdCounter.getAndIncrement();
        if (next == Integer.MAX_VALUE) {
            ODFHandlerObfImpl.listIdCounter.set(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("list").append(next).append("dm");
        int size = 20;
        Random rd = new Random();
        while (sb.length() < size) {
            sb.append(ALPHA_NUMERICS.charAt((int) (rd.nextFloat() * ALPHA_NUMERICS.length())));
        }
        return sb.toString();
    }

    /**
     * Id of the latest list start that had an id; a list with continue-numbering follows this
     * list.
     */
    private String currentListId;
    /**
     * Null when plain-text fields are off; every use is guarded by plainTextEnabled or a null
     * check.
     */
    private final PlainTextFieldCollector plainTextCollector;

    /**
     * Comment skip ranges from contentChunk; finish merges them and removes the sections they
     * cover.
     */
    private final List<SimpleTemplateSkipSection> skipSections = new ArrayList<SimpleTemplateSkipSection>();

    /**
     * Set when a noTableRowAlternate field appears outside every table, and passed to each
     * TableAnalyzer run.
     */
    private boolean noTableRowAlternateOutsideTable;
    /**
     * Parsed barcode fields awaiting image linking in finish; stays null until the first barcode
     * field.
     */
    private List barcodeFields=null;
    
    /**
     * Continuation links between lists, handed to the analysis at the end of finish.
     */
    private final ListTree listTree = new ListTree();
}
