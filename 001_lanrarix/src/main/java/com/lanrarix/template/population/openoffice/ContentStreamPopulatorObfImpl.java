/*
 * Populates the XML content stream of an ODF template by copying the template input to the output
 * through a StreamTransferer. It is guided by the section tree from a TemplateAnalysis: each
 * section is copied (streamTo), dropped (skipTo) or replaced with generated markup, in document
 * order. populate drives the walk and populateSection dispatches on the section kind. resolveTerms
 * walks name terms (with variables, ranges, sorting, filtering and grouping) and hands each final
 * value to a ValueResolver that writes a field, writes an image, runs a repeat, or returns a
 * string or boolean. Cell, border and text-colour styles found along the way are collected in
 * DynamicStyleManager and written into the automatic-styles area at the end. Problems go through
 * reportError, which either throws or writes a styled marker with an optional footnote.
 */
package com.lanrarix.template.population.openoffice;
import com.lanrarix.SystemManager;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.MasterPageStyleSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.NonSteppingRangeIterator;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.PopulationTemplateCoordinateInjectionSection;
import com.lanrarix.template.analysis.RangeIteratorException;
import com.lanrarix.template.analysis.SetFieldTextColourOverrideSection;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleImageLinkSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.SingleLineSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.StepNRangeIterator;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.SubTemplateDefaultParagraphStyleSection;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.template.analysis.TextWritableSafeAreas;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.list.ListStyle;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.analysis.openoffice.expression.ExpressionFunctionException;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.analysis.sorting.SortDescription;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProvisionNotFoundException;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationListResetInfo;
import com.lanrarix.template.population.PopulationSettings;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.ReflectiveDataProvider;
import com.lanrarix.template.population.RenderedListTracker;
import com.lanrarix.template.population.RepeatingSectionGroups;
import com.lanrarix.template.population.TemplateMergeCoordinate;
import com.lanrarix.template.population.openoffice.sort.RepeatingSectionSortComparator;
import com.lanrarix.template.population.openoffice.sort.RepeatingSectionSortFactory;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.population.render.FieldDetails;
import com.lanrarix.template.population.render.FieldRenderer;
import com.lanrarix.template.population.render.FieldRendererException;
import com.lanrarix.template.population.render.RenderedField;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.population.render.VersionDumper;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateRootContextSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.A;
import com.lanrarix.util.B;
import com.lanrarix.util.Base62Util;
import com.lanrarix.util.C;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.DataProviderUtilities;
import com.lanrarix.util.DefaultDateFormatPropertyValueProcessor;
import com.lanrarix.util.EngineDetails;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.HtmlUtilities;
import com.lanrarix.util.ImageUtilities;
import com.lanrarix.util.MultipleStringReplacer;
import com.lanrarix.util.O;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.image.ExifOrientationApplicationException;
import com.lanrarix.util.image.ImageInfoProvider;
import com.lanrarix.util.image.MetafileImageInfo;
import com.lanrarix.util.image.PdfAwareImageInfo;
import com.lanrarix.util.image.SvgAwareImageInfo;
import com.lanrarix.util.image.WebPAwareImageInfo;
import com.lanrarix.util.pipeline.TaskException;
import com.lanrarix.util.thirdparty.ImageInfo;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One instance handles one content stream: populate is meant to run once, because it cleans up the
 * StreamTransferer in its finally block. Per-run state lives in instance fields: the footnote
 * count, the error flag, deferred output, cell colours and the frame counter.
 */
public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {
	//cell background colours, taken when the cell style is written
	private static class CellColours {
		/**
		 * Maps a table cell to a background colour chosen while the cell's buffered content was
		 * being written, either by a renderer or by a leading bgcolor tag. The cell style name is
		 * written only after that content, so the colour can still be picked up.
		 */
		private HashMap<SimpleTemplateTableCell, String> colourByCell = new HashMap<SimpleTemplateTableCell, String>();

		/**
		 * Removes the entry as it is read, so a colour applies to one rendering of the cell only
		 * and does not carry over to the next repeated row that reuses the same cell section.
		 */
		public String takeColour(SimpleTemplateTableCell cell) {
			return colourByCell.remove(cell);
		}

		public void putColour(SimpleTemplateTableCell cell, String backgroundColour) {
			colourByCell.put(cell, backgroundColour);
		}
	}

	/**
	 * Holds the result of the class signature check made once at class load: the classes checked,
	 * the expected entries per class, the hashes computed for them, and two summary flags.
	 */
	private static class _A {

		private final Class[] E;
		private final Map<Class, List<_J>> B;
		private final List<String> C;
		/**
		 * True when the number of entries that matched a computed hash equals the number of
		 * classes checked; ė is read from this flag.
		 */
		private final boolean A;
		/**
		 * True when the number of matches on entries whose flag is set equals the number of
		 * classes checked; A(Boolean) also requires this flag when its argument is false.
		 */
		private final boolean D;

		public _A(Class[] classes,
				Map<Class, List<_J>> signaturesByClass,
				List<String> computedHashes, boolean allMatched, boolean allObfuscated) {
			super();
			this.E = classes;
			this.B = signaturesByClass;
			this.C = computedHashes;
			this.A = allMatched;
			this.D = allObfuscated;
		}

	}

	/**
	 * The same literal prefix is built inline when sub-template and HTML bookmarks are named in
	 * populateSection, so both forms produce names such as "dmSubT417T3".
	 */
	public static final String SUB_TEMPLATE_BOOKMARK_PREFIX = "dmSubT";

	/**
	 * When false (the default when the property is absent is whatever DMProperties.getBoolean
	 * returns), the bookmark start and end markup around fields and dynamic images is skipped
	 * instead of being copied to the output.
	 */
	private static final boolean RETAIN_BOOKMARKS = DMProperties.getBoolean("lanrarix.populator.bookmarks.retain");

	/**
	 * Enables newline handling in encodeText. When it is off, newline characters from data reach
	 * the XML unchanged.
	 */
	private static final boolean REPLACE_FIELD_NEWLINES = DMProperties.getBoolean("lanrarix.populator.field.newline.replace", true);

	private static final boolean PROCESS_FIELD_SPACES = DMProperties.getBoolean("lanrarix.populator.field.spaces.process", true);

	/**
	 * When active, every newline form in field data is replaced with
	 * SPECIFIED_NEWLINE_REPLACEMENT. This takes priority over the paragraph close-and-reopen
	 * replacement that encodeText otherwise builds from the field's heading sequences.
	 */
	private static final boolean SPECIFIED_NEWLINE_REPLACEMENT_ACTIVE = DMProperties.getBoolean("lanrarix.populator.field.newline.replace.specified.active", false);

	private static final String SPECIFIED_NEWLINE_REPLACEMENT = DMProperties.getString("lanrarix.populator.field.newline.replace.specified.value");

	/**
	 * Each of the three line-end forms ("\r\n", "\r", "\n") maps to the same configured
	 * replacement text.
	 */
	private static final MultipleStringReplacer SPECIFIED_NEWLINE_REPLACER = new MultipleStringReplacer(new String[][] { { "\r\n", SPECIFIED_NEWLINE_REPLACEMENT }, {
		"\r", SPECIFIED_NEWLINE_REPLACEMENT }, { "\n", SPECIFIED_NEWLINE_REPLACEMENT } });

	/**
	 * Caches newline replacers keyed by the opening paragraph/heading sequence, plus any open
	 * markup, that encodeText builds. Soft references let the JVM reclaim entries under memory
	 * pressure; a cleared entry is simply rebuilt on the next use.
	 */
	private static final HashMap<String, SoftReference<MultipleStringReplacer>> NEWLINE_REPLACER_CACHE = new HashMap<String, SoftReference<MultipleStringReplacer>>();

	private static final boolean DUMP_VERSIONS_ENABLED = DMProperties.getBoolean("lanrarix.populator.field.dumpVersions.enabled", true);

	private static final String DEFERRED_WRITE_WARN_THRESHOLD_PROPERTY = "lanrarix.populator.deferredwrite.threshold.warn";

	/**
	 * A buffered table cell whose template length exceeds this value logs a warning but is still
	 * processed.
	 */
	private static final int DEFERRED_WRITE_WARN_THRESHOLD = DMProperties.getInt("lanrarix.populator.deferredwrite.threshold.warn");

	private static final String DEFERRED_WRITE_ABORT_THRESHOLD_PROPERTY = "lanrarix.populator.deferredwrite.threshold.abort";

	/**
	 * A buffered table cell whose template length exceeds this value stops population with an
	 * IllegalStateException. The abort check runs before the warning check, so a cell over both
	 * limits only aborts.
	 */
	private static final int DEFERRED_WRITE_ABORT_THRESHOLD = DMProperties.getInt(DEFERRED_WRITE_ABORT_THRESHOLD_PROPERTY);

	/**
	 * The configured maximum is capped at 30. For example, a property of 50 gives 30, and an
	 * absent property gives 10. writeError compares it with footnoteCount.
	 */
	private static final int MAX_ERRORS = Math.min(DMProperties.getInt("lanrarix.populator.error.maxErrors", 10), 30);

	private static final String MAX_DEPTH_PROPERTY = "lanrarix.populator.depth.max";

	/**
	 * Limits how deep resolveTerms may recurse through variable expansion and nested terms; at the
	 * limit, "Recursed too deep." is reported and null is returned.
	 */
	private static final int MAX_DEPTH = DMProperties.getInt(MAX_DEPTH_PROPERTY, 100);

	/**
	 * When true, a "<text:s/>" space element is written just before each sub-template or HTML
	 * insertion bookmark.
	 */
	private static final boolean INSERT_MAGIC_SPACE = DMProperties.getBoolean("lanrarix.populator.merge.insertMagicSpace", true);

	/**
	 * Enables the trailing buffer that populate installs for sub-templates merged at a non-zero
	 * coordinate; its captured tail is scanned for emptiness afterwards.
	 */
	private static final boolean SUB_TEMPLATE_TRAIL_BUFFER_ENABLED = DMProperties.getBoolean("lanrarix.populator.merge.subTemplate.trailBuffer.enabled", true);

	private static final int SUB_TEMPLATE_TRAIL_BUFFER_SIZE = DMProperties.getInt("lanrarix.populator.merge.subTemplate.trailBuffer.size", 1024);

	/**
	 * Prefix of the per-column variables that RepeatResolver creates. With the default "$i" and a
	 * step size of 3, they are $i1, $i2 and $i3.
	 */
	private static final String REPEATING_VARIABLE_PREFIX = DMProperties.getString("lanrarix.analyzer.repeating.variablePrefix", "$i");

	/**
	 * Surrounds the field name in the exception message thrown by reportError when errors are
	 * fatal.
	 */
	private static final String PLAIN_TEXT_FIELD_PREFIX = DMProperties.getString("lanrarix.analyzer.field.plainText.prefix");

	private static final String PLAIN_TEXT_FIELD_SUFFIX = DMProperties.getString("lanrarix.analyzer.field.plainText.suffix");

	/**
	 * Upper bound for the size an artificial array directive may request;
	 * evaluateArtificialArraySize rejects anything outside 0 to this value.
	 */
	private static final int MAX_FUNCTION_ARRAY_LENGTH = DMProperties.getInt("lanrarix.populator.functions.arrays.maxLen", 10000);

	/**
	 * When enabled, writeImage checks images for EXIF orientation and may replace the image with a
	 * reoriented copy.
	 */
	private final boolean processExifDataEnabled = DMProperties.getBoolean("lanrarix.populator.image.processExifData.enabled", false);

	/**
	 * When true, the HTML looked up for an HTML injection field gets a "<p>repairme</p>" paragraph
	 * put into its body before it is stored.
	 */
	private static final boolean HTML_INJECTION_INSERT_DUMMY_PARA = DMProperties.getBoolean("lanrarix.populator.html.injection.insertDummyPara", true);

	private static final String REPAIRME_TEXT = "repairme";

	private static final String REPAIRME_PARAGRAPH = "<p>" + REPAIRME_TEXT + "</p>";

	static final String l = "<text:p text:style-name=\"Standard\"></text:p>";

	static final String n = "<text:p text:style-name=\"Standard\"></text:p>";

	private static final char BOLD_TAG_UPPER = 'B';

	private static final char BOLD_TAG_LOWER = 'b';

	private static final char ITALIC_TAG_UPPER = 'I';

	private static final char ITALIC_TAG_LOWER = 'i';

	private static final char UNDERLINE_TAG_UPPER = 'U';

	private static final char UNDERLINE_TAG_LOWER = 'u';

	private static final Pattern MARKUP_TAG_PATTERN = Pattern.compile("</{0,1}[BbIiUu]+>");

	private static String doubleQuoteRegex = "[\"\u201C\u201D]";

	/**
	 * Matches a bgcolor tag at the very start of the text, with straight or curly double quotes
	 * and a value starting with '#', for example <bgcolor="#00ff00">. An optional trailing '/'
	 * before '>' is accepted.
	 */
	private static final Pattern BGCOLOR_TAG_PATTERN = Pattern.compile("^<[Bb][Gg][Cc][Oo][Ll][Oo][Rr]\\s*=\\s*" + doubleQuoteRegex + "#[A-z0-9]+" + doubleQuoteRegex
			+ "\\s*[/]{0,1}>");

	/**
	 * Finds either straight or curly double quotes; stripBgcolorTag uses it to find the quotes
	 * around the colour value.
	 */
	private static final Pattern DOUBLE_QUOTE_PATTERN = Pattern.compile(doubleQuoteRegex);

	private static final String BAD_CHAR_FILTER_PROPERTY = "lanrarix.populator.data.filter.badCharFilter";

	private final String badCharFilter = DMProperties.getString("lanrarix.populator.data.filter.badCharFilter");

	/**
	 * Compiled from badCharFilter in the constructor, or null when the property is unset, blank or
	 * not a valid regex. encodeText removes every match from the already escaped output.
	 */
	private final Pattern badCharFilterPattern;

	/**
	 * These three arrays wrap a hyperlink field as LINK_OPEN_START + location + LINK_OPEN_END +
	 * link text + LINK_CLOSE.
	 */
	private static final char[] LINK_OPEN_START = "<text:a xlink:type=\"simple\" xlink:href=\"".toCharArray();

	private static final char[] LINK_OPEN_END = "\" office:name=\"dmlink\">".toCharArray();

	private static final char[] LINK_CLOSE = "</text:a>".toCharArray();

	/**
	 * Read once per instance. readDefaultImageScaling turns an unset property and a
	 * SYSTEM_SETTINGS value into STRETCH, so this field never defers further.
	 */
	private final ImageScalingDefault defaultImageScaling = readDefaultImageScaling();

	private static final TemplateVariable TOP_VARIABLE = new TemplateVariable("top", false, true);

	private static final TemplateVariable ROOT_VARIABLE = new TemplateVariable("root", false, true);

	static final TemplateVariable THIS_VARIABLE = new TemplateVariable("this", false, true);

	private static final TemplateVariable CURRENT_VARIABLE = new TemplateVariable("current", false, true);

	private static final TemplateVariable PARENT_VARIABLE = new TemplateVariable("parent", false, true);

	private static final TemplateVariable IDX_VARIABLE = new TemplateVariable("idx", false);

	private static final TemplateVariable NUM_VARIABLE = new TemplateVariable("num", false);

	private static final TemplateVariable ITEMIDX_VARIABLE = new TemplateVariable("itemidx", false);

	private static final TemplateVariable ITEMNUM_VARIABLE = new TemplateVariable("itemnum", false);

	private static final TemplateVariable SIZE_VARIABLE = new TemplateVariable("size", false);

	private static final TemplateVariable ROWNUM_VARIABLE = new TemplateVariable("rownum", false);

	private static final TemplateVariable ROWIDX_VARIABLE = new TemplateVariable("rowidx", false);

	private static final TemplateVariable NL_VARIABLE = new TemplateVariable("nl", true);

	private static final TemplateVariable NOW_MS_VARIABLE = new TemplateVariable("nowMS", true);

	private static final TemplateVariable NOW_UTC_VARIABLE = new TemplateVariable("nowUTC", true);

	private static final TemplateVariable GROUP_ITEMS_VARIABLE = new TemplateVariable("groupItems", false);

	private static final TemplateVariable GROUP_KEY_VARIABLE = new TemplateVariable("groupKey", false);

	private static final String DATE_DEFAULT_NOW_UTC_FORMAT = DMProperties.getString("lanrarix.renderer.dateDefaultNowUTCFormat",
		DefaultDateFormatPropertyValueProcessor.getInstance());

	private static final TemplateVariable NOW_UTC_FORMAT_VARIABLE = new TemplateVariable("nowUTCFormat", true);

	private static final TemplateVariable QUOT_VARIABLE = new TemplateVariable("quot", true);

	private static final TemplateVariable TEMPLATE_NAME_VARIABLE = new TemplateVariable("templateName", true);

	private static final TemplateVariable TEMPLATE_PATH_VARIABLE = new TemplateVariable("templatePath", true);

	private static final TemplateVariable TEMPLATE_FOLDER_VARIABLE = new TemplateVariable("templateFolder", true);

	/**
	 * Registry of the reserved variable names. assignVariable checks it before allowing an
	 * assignment, findVariable and resolveValueAndContext resolve these names specially, and
	 * isBuiltInVariable answers name queries against it.
	 */
	private static TemplateVariablesMap builtInVariables = new TemplateVariablesMap();

  static {
    builtInVariables.add(TOP_VARIABLE);
    builtInVariables.add(ROOT_VARIABLE);
    builtInVariables.add(THIS_VARIABLE);
    builtInVariables.add(CURRENT_VARIABLE);
    builtInVariables.add(PARENT_VARIABLE);
    builtInVariables.add(IDX_VARIABLE);
    builtInVariables.add(NUM_VARIABLE);
    builtInVariables.add(ITEMNUM_VARIABLE);
    builtInVariables.add(ITEMIDX_VARIABLE);
    builtInVariables.add(SIZE_VARIABLE);
    builtInVariables.add(ROWNUM_VARIABLE);
    builtInVariables.add(ROWIDX_VARIABLE);
    builtInVariables.add(NL_VARIABLE);
    builtInVariables.add(NOW_MS_VARIABLE);
    builtInVariables.add(NOW_UTC_VARIABLE);
    builtInVariables.add(NOW_UTC_FORMAT_VARIABLE);
    builtInVariables.add(QUOT_VARIABLE);
    builtInVariables.add(TEMPLATE_NAME_VARIABLE);
    builtInVariables.add(TEMPLATE_PATH_VARIABLE);
    builtInVariables.add(TEMPLATE_FOLDER_VARIABLE);
    builtInVariables.add(GROUP_ITEMS_VARIABLE);
    builtInVariables.add(GROUP_KEY_VARIABLE);
  }

  /**
   * When true, RepeatResolver also defines shorthand variables per column. For column 2 with the
   * default prefix, it defines $idx2 as "$i2.$idx", and likewise for num, itemidx and itemnum.
   */
  private static final boolean CREATE_SHORTHAND_VARS =
      DMProperties.getBoolean("lanrarix.analyzer.createShorthandVars", true);

  private static TemplateVariable[] shorthandVariables =
      new TemplateVariable[] { IDX_VARIABLE, NUM_VARIABLE, ITEMIDX_VARIABLE, ITEMNUM_VARIABLE };

  /**
   * Used as the right-hand side when RepeatResolver assigns each column variable ("$iN=" plus this
   * text), and as the marker assignFromTempVariable compares a temporary variable's single term
   * against.
   */
  private static final String THIS_VARIABLE_REFERENCE = "$" + THIS_VARIABLE;

  /**
   * The signature check runs once, when the class is first loaded, and its result is shared by
   * every instance.
   */
  private static final _A Ą = B();

  /**
   * When false, writeFieldValue blanks the text of every field, so documents are still produced
   * but field values are not written.
   */
  private static final boolean ė = Ą.A;

	/**
	 * Shared with the sub-template and HTML insertion steps, which add files to it. The number of
	 * files it holds is also used in bookmark names and to find the first file a sub-template task
	 * created.
	 */
	private final PopulatedFilesCollection populatedFiles;

	private static final String BOLD_STYLE_NAME = "FontBoldDM";

	private static final String BOLD_STYLE_XML = "<style:style style:name=\"" + BOLD_STYLE_NAME
			+ "\" style:family=\"text\"><style:text-properties fo:font-weight=\"bold\" style:font-weight-asian=\"bold\"/></style:style>";

  private static final char[] BOLD_SPAN_OPEN =
      "<text:span text:style-name=\"FontBoldDM\">".toCharArray();

  private static final char[] BOLD_SPAN_CLOSE = "</text:span>".toCharArray();

	private static final String ITALIC_STYLE_NAME = "FontItalicDM";

	private static final String ITALIC_STYLE_XML = "<style:style style:name=\"" + ITALIC_STYLE_NAME
			+ "\" style:family=\"text\"><style:text-properties fo:font-style=\"italic\" style:font-style-asian=\"italic\" "
			+ "style:font-style-complex=\"italic\"/></style:style>";

  private static final char[] ITALIC_SPAN_OPEN =
      "<text:span text:style-name=\"FontItalicDM\">".toCharArray();

  private static final char[] ITALIC_SPAN_CLOSE = "</text:span>".toCharArray();

	private static final String UNDERLINE_STYLE_NAME = "FontUnderlineDM";

	private static final String UNDERLINE_STYLE_XML = "<style:style style:name=\"" + UNDERLINE_STYLE_NAME
			+ "\" style:family=\"text\"><style:text-properties style:text-underline-style=\"solid\" "
			+ "style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\"/></style:style>";

  private static final char[] UNDERLINE_SPAN_OPEN =
      "<text:span text:style-name=\"FontUnderlineDM\">".toCharArray();

  private static final char[] UNDERLINE_SPAN_CLOSE = "</text:span>".toCharArray();

  /**
   * Declares the three span styles FontBoldDM, FontItalicDM and FontUnderlineDM in one block.
   * writeStyleDefinitions writes it, and the names match those used by the *_SPAN_OPEN arrays.
   */
  private static final char[] FONT_STYLES_XML = (
      "<style:style style:name=\"FontBoldDM\" style:family=\"text\">"
      + "<style:text-properties fo:font-weight=\"bold\" style:font-weight-asian=\"bold\"/></style:style>"
      + "<style:style style:name=\"FontItalicDM\" style:family=\"text\">"
      + "<style:text-properties fo:font-style=\"italic\" style:font-style-asian=\"italic\" style:font-style-complex=\"italic\"/></style:style>"
      + "<style:style style:name=\"FontUnderlineDM\" style:family=\"text\">"
      + "<style:text-properties style:text-underline-style=\"solid\" style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\"/></style:style>")
      .toCharArray();

  /**
   * Selects the page break markup for break fields. It also decides which of the two page-break
   * paragraph styles writeStyleDefinitions declares, so the two choices always agree.
   */
  private static final boolean PAGE_BREAK_FIELD_USES_BREAK_AFTER =
      DMProperties.getBoolean(
          "lanrarix.populator.pagebreak.field.use.breakafter", true);

	private static final String PAGE_BREAK_AFTER_STYLE_NAME = "DMPageBreakAfter";

  private static final char[] PAGE_BREAK_AFTER_STYLE_XML = ("<style:style style:name=\"DMPageBreakAfter\" style:family=\"paragraph\" "
      + "style:parent-style-name=\"Standard\"><style:paragraph-properties fo:break-after=\"page\"/></style:style>")
      .toCharArray();

  private static final char[] PAGE_BREAK_AFTER_PARAGRAPH = "<text:p text:style-name=\"DMPageBreakAfter\"/>"
      .toCharArray();

	private static final String PAGE_BREAK_BEFORE_STYLE_NAME = "DMPageBreakBefore";

  private static final char[] PAGE_BREAK_BEFORE_STYLE_XML = ("<style:style style:name=\"DMPageBreakBefore\" style:family=\"paragraph\" "
      + "style:parent-style-name=\"Standard\"><style:paragraph-properties fo:break-before=\"page\"/></style:style>")
      .toCharArray();

  private static final char[] PAGE_BREAK_BEFORE_PARAGRAPH = "<text:p text:style-name=\"DMPageBreakBefore\"/>"
      .toCharArray();

	private static final String COLUMN_BREAK_AFTER_STYLE_NAME = "DMColumnBreakAfter";

  private static final char[] COLUMN_BREAK_AFTER_STYLE_XML = ("<style:style style:name=\"DMColumnBreakAfter\" style:family=\"paragraph\" "
      + "style:parent-style-name=\"Standard\"><style:paragraph-properties fo:break-after=\"column\"/></style:style>")
      .toCharArray();

  private static final char[] COLUMN_BREAK_AFTER_PARAGRAPH = "<text:p text:style-name=\"DMColumnBreakAfter\"/>"
      .toCharArray();

  /**
   * Default "#ff0000". The colour is built into the TemplateErrorDM style used for error markers
   * and footnote text.
   */
  private static final String ERROR_FOOTNOTE_COLOUR = DMProperties.getString(
      "lanrarix.populator.error.footnote.colour", "#ff0000");

	private static final String ERROR_STYLE_NAME = "TemplateErrorDM";

  private static final char[] ERROR_STYLE_XML = ("<style:style style:name=\"TemplateErrorDM\" style:family=\"text\">"
      + "<style:text-properties fo:color=\""
      + ERROR_FOOTNOTE_COLOUR
      + "\" fo:font-weight=\"bold\" style:font-weight-asian=\"bold\" style:font-weight-complex=\"bold\"/>"
      + "</style:style>").toCharArray();

	private static final String ERROR_SPAN_OPEN = "<text:span text:style-name=\"" + ERROR_STYLE_NAME + "\">";

	private static final String ERROR_SPAN_CLOSE = "</text:span>";

  private static final char[] BOOKMARK_START_OPEN =
      "<text:bookmark-start text:name=\"".toCharArray();

  private static final char[] BOOKMARK_START_CLOSE = "\"/>".toCharArray();

  private static final char[] BOOKMARK_END_OPEN =
      "<text:bookmark-end text:name=\"".toCharArray();

  private static final char[] BOOKMARK_END_CLOSE = "\"/>".toCharArray();

	private static final int MAX_CHAR_VALUE = 0x0000FFFF;// max char value

	private static final int Ñ = 1000;

	/**
	 * Supplies the section tree, stream length, writable-area map, style data and list tree that
	 * drive the whole population.
	 */
	private final TemplateAnalysis analysis;// template analysis results

	private final DataProvider provider;// data provider

	private final boolean subDocument;

	/**
	 * Created anew at the start of populate. It collects pictures, variables, list styles and the
	 * flags returned to the caller.
	 */
	private ODFPopulationInformation populationInformation;

	private final StreamTransferer streamTransferer;// transfers portions of streams from a template input stream to an output stream

  /**
   * Static and shared by all instances. It only adds variety to picture paths in newPicturePath
   * and wraps around when it passes the short range.
   */
  private static short pictureCounter = 0;

	/**
	 * Set when the automatic-styles section is reached while dynamic styling is in use, and
	 * cleared at the end of populate. While it is set, it sits on the writer stack, so all later
	 * output goes to a temporary file until the derived styles are known.
	 */
	private TempFileWriter deferredOutput;

	/**
	 * Accumulates derived cell and text-colour styles during the run; populate writes them out
	 * once all deferred content is complete.
	 */
	private DynamicStyleManager dynamicStyleManager = new DynamicStyleManager();

	/**
	 * Created on the first buffered table cell. Renderers and bgcolor tags record colours in it
	 * only once it exists.
	 */
	private CellColours cellColours;

	/**
	 * Built on the first dynamic image and reused for later ones. setInput re-points it at each
	 * image file.
	 */
	private ImageInfoProvider imageInfoProvider;

	private final RendererRegistry rendererRegistry;// type specific object rendering

	private final TemplateIdentifier templateIdentifier;

	private final TemplateMergeCoordinate mergeCoordinate;

	/**
	 * When true, reportError throws a RuntimeException instead of writing an error marker into the
	 * document.
	 */
	private final boolean populationErrorsFatal;

	private final TemplateStore templateStore;

	private final ImageSupplier imageSupplier;

	private final ImageScalingDefault imageScaling;

	private final ConversionFormat[] conversionFormats;

	private final boolean processTextMarkup;

	private final Map populationOptions;

	private final ListStyles listStyles;

	private final PopulationSettings settings;

	/**
	 * Counts only errors written as footnotes. It is compared with MAX_ERRORS and numbers the
	 * footnote ids.
	 */
	private int footnoteCount = 0;

	/**
	 * Set by every reportError call and by a sub-template task that found errors; it is returned
	 * in populationInformation and suppresses the coordinator check in populateSection.
	 */
	private boolean errorsDetected = false;

	/**
	 * Incremented for each unique frame name, so two images from the same frame root still get
	 * different names within one run.
	 */
	private int frameNameCounter = 0;

	/**
	 * May start null and is created on the first list reset. It is passed on to sub-template tasks
	 * so that resets and continues work across templates.
	 */
	private PopulationListResetInfo listResetInfo;

	private RenderedListTracker listTracker;

	/**
	 * Captured once per populator, so startTimeUtc and every use of startTimeMillis within one run share the same instant.
	 */
	private final long startTimeMillis = System.currentTimeMillis();

	private final String startTimeUtc = formatUtcTime(startTimeMillis);

	/**
	 * Set when a blank paragraph was injected for a master-page correction section;
	 * EmptyDocumentScanner is told so it can discount that paragraph.
	 */
	private boolean leadingParaInjected;

	private boolean singleLineParaInjected;

	/**
	 * True when a colour style was handed in by the caller or when the analysis found a field
	 * style override. In either case, output after the automatic styles is deferred.
	 */
	private final boolean fieldStyleOverride;

	/**
	 * Not final: a SetFieldTextColourOverrideSection replaces it during the run. The current value
	 * is passed to later sub-templates and reported in populationInformation.
	 */
	private String fieldTextColourStyleName;

	private final EngineDetails converterEngineDetails = ConverterPool.getConverterEngineDetails();

	/**
	 * Construct a new {@code ContentStreamPopulatorObfImpl} using analysis results and input and output streams. The input stream is expected to
	 * represent a content stream from an ODF file in XML format. Use the analysis results to identify the regions of exclusion and the actions
	 * (replacements) required.
	 * 
	 * @param templateInput the input stream representing the content stream
	 * @param populatedOutput the place for the populated content stream
	 * @param analysis the results of the analysis
	 * @param provider a provider for data required to satisfy the analysis results
	 * @param rendererRegistry renders non primitive data items
	 */
	public ContentStreamPopulatorObfImpl(final InputStream templateInput, final OutputStream populatedOutput, final TemplateAnalysis analysis,
		final DataProvider provider, final RendererRegistry rendererRegistry, final boolean subDocument,
		final PopulatedFilesCollection populatedFiles, final TemplateIdentifier templateIdentifier,
		final TemplateMergeCoordinate mergeCoordinate, final boolean populationErrorsFatal, final TemplateStore templateStore,
		final ImageSupplier imageSupplier, final ImageScalingDefault imageScaling, final ConversionFormat[] conversionFormats,
		final boolean processTextMarkup, final Map populationOptions, final ListStyles listStyles, final RenderedListTracker listTracker,
		final PopulationListResetInfo listResetInfo, final PopulationSettings settings, final String fieldTextColourStyleName) {
		// Plain assignments of collaborators. The encoded reader and writer are built next, and
		// defaults are filled in for a missing renderer registry and list tracker.
		this.analysis = analysis;
		this.provider = provider;
		// Both the template input and the populated output are read and written as UTF-8, matching
		// the XML content stream; the transferer copies characters between them.
		this.streamTransferer = new StreamTransferer(new InputStreamReader(templateInput, Charset.forName("UTF-8")), new OutputStreamWriter(
			populatedOutput, Charset.forName("UTF-8")));
		this.rendererRegistry = rendererRegistry == null ? new RendererRegistry() : rendererRegistry;
		this.subDocument = subDocument;
		this.populatedFiles = populatedFiles;
		this.templateIdentifier = templateIdentifier;
		this.mergeCoordinate = mergeCoordinate;
		this.populationErrorsFatal = populationErrorsFatal;
		this.templateStore = templateStore;
		this.imageSupplier = imageSupplier;
		this.imageScaling = imageScaling;
		// The pattern is compiled once here. A syntax error is logged and leaves the filter off
		// rather than failing construction.
		Pattern pattern = null;
		// A null, empty or whitespace-only property leaves the filter off (badCharFilterPattern stays null).
		if (badCharFilter != null && !"".equals(badCharFilter.trim())) {
			try {
				pattern = Pattern.compile(badCharFilter);
			} catch (final PatternSyntaxException patternException) {
				log.error("Bad pattern for property [" + BAD_CHAR_FILTER_PROPERTY + "] value=[" + badCharFilter + "]." + "  Filter disabled.",
					patternException);
			}
		}
		badCharFilterPattern = pattern;
		this.conversionFormats = conversionFormats;
		this.processTextMarkup = processTextMarkup;
		this.populationOptions = populationOptions;
		this.listStyles = listStyles;
		this.listTracker = listTracker == null ? new RenderedListTracker() : listTracker;
		this.listResetInfo = listResetInfo;
		this.settings = settings;
		// A colour style handed down from a parent populator forces the override path even if this
		// template's own analysis has no override.
		fieldStyleOverride = fieldTextColourStyleName != null ? true : analysis.hasFieldStyleOverride();
		this.fieldTextColourStyleName = fieldTextColourStyleName;
		// Registers the inherited colour style so its definition is written into this stream too.
		// The colour is recovered from the text after the last underscore, so
		// "DMTextColourOverride_ff0000" gives "#ff0000".
		if (fieldTextColourStyleName != null) {
			dynamicStyleManager.addTextColourStyle(fieldTextColourStyleName);
		}
	}

	/**
	 * Runs the whole population: it walks the sections (or only the error sections), writes the
	 * deferred styles and content, copies the rest of the input, and returns what was gathered.
	 * The transferer is cleaned up even if population throws.
	 */
	public ODFPopulationInformation populate(PopulationContext context) throws IOException {
		try {
			populationInformation = new ODFPopulationInformation();
			// a sub-template merged away from the origin keeps a trailing buffer so its output can be checked for emptiness
			if (SUB_TEMPLATE_TRAIL_BUFFER_ENABLED && !subDocument && mergeCoordinate != null && (mergeCoordinate.getXCoord() != 0 || mergeCoordinate.getYCoord() != 0)) {
				// The buffer keeps the last SUB_TEMPLATE_TRAIL_BUFFER_SIZE characters written,
				// which are scanned at the end to decide whether the sub-document came out empty.
				streamTransferer.setTrailingBufferProcessor(new TrailingBufferProcessor(SUB_TEMPLATE_TRAIL_BUFFER_SIZE));
			}
			// If the analysis recorded template errors, no data is populated. Only the children of
			// the first top-level section are walked, writing error markers and copying everything
			// else.
			if (analysis.hasTemplateErrors()) {
				renderErrorSections(analysis.getSections()[0].getSubSections());
			} else {
				// A caller may pass an existing context. Otherwise a new one is built from this
				// populator's provider and options.
				if (context == null) {
					context = new PopulationContext(provider, populationOptions);
				}
				populateSections(analysis.getSections(), context);
				populationInformation.setPopulationVariables(context.populationVariables);
			}
			if (deferredOutput != null) {
				// The writer is popped first, so the style output and deferredOutput's content go to the writer
				// underneath rather than into the pushed one.
				streamTransferer.popWriter();
				// The dynamic styles are written to the real writer first, right where the
				// automatic-styles section was reached. They are followed by everything that had
				// been diverted to the temporary file, so each derived style is declared before
				// the content that uses it.
				dynamicStyleManager.writeStyles(streamTransferer);
				deferredOutput.copyTo(streamTransferer.getWriter());
				// Closing deletes the temporary file; the field is cleared so the block cannot run
				// twice.
				deferredOutput.close();
				deferredOutput = null;
			}
			// Copies the input up to the length the analysis covered. Anything left after that is
			// handled by streamToEnd, and a non-zero count is only logged.
			streamTransferer.streamTo(analysis.getLength());
			final long streamToEnd = streamTransferer.streamToEnd();
			if (streamToEnd != 0L) {
				log.warn("Extra data in template after analysis, bytes:" + streamToEnd);
			}
			streamTransferer.flush();
			populationInformation.setErrorsDetected(errorsDetected);
			populationInformation.setListStyles(listStyles);
			populationInformation.setFieldTextColourOverrideStyleName(fieldTextColourStyleName);
			if (streamTransferer.getTrailingBufferProcessor() != null) {
				try {
					// Only present when the trailing buffer was installed above. The
					// injected-paragraph flags let the scanner ignore paragraphs that this
					// populator added itself.
					populationInformation.setEmptyDocumentCreated(EmptyDocumentScanner.isEmptyDocument(streamTransferer.getTrailingBufferProcessor().get(), leadingParaInjected, singleLineParaInjected));
				} catch (final TemplateParseException parseException) {
					throw new IOException("Unable to scan sub document for content", parseException);
				}
			}
			return populationInformation;
		} finally {
			// Runs on success and failure. The collector's state is cleared so a failure recorded
			// during this run is not seen by later work.
			StreamTransferer.cleanup(streamTransferer);
			DataProvisionMetaDataCollector.clear();
		}
	}

	/**
	 * Error-only mode: each TemplateErrorSection's text is replaced by an error marker, the
	 * automatic-styles section gets the style definitions the markers need, and every other
	 * section is copied unchanged.
	 */
	private void renderErrorSections(final TemplateSection[] sections) throws IOException {
		for (int index = 0; index < sections.length; index++) {
			if (sections[index] instanceof TemplateErrorSection) {
				final TemplateErrorSection section = (TemplateErrorSection) sections[index];
				streamTransferer.streamTo(section.getStartIndex());
				if (section.isOutsideParagraph()) {}
				reportError(section);
				if (section.isOutsideParagraph()) {}
				// Skips past the erroneous field text, so the marker written by reportError takes
				// its place.
				streamTransferer.skipTo(section.getEndIndex() + 1L);
			} else if (sections[index] instanceof StyleInsertionSection
				&& ((StyleInsertionSection) sections[index]).isAutomaticStylesSection()) {
				streamTransferer.streamTo(sections[index].getEndIndex() + 1L);
				writeStyleDefinitions(sections[index]);
			} else {
				streamTransferer.streamTo(sections[index].getEndIndex() + 1L);
			}
		}
	}

	/**
	 * Covers the whole array. A null array gives last = 0, but the inner method checks for null
	 * before looping.
	 */
	private boolean populateSections(final TemplateSection[] sections, final PopulationContext context) throws IOException {
		return populateSections(sections, context, 0, sections == null ? 0 : sections.length - 1);
	}

	/**
	 * Returns true if any section in the range produced content. A new ConditionState per call
	 * means an if/else-if/else chain is tracked only among siblings of the same list.
	 */
	private boolean populateSections(final TemplateSection[] sections, final PopulationContext context, final int first, final int last) throws IOException {
		boolean result = false;
		if (sections != null) {
			final ConditionState state = new ConditionState();
			for (int index = first; index <= last; index++) {
				result |= populateSection(sections[index], context, state);
			}
		}
		return result;
	}

	/**
	 * noBranchTaken is set at each conditional start and cleared once a branch of the chain is
	 * included. Later else-if and else parts are considered only while it is still true.
	 */
	private static class ConditionState {
		private boolean noBranchTaken; 
	}

	/**
	 * Dispatches on the section kind. Root, skip, column and break sections return early. Several
	 * correction and setting checks are independent ifs that may all apply before the main chain
	 * for references, cells, style sections, conditionals, HTML, colour overrides, containers and
	 * leaves. Each branch first copies input up to the section start, then copies, skips or
	 * replaces the section body.
	 */
	private boolean populateSection(TemplateSection section, PopulationContext context, ConditionState conditionState) throws IOException {
		boolean atSectionWithContent = false;
		// Cleared before each section, so a data failure from the previous section is not reported
		// against this one.
		DataProvisionMetaDataCollector.clear();
		if(section instanceof SimpleTemplateRoot) {
			boolean populated = false;
			if(DataProvisionMetaDataCollector.hasFailed()) {
				// this is at the root level, so we really want to
				// scrap the dodgy bits
				reportError(section);
			} else {
				populated = populateSections(section.getSubSections(), context);
			}
			
			// A coordinator template at coordinate 0,0 that finished without errors and has no
			// child coordinates created no documents. It is reported at an empty plain-text
			// section placed at the current position, with its end one before its start, so no
			// input is skipped.
			if(!subDocument && !errorsDetected && mergeCoordinate != null && mergeCoordinate.isCoordinatorTemplate() && mergeCoordinate.getXCoord() == 0 && mergeCoordinate.getYCoord() == 0 && mergeCoordinate.getChildren() == null) {
				SimpleTemplateSection tempSec = new SimpleTemplatePlainTextSection("");
				tempSec.setStartIndex(streamTransferer.getCurrentPosition());
				tempSec.setEndIndex(streamTransferer.getCurrentPosition() - 1);
				String[] hints = {"make sure coordination always creates a document"};
				reportError("Coordinator", "Processing created zero coordinated documents", null, hints, tempSec);
			}
			return populated;
		} else if(section instanceof SimpleTemplateSkipSection) {
			// The skip section's text is copied up to its start and then discarded to its end.
			streamTransferer.streamTo(section.getStartIndex());
			streamTransferer.skipTo(section.getEndIndex() + 1);
			return false;
		} else if(section instanceof TemplateTableColumn) {
			// Table column definitions are copied unchanged, including their end position.
			streamTransferer.streamTo(section.getEndIndex() + 1);
			return false;
		} else if(section.getParsedFieldDetails() != null && section.getParsedFieldDetails().isBreakField()) {
			// The break field's own text is removed. A break is then written unless this is the
			// last repeat and the field asks to skip the last one. For example, with size 3 and a
			// not-last break, items 1 and 2 get a break and item 3 does not.
			streamTransferer.streamTo(section.getStartIndex());
			streamTransferer.skipTo(section.getEndIndex() + 1);

			//are we at the last repeat?
			boolean atLast = context.getItemNumber() == context.getSize();
			//the break is left out on the last repeat if the field asks for that
			if(!atLast || (atLast && !section.getParsedFieldDetails().isBreakFieldNotLast())) {
				if(section.getParsedFieldDetails().isPageBreak()) {
					// PAGE_BREAK_FIELD_USES_BREAK_AFTER selects how a page break is written. Otherwise a blank Standard paragraph
					// followed by PAGE_BREAK_BEFORE_PARAGRAPH is written.
					if(PAGE_BREAK_FIELD_USES_BREAK_AFTER) {
						streamTransferer.write(PAGE_BREAK_AFTER_PARAGRAPH);
					} else {
						streamTransferer.write("<text:p text:style-name=\"Standard\"></text:p>".toCharArray());
						streamTransferer.write(PAGE_BREAK_BEFORE_PARAGRAPH);
					}
				} else if(section.getParsedFieldDetails().isColumnBreak()) {
					streamTransferer.write(ContentStreamPopulatorObfImpl.COLUMN_BREAK_AFTER_PARAGRAPH);
				} else {
					// A break field that is neither a page break nor a column break ends the whole
					// population with an exception instead of a reported error.
					throw new IllegalStateException("Unknown break type");
				}
			}
			return false;
		}
		//insert a blank paragraph ahead of a sub-template's content
		if(section instanceof MasterPageStyleSubTemplateCorrectionSection 
						&& mergeCoordinate != null
						&& !mergeCoordinate.isBeingCoordinated()
						&& mergeCoordinate.getYCoord() > 0 
						&& mergeCoordinate.isInjectPrecedingBlankParaAllowed()) {
				// The blank paragraph is added only for a sub-template placed below the origin (y
				// > 0) that is not being coordinated and whose parent allowed it, which is false
				// for references inside a list. The section's own text is not skipped here, and
				// dispatch continues below.
				streamTransferer.streamTo(section.getStartIndex());
				streamTransferer.write("<text:p text:style-name=\"Standard\"></text:p>".toCharArray());
				leadingParaInjected = true;
		} 
		//the same for a single line sub-template
		if(section instanceof SingleLineSubTemplateCorrectionSection 
					&& mergeCoordinate != null					
					&& !mergeCoordinate.isBeingCoordinated()
					&& mergeCoordinate.getYCoord() > 0
					&& mergeCoordinate.isInjectPrecedingBlankParaAllowed()) {
				streamTransferer.streamTo(section.getStartIndex());
				String insertPara = "<text:p text:style-name=\"Standard\"></text:p>";
				streamTransferer.write(insertPara.toCharArray());
				singleLineParaInjected = true;
		}
		if(section instanceof SubTemplateDefaultParagraphStyleSection) {
			// For a sub-template inserted below the origin, the default paragraph style block is
			// dropped; otherwise it is copied unchanged.
			streamTransferer.streamTo(section.getStartIndex());
			
			//dropped in an inserted sub-template, kept otherwise
			if(mergeCoordinate != null && !mergeCoordinate.isBeingCoordinated()
					&& mergeCoordinate.getYCoord() > 0) {
				streamTransferer.skipTo(section.getEndIndex() + 1);
			} else {
				streamTransferer.streamTo(section.getEndIndex() + 1);
			}
		}
		if(section instanceof TemplateCoordinationSettingSection) {
			TemplateCoordinationSettingSection settingSection = (TemplateCoordinationSettingSection) section;
			// Coordination settings apply to the most recently added populated file. When there is
			// no file yet, they have no effect.
			if(settingSection.isPadToEvenPage()) {
				//flag the last populated file for padding
				if(populatedFiles != null) {
					PopulatedFilesCollection.PopulatedFile[] files = populatedFiles.getFiles();
					if(files != null && files.length > 0) {
						files[files.length - 1].setPadToEvenPageRequested(true);
					}
				}
			} else if(settingSection.isPadToOddPage()) {
				//flag the last populated file for padding
				if(populatedFiles != null) {
					PopulatedFilesCollection.PopulatedFile[] files = populatedFiles.getFiles();
					if(files != null && files.length > 0) {
						files[files.length - 1].setPadToOddPageRequested(true);
					}
				}
			} else if(settingSection.isNewFile()) {
				//set it on the last populated file
				if(populatedFiles != null) {
					PopulatedFilesCollection.PopulatedFile[] files = populatedFiles.getFiles();
					if(files != null && files.length > 0) {
						files[files.length - 1].setNewFileRequested(true);

						//a filename may have been supplied? Let's see...
						String text = settingSection.getParsedFieldDetails().getOriginalFieldTextSansPrefix();
						// The text after "newFile:" is trimmed and used as the file name, so
						// "newFile: report" gives "report". A "$" value is resolved as a variable.
						// If parsing fails, the error is reported and the raw "$..." text is still
						// stored as the name.
						if(text.startsWith("newFile:")) {
							text = text.substring("newFile".length() + 1).trim();
							if (!StringUtilities.isEmpty(text)) {
								//the name may be a variable reference
								if(text.startsWith("$")) {
									try {
										ParsedField fieldCache = FieldParser.parse(text);
										text = resolveValueAndContext(fieldCache.getLastTerm(), context, text, section).getValue();

									} catch (TemplateParseException e) {
										reportError(section.getParsedFieldDetails().getOriginalFieldText(), "Can't process reference", e, new String[] { "Make sure your template reference variable is set correctly" }, section);
									}
								}
								files[files.length - 1].setNewFileName(text);

							}
						}
					}
				}
			}
		}
		//the field is replaced with _<y><x in base 62>, nothing at 0,0
		if(section instanceof PopulationTemplateCoordinateInjectionSection) {
			// For a non-zero coordinate, the field becomes "_" + y + x in base 62 (from
			// Base62Util), so each merged sub-document gets its own suffix; at 0,0 nothing is
			// written. The field text itself is copied up to its end.
			streamTransferer.streamTo(section.getStartIndex());

			int yCoord = mergeCoordinate.getYCoord();
			int xCoord = mergeCoordinate.getXCoord();
			//if we're 0,0 we don't need to do anything more
			if(!(yCoord == 0 && xCoord == 0)) {
				String string = "_" + yCoord + Base62Util.fromBase10(xCoord);
				streamTransferer.write(string.toCharArray());
			}
			streamTransferer.streamTo(section.getEndIndex() + 1);
		}
		//sub-template reference
		if(section instanceof SimpleTemplateReferenceSection) {
			// The reference field text is dropped. A bookmark placeholder is written in its place
			// and the sub-template is populated by a separate task that adds its output to
			// populatedFiles under that bookmark name. Returns true only when that task ran.
			streamTransferer.streamTo(section.getStartIndex());
			streamTransferer.skipTo(section.getEndIndex() + 1);
			SimpleTemplateReferenceSection referenceSection = (SimpleTemplateReferenceSection) section;
			String name = referenceSection.getName();
			String lookupValue = null;

			if(referenceSection.isTemplateLookup()) {               
				if(referenceSection.getParsedFieldDetails() == null || (referenceSection.getParsedFieldDetails().getTerms() == null && referenceSection.getParsedFieldDetails().getTerms().length == 0)) {
					throw new RuntimeException("Can't load sub-template: no lookup name found");
				}
				// A lookup reference takes the template name from data, resolved as a string with
				// stringResolver.
				lookupValue = (String) resolveTerms(false, referenceSection, referenceSection.getParsedFieldDetails().getTerms(), context, stringResolver, 0,null);
				if(lookupValue == null || "".equals(lookupValue.trim())) {
					//if it's not optional
					if(!referenceSection.isOptional()) {
						reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), "Can't load sub-template: no lookup name found via lookup:" + referenceSection.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null, new String[]{"Make sure your DataProvider contains the requested lookup value"}, referenceSection);
					}
					return false;
				}
				name = lookupValue;
			}
			if(name == null || "".equals(name.trim())) {
				reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), "Can't load sub-template: no lookup name found via lookup:" + referenceSection.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null, new String[]{"Make sure your DataProvider contains the requested lookup value"}, referenceSection);
				return false;
			} else {
				String originalName = name;

				//let's have a look at the name first
				name = name.replace('\\', '/');

				TemplateContext context2;

				//a / will indicate the context
				int i = name.lastIndexOf('/');
				if(i == -1) {
					//no context so we use the context of this template (ie one up the chain)                    
					context2 = this.templateIdentifier == null ? null : this.templateIdentifier.getContext();
				} else {
					//we have a context                    
					context2 = resolveTemplateContext(name.substring(0, i), this.templateIdentifier, templateStore);
					name = name.substring(i + 1);
					if(name.length() < 1) {
						reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), "Template name is not nice [" + originalName + "]", null, 
								new String[]{"Make sure you are using forward slashes: '/'", 
									"Make sure it is a well formed name"}, referenceSection);
						return false;
					}
				}
				TemplateIdentifier id = new TemplateIdentifier(name, context2);

				//check the chain
				List<TemplateIdentifier> lineage = mergeCoordinate.getLineage();
				if(lineage != null) {
					int chainPosition = 1;
					Iterator<TemplateIdentifier> it = lineage.iterator();
					while(it.hasNext()) {
						TemplateIdentifier ancestor = it.next();
						if(id.equals(ancestor)) {
							String error;
							error = "is calling [" + id + "]";
							StringBuffer msg = new StringBuffer();
							int showN = 5;
							int start = Math.max(0, chainPosition - showN);
							for(int y = start; y < lineage.size(); y++) {
								msg.append(lineage.get(y)).append(" -> ");
							}
							if(start > 0) {
								msg.insert(0, "...<" + start + " more>... ");
							}
							msg.append(this.templateIdentifier).append(" -> ").append(id).append("...");
							msg.insert(0, "Break this template Chain: [");
							msg.append(" ]");

							String[] hints = {
								"Ensure there are no \"loops\" in template referencing.",
								msg.toString()
							};
							reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), 
									"Template Circular Reference: template [" + this.templateIdentifier + "] " + error, null, hints, referenceSection);
							return false;
						}
						chainPosition++;
					}
				}

				//get the template
				Template template = null;
				try {
					template = templateStore.getTemplate(id);

					//1. make a bookmark
					//2. add a task
					String bookmark = "dmSubT" + (int) (Math.random() * 1000) + "T" + (populatedFiles.getFiles().length + 1);

					if(log.isDebugEnabled()) {
						log.debug("created bookmark for sub-template insertion [" + bookmark + "] of template [" + name + "]");
					}

					// The child coordinate extends the lineage with this template's id, so the
					// circular-reference check above sees it at the next level.
					TemplateMergeCoordinate newCoord = mergeCoordinate.stepInto(id);
					//set optional insert of a tiny paragraph
					newCoord.setInjectPrecedingBlankParaAllowed(!referenceSection.isInList());
					//static PDF templates are only allowed from a coordinator
					if(template.getAnalysis().isPdf() && !mergeCoordinate.isCoordinatorTemplate()) {
						reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), 
								"Static PDF templates can only be referenced from coordinator templates ", null, 
								new String[]{"Remove references to PDF templates or use a coordinator"}, referenceSection);
						return false;

						//nested coordinator templates are not allowed
					} else if(template.getAnalysis().isCoordinatorTemplate() && 
							(newCoord.hasCoordinatorAncestor() || newCoord.getXCoord() != 0 || newCoord.getYCoord() != 0)) {
						reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), 
								"Nested coordinator templates are not allowed ", null, 
								new String[]{"Remove references to coordinator templates from other templates"}, referenceSection);
						return false;

						//already a coordinator? bail
					} else if(template.getAnalysis().isCoordinatorTemplate() && 
							newCoord.hasCoordinatorAncestor()) {
						return false;
					}


					PopulationTask populationtask = new PopulationTask(
							template.getInputStream(),
							null,
							template,
							provider,
							rendererRegistry,
							populatedFiles,
							bookmark,
							newCoord,
							context,
							populationErrorsFatal,
							templateStore,
							imageSupplier,
							imageScaling,
							conversionFormats,
							this.processTextMarkup,
							listTracker,
							listResetInfo,
							settings,
							fieldTextColourStyleName
							);

					// The placeholder is an optional space element followed by an empty bookmark
					// start/end pair with the same name, e.g. <text:bookmark-start
					// text:name="dmSubT417T3"/> then the matching bookmark-end.
					if(INSERT_MAGIC_SPACE) {
						streamTransferer.write("<text:s/>".toCharArray());
					}

					// <text:bookmark-start text:name="thebookmarkname"/>
					streamTransferer.write(BOOKMARK_START_OPEN);

					streamTransferer.write(bookmark.toCharArray());

					streamTransferer.write(BOOKMARK_START_CLOSE);

					streamTransferer.write(BOOKMARK_END_OPEN);

					streamTransferer.write(bookmark.toCharArray());

					streamTransferer.write(BOOKMARK_END_CLOSE);

					// The file count is recorded before the task runs, so the first file it adds
					// can be found at this index afterwards.
					int populatedFilesSize = populatedFiles.size();
					new ODFExplodedTemplatePopulator().processTask(populationtask);

					//did we have errors?
					if(populationtask.isErrorsDetectedInDocument()) {
						errorsDetected = true;
					}

					//flag the first file created by a coordinated sub-template as being coordinated
					if(newCoord.isBeingCoordinated() && populatedFiles.getFiles().length > populatedFilesSize) {                          
						populatedFiles.getFiles()[populatedFilesSize].setBeingCoordinated(true);
					}

				} catch (TemplateNotFoundException e) {
					StringBuffer origLookupName = new StringBuffer();
					origLookupName.append("[").append(originalName).append("]");
					if(lookupValue != null ) {
						origLookupName.append(" via data lookup: [").append(lookupValue).append("]");
					}
					String[] hints = {"Make sure the template has been uploaded into the template store (using DropStoreHelper or StoreHelper)",
						"Check the template name"};
					reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), "Template Not found " + origLookupName, null, hints, referenceSection);
					return false;
				} catch (TemplateStoreException e) {
					reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), "Unable to get the template from the store", e, null, referenceSection);
					return false;
				} catch (TaskException e) {
					reportError(referenceSection.getParsedFieldDetails().getOriginalFieldText(), "Unable to merge in the sub-template", e, null, referenceSection);
					return false;                                        
				} finally {
					//clean up all the file stuff just in case
					if(template != null) {
						// The template's resources are released whether the task succeeded or an
						// error was reported.
						template.cleanup();
					}
				}
				return true;
			}
		} else if(section instanceof SimpleTemplateTableCell) {

			// A cell may get a new style name for alternating row colours, row-position borders,
			// conditional column borders or colours set by its content. The style name attribute
			// comes before the content in the XML, so content containing fields is buffered first;
			// the name is written, then the buffer is flushed.
			streamTransferer.streamTo(section.getStartIndex());
			boolean cellPopulated = false;
			SimpleTemplateTableCell cell = (SimpleTemplateTableCell) section;
			TableCellStyle style = cell.getStyle();
			// A cell without an analysed style is populated as it stands, and the style name is
			// never touched.
			if(style == null) {
				//no style? bail
				cellPopulated = populateSections(section.getSubSections(), context);
				streamTransferer.streamTo(section.getEndIndex() + 1);
				return cellPopulated;
			}
			TableCellStyle.RepeatingRowTopAndBottomBorderStyles borderStyles = style.getBorderStyles();
			boolean writeStyle = cell.dynamicStylingApplies();

			//dynamic content means the cell content is buffered until its style is known
			boolean buffer = false;
			// Any field directly in the cell, or inside a list in the cell, may set a colour
			// through a renderer or bgcolor tag, so such cells are always buffered and always
			// rewritten.
			if(containsField(cell.getSubSections())) {
				buffer = true;
				writeStyle = true;
			}

			//these values are only set if a conditional column border rule applies
			String newRightBorderStyle = null;
			String newLeftBorderStyle = null;


			// If every conditional cell after this one evaluates false, none of them will be
			// output, so this cell becomes the row's rightmost cell and needs the row's right
			// border explicitly. The rule is ignored when the row border matches the cell's
			// original one.
			if(cell.isAllColumnsRightConditional()) {
				//the rule applies if the row has a right border style different to the cell's original one
				boolean applyRule = cell.getParentRow().getRightBorderStyle() != null &&  !cell.getParentRow().getRightBorderStyle().equals(cell.getStyle().getOriginalRightBorder());

				boolean evaluation = false;
				if(applyRule) {
					evaluation = siblingConditionsAllFalse(cell, context, true);
				}
				//if we have a rule and it's satisfied - we need 
				//an explicit border THIS row
				if(applyRule && evaluation) {
					newRightBorderStyle = cell.getParentRow().getRightBorderStyle();                                        
				}

			} 

			// The mirror case for the left edge: when every conditional cell before this one is
			// false, this cell takes the row's left border.
			if(cell.isAllColumnsLeftConditional()) {
				//the rule applies if the row has a left border style different to the cell's original one
				boolean applyRule = cell.getParentRow().getLeftBorderStyle() != null &&  !cell.getParentRow().getLeftBorderStyle().equals(cell.getStyle().getOriginalLeftBorder());

				boolean evaluation = false;
				if(applyRule) {
					evaluation = siblingConditionsAllFalse(cell, context, false);
				}
				//if we have a rule and it's satisfied - we need 
				//an explicit border THIS row
				if(applyRule && evaluation) {
					newLeftBorderStyle = cell.getParentRow().getLeftBorderStyle();                        
				}

			} 

			//the style name is written if styling is dynamic or a column border rule applies
			writeStyle = writeStyle | (newRightBorderStyle != null || newLeftBorderStyle != null);


			// Null outside a repeating table row; then no alternating colour or row-position
			// border is chosen.
			PopulationContext.PopulationIndex parentRowIndex = context.getTableRepeatingIndex();

			//no style to write, just write the content
			if(!writeStyle) {
				cellPopulated = populateSections(section.getSubSections(), context);
			} else {
				// Copies up to the style name value and drops the old name, leaving the output
				// just where the new name goes.
				streamTransferer.streamTo(cell.getStyleNameStartIdx());
				streamTransferer.skipTo(cell.getStyleNameEndIdx() + 1);

				//cell must have style if we get to this point
				String colour = parentRowIndex == null ?
					null : (parentRowIndex.isEvenRow() ? style.getBgColourEven() : style.getBgColourOdd());

				colour = colour == null ? style.getOrigBgColour() : colour;

				//by default we take the style that we used to have                                                                
				String topAndBottomBorder = style.getOriginalTopBottomBorder();

				//repeating rows may have their own borders for the only, first, last and middle rows
				if(parentRowIndex != null && borderStyles != null) {
					if(parentRowIndex.isOnlyRow()) {
						topAndBottomBorder = borderStyles.getOnlyRowStyle();
					} else if(parentRowIndex.isFirstRow()) {
						topAndBottomBorder = borderStyles.getFirstRowStyle();

					} else if(parentRowIndex.isLastRow()) {
						topAndBottomBorder = borderStyles.getLastRowStyle();

					} else {
						topAndBottomBorder = borderStyles.getIntermediateRowStyle();
					}

				}


				CharArrayWriter caw = null;

				if(buffer) {

					// The template length of the cell is both the initial buffer size and the
					// value checked against the abort and warning thresholds. With an abort
					// threshold of 100000, a 150000-character cell stops population.
					int size = (int)cell.getLength();

					if (size > DEFERRED_WRITE_ABORT_THRESHOLD) {
						String message = "Processing aborted since memory limiting settings would be exceeded. The property \"lanrarix.populator.deferredwrite.threshold.abort\" is set to " + DEFERRED_WRITE_ABORT_THRESHOLD + 
						" and may be increased to allow this type of " + "document to be processed.  The min size required in " + "this instance is " + size;
						log.error(message);
						//throw an exception
						throw new IllegalStateException(message);
					}

					else if (size > DEFERRED_WRITE_WARN_THRESHOLD) {
						String message = "A deferred write has exceeded the in-memory warning threshold. The property \"lanrarix.populator.deferredwrite.threshold.warn\" is set to " + DEFERRED_WRITE_WARN_THRESHOLD + 
						" and may be increased to allow this type of " + "document to be processed without this warning.  The min size required in " + "this instance is " + size;
						log.warn(message);
					}



					if(cellColours == null) {
						cellColours = new CellColours();
					}

					caw = new CharArrayWriter(size);

					// All output of the cell's content goes into the in-memory buffer until it is
					// popped.
					streamTransferer.pushWriter(caw);

					cellPopulated = populateSections(section.getSubSections(), context);

					// Any writer pushed while the content was populated must have been popped
					// again; otherwise the stack is out of step and population stops.
					if(streamTransferer.popWriter() != caw) {
						throw new IllegalStateException("Writer Mismatch");
					}

					// A colour set by the content (renderer or bgcolor tag) overrides the row
					// colour chosen above.
					String embargoedByCellColour = cellColours.takeColour(cell);
					if(embargoedByCellColour != null) {
						colour = embargoedByCellColour;
					}
				}

				// Returns the name of an existing derived style with the same colour and borders,
				// or registers a new one; identical combinations share one style.
				String newCellStyleName = dynamicStyleManager.getCellStyleName(colour, topAndBottomBorder,                                                              
						//if the new borders have been gained by analysis then use the new else old
						newRightBorderStyle == null ? cell.getStyle().getOriginalRightBorder() : newRightBorderStyle,
						newLeftBorderStyle == null ? cell.getStyle().getOriginalLeftBorder() : newLeftBorderStyle,

						cell);

				streamTransferer.skipTo(cell.getStyleNameEndIdx() + 1);
				streamTransferer.write(newCellStyleName.toCharArray());

				if(!buffer) {
					cellPopulated = populateSections(section.getSubSections(), context);
				} else {                                
					//flush our buffer (we may not have had any output)
					if(caw != null) {
						// The buffered content follows the new style name in the real output; an
						// empty buffer writes nothing.
						caw.writeTo(streamTransferer.getWriter());
					}
				}
			}

			streamTransferer.streamTo(section.getEndIndex() + 1);
			return cellPopulated;
		} else if(section instanceof StyleInsertionSection) {
			// In the automatic-styles section, the fixed style definitions are written and, when
			// dynamic styling is used, all later output is diverted into deferredOutput. Other
			// style sections get the derived list styles. The section's remaining text is copied
			// by the next streamTo.
			StyleInsertionSection st = (StyleInsertionSection) section;
			//automatic styles
			if(st.isAutomaticStylesSection()) {
				writeStyleDefinitions(section);

				//with dynamic styling the following output goes to the style writer
				if(analysis.hasDynamicTableStyling() || fieldStyleOverride) {
					streamTransferer.pushWriter(deferredOutput = new TempFileWriter());
				}
			} else {
				if(listStyles != null) {
					streamTransferer.streamTo(st.getStartIndex());                                        
					Iterator iterator = listStyles.getDerivedStyles().iterator();
					while(iterator.hasNext()) {
						streamTransferer.write(((ListStyle) iterator.next()).toString().toCharArray());
					}
				}
			}
			return false;


			//to skip or not to skip a section
		} else if(section.isConditional()) {
			// Example chain: if A / else-if B / else. If A is false, noBranchTaken stays true and
			// B is tested. If B is true, it is included and the flag is cleared, so the else part
			// is skipped. An included conditional falls through to the container handling below.
			streamTransferer.streamTo(section.getStartIndex());

			boolean include = false;

			//whether this section is included depends on the earlier parts of the chain
			ParsedField parsedFieldDetails = section.getParsedFieldDetails();
			if(parsedFieldDetails.isConditionalSectionStart()) {
				conditionState.noBranchTaken = true;
				include = isFieldTrue(parsedFieldDetails, context, section);
			} else if(parsedFieldDetails.isConditionalSectionElseConditionStart() && conditionState.noBranchTaken) {
				include = isFieldTrue(parsedFieldDetails, context, section);
			} else if (conditionState.noBranchTaken) {
				//no earlier part of the chain has been included
				include = true;
			}
                       
			//if we skip it, we want to go to the end index plus one
			if(!include) {
				streamTransferer.skipTo(section.getEndIndex() + 1);
				return false;
			}
			conditionState.noBranchTaken = false;

		}


		if(section instanceof SimpleHtmlInjectSection) {
			// The HTML field text is dropped and replaced by a bookmark placeholder. The looked-up
			// HTML is stored in a temporary .html file registered in populatedFiles under that
			// bookmark. In a coordinator template, the error is reported but the insertion still
			// goes ahead.
			streamTransferer.streamTo(section.getStartIndex());
			streamTransferer.skipTo(section.getEndIndex() + 1);
			if(mergeCoordinate.isCoordinatorTemplate()) {
				//we aren't allowed to use these
				reportError(section.getParsedFieldDetails().getOriginalFieldText(), "Can't use a html field in a coordinator template" + section.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null, new String[]{"Remove the html field"}, section);
			}
			SimpleHtmlInjectSection htmlInjectSection = (SimpleHtmlInjectSection) section;
			String name = htmlInjectSection.getLookupName();
			String lookupValue = null;


			if(htmlInjectSection.getParsedFieldDetails() == null || (htmlInjectSection.getParsedFieldDetails().getTerms() == null && htmlInjectSection.getParsedFieldDetails().getTerms().length == 0)) {
				throw new RuntimeException("Can't lookup html data for name:[" + name + "]");
			}
			lookupValue = (String) resolveTerms(false, htmlInjectSection, htmlInjectSection.getParsedFieldDetails().getTerms(), context, stringResolver, 0,null);

			//the looked up value is the HTML to insert

			//1. make a bookmark
			//2. add a file with the HTML
			String bookmark = "dmSubT" + (int) (Math.random() * 1000) + "T" + (populatedFiles.getFiles().length + 1);

			if(log.isDebugEnabled()) {
				log.debug("created bookmark for html insertion [" + bookmark + "]");
			}

			if(INSERT_MAGIC_SPACE) {
				streamTransferer.write("<text:s/>".toCharArray());
			}                        
			// <text:bookmark-start text:name="thebookmarkname"/>
			streamTransferer.write(BOOKMARK_START_OPEN);

			streamTransferer.write(bookmark.toCharArray());

			streamTransferer.write(BOOKMARK_START_CLOSE);

			streamTransferer.write(BOOKMARK_END_OPEN);

			streamTransferer.write(bookmark.toCharArray());

			streamTransferer.write(BOOKMARK_END_CLOSE);

			File tempFile = FileUtilities.createTempFile("dmpop", ".html");

			//optionally inject a dummy paragraph into the HTML body
			String htmlToUse = lookupValue;
			// The dummy paragraph and the marker passed to populatedFiles.add below are the same "repairme"
			// text, and changing one without the other breaks the pairing.
			if(HTML_INJECTION_INSERT_DUMMY_PARA) {
				htmlToUse = HtmlUtilities.injectHtmlIntoBody("<p>repairme</p>", htmlToUse);
			}

			// When the HTML text is null, no file is registered, and the bookmark written above is
			// left with nothing to insert.
			if(htmlToUse != null) {
				FileUtilities.storeToFile(new StringReader(htmlToUse), tempFile, htmlToUse.length());

				populatedFiles.add(
						bookmark,
						tempFile,
						false,
						"repairme",
						null,
						null).setBasedOnTemplateId(this.templateIdentifier);
				if(log.isDebugEnabled()) {
					log.debug("added html file [" + tempFile.getName() + "] to insert at bookmark [" + bookmark + "]");
				}
			}

			return true;

		} else if(section instanceof SetFieldTextColourOverrideSection) {
			try {
				// The colour override field writes nothing. It changes fieldTextColourStyleName,
				// so later fields get a span in that colour; for example "#FF0000" gives the style
				// "DMTextColourOverride_ff0000".
				streamTransferer.streamTo(section.getStartIndex());
				streamTransferer.skipTo(section.getEndIndex() + 1);
				String colour = (String)resolveTerms(false, section, section.getParsedFieldDetails().getTerms(), context, stringResolver, 0,null);
				// The resolved colour is kept in fieldTextColourStyleName and passed to every later sub-template
				// population task.
				fieldTextColourStyleName = dynamicStyleManager.getTextColourStyleName(colour);
				return true;
			} catch (ExpressionFunctionException e) {
				reportError(section.getParsedFieldDetails().getOriginalFieldText(), "Can't evaluate provided text colour override:" + e.getMessage(), null,new String[]{"Check the value of the colour provided"}, section);
				return false;
			}
		}

		//this is the recursive bit
		if(section.isContainer()) {
			// A repeating section marks its template range on the transferer. RepeatResolver calls
			// restartSection after each iteration, and endRepeatingSection in the finally block
			// always closes the range, even when population throws.
			if(section.isRepeatable()) {
				streamTransferer.streamTo(section.getStartIndex());
				streamTransferer.startRepeatingSection(section.getStartIndex(), section.getEndIndex());
				try {
					SimpleTemplateRepeatableSection sectionCast = (SimpleTemplateRepeatableSection) section;
					// A list item marked single-iteration is populated once, with no data lookup.
					if(sectionCast instanceof SimpleTemplateListItem && ((SimpleTemplateListItem) sectionCast).isSingleIteration()) {
						populateSections(sectionCast.getSubSections(), context);
						streamTransferer.streamTo(sectionCast.getEndIndex() + 1);
					} else {
						if(section.getParsedFieldDetails() != null) {
							ParsedField.NameTerm[] terms = section.getParsedFieldDetails().getTerms();
							// The terms are resolved with stream set to true, so the number of
							// data items drives the iterations, and RepeatResolver writes the body
							// for each item.
							resolveTerms(section.isContainer(), section, terms, context, new RepeatResolver(), 0,null);
						}
					}
				} finally {
					streamTransferer.endRepeatingSection();
				}
			} else if(section.isConditional()) {
				streamTransferer.streamTo(section.getStartIndex());
				//skip the preamble if required
				if(section.skipPreAndPostAmble() && section.getPreAmbleEndIdx() > 0) {
					streamTransferer.skipTo(section.getPreAmbleEndIdx() + 1);
				}
				populateSections(section.getSubSections(), context);
				//post amble, skip it
				if(section.skipPreAndPostAmble() && section.getPostAmbleStartIdx() > 0) {
					streamTransferer.streamTo(section.getPostAmbleStartIdx());
					streamTransferer.skipTo(section.getEndIndex() + 1);
				} else {
					streamTransferer.streamTo(section.getEndIndex() + 1);
				}
			} else if(section instanceof TemplateListSection) {
				TemplateListSection aSection = (TemplateListSection) section;
				//track the ids of the rendered lists
				if(aSection.getId() != null) {
					listTracker.addId(aSection.getId());
				}
				// The list most recently rendered at the same level. It is read before this list
				// records itself, so it refers to an earlier list.
				RenderedListTracker.RenderedList provide = listTracker.getMostRecentlyListAtLevel(aSection.getLevel());

				//write and insert the list tag

				streamTransferer.streamTo(section.getStartIndex());
				streamTransferer.streamTo(aSection.getStartIndex());
				boolean isReset = aSection.isContinueListDirective();
				boolean isNewResetStyle = aSection.isResetListDirective();
				TemplateListSection.ReferenceOtherListMode referenceList = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
				String referencedEarlierList = null;
				String uniqueStyleOverrideName = null;

				//do we need to rewrite the list tag at all?
				if(isNewResetStyle || aSection.isContinueListSomeway() || isReset || aSection.isCreatedId()) {
					String id = aSection.getId();

					/**
					 * RESET LIST
					 * the list gets a new id and, where it has a list style, a derived copy of that style
					 */
					if(isNewResetStyle) {
						if(listResetInfo == null) {
							listResetInfo = new PopulationListResetInfo();
						}
						// A reset gives the list a new id, and later continues are redirected to
						// it through listResetInfo. For example, if the counter yields 2, list "L5" becomes
						// "L5r2". Its list style, when it has one, is copied under the style name
						// plus the same suffix.
						String mostUniqueString2 = "r" + listResetInfo.incrementUniqueCounter();
						id = aSection.getId() + mostUniqueString2;
						listResetInfo.addResetMapping(aSection.getId(), id);

						ListStyle listStyle = analysis.getStyleAnalysis().getListStyles().get(aSection.getTextStyleName());

						if(listStyle != null) {
							String useThisForTextStyle = aSection.getTextStyleName() + mostUniqueString2;
							ListStyle deriveNewCopy = listStyle.deriveNewCopy(useThisForTextStyle);
							uniqueStyleOverrideName = useThisForTextStyle;
							if(listStyles != null) {
								listStyles.addDerivedStyle(deriveNewCopy);
							}
						}
						referenceList = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
					} 

					/***
					 * CONTINUE LIST
					 */
					else if(isReset) {
						//refer to the most recent list on this level
						if(provide != null) {
							// A continue refers to the most recent list at this level and reuses
							// the style it was rendered with, so numbering and style carry on.
							referencedEarlierList = provide.listSection.getId();
						}
						//that list may have been reset
						if(PopulationListResetInfo.hasResetInfo(listResetInfo, referencedEarlierList)) {
							referencedEarlierList = listResetInfo.getResetInfo(referencedEarlierList);
						}
						if(provide != null) {
							//use the style that list was rendered with
							uniqueStyleOverrideName = provide.renderedUsingStyle;
						}

						referenceList = TemplateListSection.USE_REFER_TO_SPECIFIED_LIST;
					}
					/** best fit **/
					else if(aSection.isContinueListSomeway()) {
						//find a rendered list to continue
						String candidate = analysis.getListTree().find(aSection.getId(), listTracker.getIds());
						if(candidate != null) {
							referenceList = TemplateListSection.USE_REFER_TO_SPECIFIED_LIST;
							referencedEarlierList = candidate;
							//that list may have been reset
							if(PopulationListResetInfo.hasResetInfo(listResetInfo, referencedEarlierList)) {
								referencedEarlierList = listResetInfo.getResetInfo(referencedEarlierList);
							}
						} else {
							referenceList = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
						}
					}

					// The tag is rebuilt as the start with the id, then the reference attributes,
					// then the close. The rest of the original tag, up to its end, is dropped.
					String listTag = TemplateListSection.getListTagStart(id);

					streamTransferer.write(listTag.toCharArray());

					listTag = aSection.getListTagReferenceOtherListAttributes(referenceList, referencedEarlierList, uniqueStyleOverrideName);

					streamTransferer.write(listTag.toCharArray());

					streamTransferer.write(aSection.getListTagClose().toCharArray());

					//and all the rest of the list tag which we don't modify
					streamTransferer.skipTo(aSection.getListTagEndIndex() + 1);                           
				}

				//record this list as the most recent one on its level
				listTracker.setMostRecentListAtLevel(aSection.getLevel(), aSection, uniqueStyleOverrideName);

				populateSections(section.getSubSections(), context);
				streamTransferer.streamTo(section.getEndIndex() + 1);
			} else if(section instanceof SimpleTemplateImage) {
				// An image container is handled as a leaf: writeImage copies and rewrites its
				// parts and child sections itself, and any remainder up to the section end is then
				// dropped.
				streamTransferer.streamTo(section.getStartIndex());
				atSectionWithContent=populateLeafSection(section, context);
				streamTransferer.skipTo(section.getEndIndex() + 1);
			} else {                        
				populateSections(section.getSubSections(), context);
			}
		} else {
			// Leaf sections such as fields, plain text and variable assignments are written by
			// populateLeafSection. The original field text up to the end index is dropped.
			streamTransferer.streamTo(section.getStartIndex());
			atSectionWithContent=populateLeafSection(section, context)|atSectionWithContent;
			streamTransferer.skipTo(section.getEndIndex() + 1);
		}

		return atSectionWithContent;
	}

	/**
	 * resolve receives the section, the context, the final term (null when there were no terms or
	 * the value came from an expression variable), the iterator state and a default string. The
	 * implementations write a field, write an image, run a repeat, or return a string or a
	 * boolean.
	 */
	private interface ValueResolver
	{
		Object resolve(TemplateSection templateSection, PopulationContext ctx,
				ParsedField.NameTerm nameTerm, SteppableRangeIterator stepState,
				String defaultResult) throws IOException;
	}

	private static boolean containsField(TemplateSection[] subSections)
	{
		// Only direct children and sections nested inside lists are searched. A field inside a
		// conditional or another container in the cell is not found.
		boolean found = false;
		for (int i = 0; subSections != null && i < subSections.length; i++)
		{
			if (subSections[i] instanceof TemplateField)
			{
				found = true;
				break;
			}
			else if (subSections[i] instanceof TemplateListSection)
			{
				if (containsField(subSections[i].getSubSections()))
				{
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Returns true only when the cell sits in a table row and every sibling on the chosen side
	 * (after it when forward, before it otherwise) is a conditional section for which isFieldTrue returns
	 * false. A side with no siblings gives true; a cell not found in the row gives false.
	 */
	private boolean siblingConditionsAllFalse(SimpleTemplateTableCell myCell,
			PopulationContext context, boolean forward) throws IOException
	{
		// Starts false and becomes true only once the row and this cell's position have been
		// found.
		boolean allFalse = false;
		if (myCell == null)
		{
			return false;
		}

		SimpleTemplateSection rowSection = myCell.getParentSection();
		// A cell wrapped in a conditional section has the conditional as its parent, so the search
		// steps up one more level to reach the row.
		if (rowSection instanceof SimpleTemplateConditionalSection)
		{
			rowSection = rowSection.getParentSection();
		}

		if (rowSection != null && rowSection instanceof SimpleTemplateTableRow)
		{
			TemplateSection[] siblings = rowSection.getSubSections();
			allFalse = (myCell != null);
			int myIndex = -1;
			for (int i = 0; i < siblings.length; i++)
			{
				TemplateSection subsection = siblings[i];
				// do we have a conditional?
				if (subsection instanceof SimpleTemplateConditionalSection)
				{
					// A conditional sibling is unwrapped to its first child, so a cell that is
					// itself conditional is still found at its index.
					subsection = (subsection.getSubSections() != null && subsection
							.getSubSections().length > 0) ? subsection
							.getSubSections()[0]
							: null;
				}

				if (subsection instanceof SimpleTemplateTableCell)
				{
					if (subsection == myCell)
					{
						myIndex = i;
					}
				}
			}

			if (myIndex != -1)
			{
				if (forward)
				{
					// Every sibling on the chosen side must be a conditional whose field is false.
					// A plain, unconditional cell there means the edge is already covered, so the
					// result becomes false. For example, with [c0, cond(c1), cond(c2)], c0 forward
					// gives true only if both conditions are false.
					for (int i = myIndex + 1; allFalse && i < siblings.length; i++)
					{
						if (siblings[i] instanceof SimpleTemplateConditionalSection)
						{
							TemplateSection sibling = (SimpleTemplateConditionalSection) siblings[i];
							allFalse &= !isFieldTrue(sibling
									.getParsedFieldDetails(), context, sibling);
						}
						else
						{
							allFalse = false;
						}
					}
				}
				else
				{
					for (int i = 0; allFalse && i < myIndex; i++)
					{
						if (siblings[i] instanceof SimpleTemplateConditionalSection)
						{
							TemplateSection sibling = (SimpleTemplateConditionalSection) siblings[i];
							allFalse &= !isFieldTrue(sibling
									.getParsedFieldDetails(), context, sibling);
						}
						else
						{
							allFalse = false;
						}
					}
				}
			}
		}
		return allFalse;
	}

	/*
	 * Resolves the terms step by step and hands the final values to the
	 * given resolver.
	 */
	public Object resolveTerms(final boolean stream,
			final TemplateSection section, final ParsedField.NameTerm[] terms,
			PopulationContext ctx, final ValueResolver valueResolver,
			int depth, String defaultValue) throws IOException
	{
		// Used only in error messages. "??" appears when the section has no parsed field.
		String fieldText = "??";
		if (section != null && section.getParsedFieldDetails() != null)
		{
			fieldText = section.getParsedFieldDetails().getOriginalFieldText();
		}

		// Each recursive call adds one to depth. A variable whose value refers back to itself
		// would otherwise recurse without end; at the default limit of 100, an error is reported
		// and null is returned.
		if (depth >= MAX_DEPTH)
		{
			reportError(
					fieldText,
					"Recursed too deep.",
					null,
					new String[] {
							"Check that there is no variable loops defined at this point.",
							"Increase the property \"lanrarix.populator.depth.max\" from it's current value of "
									+ MAX_DEPTH }, section);
			return null;
		}

		// With no terms left, the resolver gets a null term; fields without terms, such as
		// expressions or dump fields, are written this way.
		if (terms == null || terms.length == 0)
		{
			return valueResolver.resolve(section, ctx, null, null, null);
		}

		ParsedField.NameTerm term = terms[0];

		ParsedField.NameTerm[] tail = null;
		boolean single = terms.length == 1;

		// A single term "null" resolves to null and a single term "''" to the empty string,
		// without touching the data provider or the resolver.
		if (single && term.getLookupName().equals("null"))
		{
			return null;
		}

		if (single && term.getLookupName().equals("''"))
		{
			return "";
		}

		// The first term is handled here and the rest form the tail. For orders.lines.price, the
		// head is orders and the tail is [lines, price].
		if (!single)
		{
			tail = new ParsedField.NameTerm[terms.length - 1];
			System.arraycopy(terms, 1, tail, 0, terms.length - 1);
		}

		if (term.isVariable()) // If it's a variable, recurse but replace the
								// term with the variable value
		{
			// A null variable has already been reported, or is allowed to be missing, so
			// resolution just stops.
			PopulationVariable termVariable = findVariable(term, ctx, fieldText,

			section);
			if (termVariable == null)
			{
				return null;
			}

			ParsedField.NameTerm[] var = null;
			// An expression variable hands its computed value to the resolver as the default
			// string. Any remaining terms after it are ignored.
			if (termVariable.expression != null)
			{
				return valueResolver.resolve(section, ctx, null, null,
						termVariable.expressionValue);
			}

			else if (termVariable.valueTerms != null && termVariable.valueTerms.length != 0)
			{
				ParsedField.NameTerm lastValueTerm = termVariable.valueTerms[termVariable.valueTerms.length - 1];
				if (term.getRange() != null && lastValueTerm.getRange() != null)
				{
					reportError(
							term.getFullTerm(),
							"Range over a range not supported.",
							null,
							new String[] {
									"Try using the variable $current instead",
									"Use a repeating section to step into part of the data first" },
							section);
					return null;
				}
				else if (termVariable.valueTerms.length == 1 && termVariable.valueTerms[0].isLiteral())
				{
					return valueResolver.resolve(section, ctx, termVariable.valueTerms[0],
							null, defaultValue);
				}

				// A range on the variable reference is moved onto the variable's last term. If $v
				// is a.b, then $v[2] resolves as a.b[2]. The clone keeps the variable's own terms
				// unchanged.
				if (term.getRange() != null)
				{
					// OK we have a range that applies to a variable - so now
					// apply that range to the last element
					// of the variable and get on with the show
					ParsedField.MutableNameTerm newTerm = new ParsedField.MutableNameTerm(
							lastValueTerm);
					newTerm.setRange(term.getRange());

					var = (ParsedField.NameTerm[]) termVariable.valueTerms.clone();
					var[var.length - 1] = newTerm;
				}
				else
				{
					var = termVariable.valueTerms;
				}

				int tailLength = (tail == null) ? 0 : tail.length;
				int varLength = (var == null) ? 0 : var.length;
				// Merge the value of the variable and the following terms
				ParsedField.NameTerm[] newTail = new ParsedField.NameTerm[tailLength + varLength];
				if (var != null)
				{
					System.arraycopy(var, 0, newTail, 0, varLength);
				}
				if (tail != null)
				{
					System.arraycopy(tail, 0, newTail, varLength, tailLength);
				}

				tail = newTail;

			}

			// With nothing to expand, the variable term itself is resolved in the variable's
			// context; this is the case for $this, $parent and the index built-ins. Otherwise the
			// merged terms are resolved in the variable's context.
			if (tail == null || tail.length <= 0)
			{
				ctx = termVariable.ctx;
			}
			else // tail.length > 0, the remaining terms are resolved in the
					// variable's context.
			{
				return resolveTerms(stream, section, tail, termVariable.ctx, valueResolver,
						depth + 1, defaultValue);
			}
		}

		ParsedField.RangeSpecifier ranges = term.getRange();
		String sizeResult = null;
		SteppableRangeIterator ranging = null;
		int sz = 0;
		if (single && ranges == null)
		{
			try
			{
				// A non-streaming lookup counts as one item; the value itself is read by the
				// resolver. A streaming lookup asks the data provider (or the artificial array
				// directive) how many items exist.
				sz = stream ? (term.isArtificialRS() ? evaluateArtificialArraySize(term, ctx) : ctx
						.getDataProviderCount(term)) : 1;
			}
			catch (ExpressionFunctionException ex)
			{
				reportError(fieldText, "Error in Artificial Array Directive:"
						+ ex.getMessage(), null, new String[] { "Correct the expression" }, section);
				return null;
			}

			// see if we found the data?
			if (DataProvisionMetaDataCollector.hasFailed())
			{
				reportError(section);
				return null;
			}

			// For a single term the tail is always null, so any count below one returns
			// Boolean.FALSE here. An empty collection behind a repeating section therefore gives
			// no iterations.
			if (sz < 1 && (tail == null || tail.length != 1 || !(
					DataProviderUtilities.isCallForSize(tail[0].getFullTerm())
							|| DataProviderUtilities
									.isCallForIsEmpty(tail[0].getFullTerm()) || DataProviderUtilities
                                                                        .isCallForIndexOf(tail[0].getFullTerm()) ) ) )
			{
				return Boolean.FALSE;
			}

			try
			{
				// Inside a grouped repeat, a term that already has stored groups reuses the
				// current group's iterator, so it steps only over that group's members. $groupKey
				// is the exception.
				if (ctx.getGroupRangeIterator(term) != null
						&& !GROUP_KEY_VARIABLE.nameEquals(term.getLookupName()))
				{
					ranging = new NonSteppingRangeIterator(ctx
							.getGroupRangeIterator(term));
				}
				else
				{
					ranging = createRangeIterator(term, sz, ctx);
				}
			}
			catch (RangeIteratorException ex)
			{
				reportError(fieldText, ex.getMessage(), null, new String[] { "Make sure ranges are [low-high]" }, section);
				return null;
			}
		}
		else
		{
			try
			{
				// Several terms or an explicit range always need the real item count, whatever the
				// stream flag says.
				sz = term.isArtificialRS() ? evaluateArtificialArraySize(term, ctx) : ctx
						.getDataProviderCount(term);
			}
			catch (ExpressionFunctionException ex)
			{
				reportError(fieldText, "Error in Artificial Array Directive:"
						+ ex.getMessage(), null,
						new String[] { "Correct the expression" }, section);
				return null;
			}

			if (DataProvisionMetaDataCollector.hasFailed())
			{
				reportError(section);
				return null;
			}

			if (tail != null && tail.length == 1)
			{
				// For a size or isEmpty call, the count honours grouping and filtering. With 10
				// orders of which a filter keeps 3, the size call gives "3", and isEmpty gives
				// "false".
				int filterSz = sz;
				if (ctx.getGroupRangeIterator(term) != null)
				{
					filterSz = ctx.getGroupRangeIterator(term).size();
				}
				else if (term.isFiltered() || term.isGrouped()) // if no groups,
				// but filtered.
				{
					try
					{
						SteppableRangeIterator it = filterRange(createRangeIterator(
								term, ctx.getDataProviderCount(term), ctx), term, ctx);
						if (it != null)
						{
							it = groupRange(it, term, ctx);
						}
						filterSz = (it != null) ? it.size() : 0;
					}
					catch (RangeIteratorException ex)
					{
						reportError(fieldText, ex.getMessage(), null,
								new String[] { "Make sure ranges are [low-high]" }, section);
						return null;
					}
					catch (ExpressionFunctionException ex)
					{
						reportError(fieldText, "Error in expression:"
								+ ex.getMessage(), null,
								new String[] { "Correct the expression" }, section);
						return null;
					}
				}

				if (DataProviderUtilities.isCallForSize(tail[0].getFullTerm()))
				{
					sizeResult = Integer.toString(filterSz);
				}
				else if (DataProviderUtilities.isCallForIsEmpty(tail[0]
						.getFullTerm()))
				{
					sizeResult = Boolean.toString(filterSz == 0);
				} 
                                else if ( DataProviderUtilities
                                                .isCallForIndexOf( tail[0].getFullTerm() ) )
                                {                                        
                                        // The first lookup fills the metadata collector, so its
                                        // value can be checked for null or a String before the
                                        // indexOf tail is resolved against that text.
                                        ctx.getString( term );
                                        if ( DataProvisionMetaDataCollector.get().getValue() == null 
                                                        || DataProvisionMetaDataCollector.get().getValue() instanceof String )
                                        {

                                                String value = ctx.getString(term);
                                                
                                                if ( value == null )
                                                {
                                                        // A null value always returns null; reportError is called
                                                        // first only when a delegate class is set and
                                                        // lanrarix.populator.lookup.java.forgiving is false
                                                        // (it defaults to true).
                                                        if ( DataProvisionMetaDataCollector.get().getDelegateClass() != null 
                                                                        && ! DMProperties.getBoolean(
                                                                                        "lanrarix.populator.lookup.java.forgiving",
                                                                                        true ) )
                                                        {                                
                                                            reportError(fieldText, "Cannot get indexOf null for field " + fieldText, null, null, section);
                                                        }
                                                        return null;
                                                }
                                                
                                                String lookupString = null;
                                                try
                                                {
                                                        // The tail call is resolved against the looked-up
                                                        // string wrapped in its own data provider. Its
                                                        // result is passed as the default value into the
                                                        // recursive call.
                                                        lookupString = (String)stringResolver.resolve(section, new PopulationContext(
                                                                ReflectiveDataProvider.getWrappedInstance(value)), tail[0], null, sizeResult);
                                                }
                                                catch (DataProvisionNotFoundException ex1)
                                                {
                                                        reportError(fieldText, "Unable to lookup data:"
                                                                        + ex1.getMessage(), ex1, null, section);
                                                        return null;
                                                }
                                                
                                                return resolveTerms(stream, section, tail, ctx,
                                                                valueResolver, depth + 1, lookupString);
                                        }
                                        
                                                
                                }
			}

			// Without a size, isEmpty or indexOf tail, a missing or empty item stops resolution
			// here and returns null.
			if (sz < 1
					&& (tail == null || tail.length != 1 || !(DataProviderUtilities
							.isCallForSize(tail[0].getFullTerm())
							|| DataProviderUtilities.isCallForIsEmpty(tail[0]
									.getFullTerm()) || DataProviderUtilities
							.isCallForIndexOf(tail[0].getFullTerm()) )))
			{
				return null;
			}

			if (ranges == null)
			{
				// In this branch, a null range means there are several terms, so the tail exists.
				// When the looked-up value is a collection, array or map, the tail is resolved
				// against a fresh context over that value, with any size result passed as the
				// default.
				Object collectedValue = DataProvisionMetaDataCollector.get().getValue();
				if (collectedValue == null
						&& (DataProviderUtilities.isCallForSize(tail[0]
								.getFullTerm()) || DataProviderUtilities
								.isCallForIsEmpty(tail[0].getFullTerm())))
				{
					// the value comes from the DataProvisionMetaDataCollector
					// so that calls to .size() of null get 0
					collectedValue = new ArrayList();
				}

				if (collectedValue instanceof Collection || collectedValue instanceof Object[]
						|| collectedValue instanceof Map)
				{
					// do the tail stuff
					PopulationContext collCtx = new PopulationContext(
							ReflectiveDataProvider.getInstance(collectedValue));
					return resolveTerms(stream, section, tail, collCtx,
							valueResolver, depth + 1, sizeResult);
				}
			}

			try
			{
				if (ranges == null)
				{
					// Without a range, the term steps over position 0 only.
					ranging = new NonSteppingRangeIterator(
							new ParsedField.SimpleStartToEndRangeIterator(0, 0));
				}
				else
				{
					ranging = createRangeIterator(term, sz, ctx);
				}
			}
			catch (RangeIteratorException ex)
			{
				reportError(fieldText, ex.getMessage(), null,
						new String[] { "Make sure ranges are [low-high]" }, section);
				return null;
			}
		}

		SteppableRangeIterator stateIter = null;

		try
		{
			// The order is sort, then filter, then group. A filter that keeps nothing, or a group
			// step with no items, returns null and ends resolution without calling the resolver.
			stateIter = filterRange(
					sortRange(ranging, term, ctx), term, ctx);
			if (stateIter == null)
			{
				return null;
			}
			stateIter = groupRange(stateIter, term, ctx);
			if (stateIter == null)
			{
				return null;
			}
		}
		catch (ExpressionFunctionException ex)
		{
			reportError(fieldText, "Error in expression:" + ex.getMessage(), null,
					new String[] { "Correct the expression" }, section);
			return null;
		}

		Object result = null;
		Map lastTempVariables = new HashMap();
		// Positions at or beyond sz are skipped. The value returned is the one from the last
		// position visited, and null when nothing was visited.
		while (stateIter.hasNext())
		{
			int pos = stateIter.next();
			if (pos < sz)
			{
				// With more terms to go, or a range on a non-repeating section, each position gets
				// a child context and the tail is resolved inside it. Otherwise the resolver is
				// called directly, and repeating sections get their own child context per item.
				if (!single || (ranges != null && (section == null || !section
						.isRepeatable())))
				{
					PopulationContext myContext = ctx.startSection(section,
							term, pos);
					myContext.setCurrentIndex(stateIter);
					result = resolveTerms(stream, section, tail, myContext,
							valueResolver, depth + 1, defaultValue);
					ctx = myContext.endSection(section);
				}
				else
				{
					if (section != null && section.isRepeatable())
					{
						ctx = ctx.startSection(section, term, pos);
						// Temporary variables from the previous item (such as $iN column
						// variables) are carried into the next item's context. They are cleared
						// once an item finishes with none.
						ctx.addTempVariables(lastTempVariables);
						ctx.setCurrentIndex(stateIter);
					}

					result = valueResolver.resolve(section, ctx, term,
							stateIter, defaultValue);

					if (section != null && section.isRepeatable())
					{
						if (ctx.getTempVariables().isEmpty())
						{
							lastTempVariables.clear();
						}
						else
						{
							lastTempVariables.putAll(ctx.getTempVariables());
						}
						ctx = ctx.endSection(section);
					}
				}
			}
		}
		return result;
	}

	private SteppableRangeIterator createRangeIterator(ParsedField.NameTerm term,
			int sz, PopulationContext ctx) throws RangeIteratorException
	{
		SteppableRangeIterator ranging = null;

		ParsedField.RangeSpecifier ranges = term.getRange();
		// A single range given by an expression is evaluated and truncated to an int. An output of
		// "2.0" gives an iterator over index 2 only. A null output shows up as a
		// NullPointerException and becomes a RangeIteratorException.
		if (ranges != null && ranges.getRanges() != null
				&& ranges.getRanges().length == 1
				&& ranges.getRanges()[0].getExpression() != null)
		{
			String rangeExpression = ranges.getRanges()[0].getExpression();

			LanrarixExpression expression = new LanrarixExpression(ctx, this);

			String output = null;
			try
			{
				output = expression.evaluate(rangeExpression);
			}
			catch (TemplateParseException ex1)
			{
				throw new RangeIteratorException(
						"Error calculating range:" + rangeExpression);

			}

			int outputValue;

			try
			{
				outputValue = (new BigDecimal(output)).intValue();
			}
			catch (NumberFormatException e2)
			{
				throw new RangeIteratorException(
						"Invalid variable, cannot parse as an integer:"
								+ output);
			}
			catch (NullPointerException e2)
			{
				throw new RangeIteratorException(
						"Error calculating range:" + rangeExpression);
			}

			ranging = new NonSteppingRangeIterator(
					new ParsedField.SpecificIndexesRangeIterator(new int[] { outputValue }));
		}
		else
		{
			// Any other range, including none, comes from the term itself, bounded by the item
			// count.
			ranging = term.getRangeIterator(sz);
		}
		return ranging;
	}

	/**
	 * Artificial arrays let a repeat run a computed number of times over a term that has no data.
	 * The term must really be empty, and the expression result is parsed as a double and
	 * truncated, so "3.7" gives 3 iterations. Results below 0 or above MAX_FUNCTION_ARRAY_LENGTH
	 * are rejected.
	 */
	private int evaluateArtificialArraySize(ParsedField.NameTerm term, PopulationContext ctx)
			throws ExpressionFunctionException
	{

		 String value = term.getArtificialRSlength();

		if ((ctx.getDataProviderCount(term) != 0)) {
	            throw new ExpressionFunctionException("Field term \""+term.getFullTerm()+"\" contains data but is marked with array directive.");
	        }

		if (StringUtilities.isNull(value))
		{
			throw new ExpressionFunctionException(
					"Invalid field:" + value);
		}

		LanrarixExpression expression = new LanrarixExpression(ctx, this);
		String output;
		try
		{
			output = expression.evaluate(value);
		}
		catch (TemplateParseException ex1)
		{
			throw new ExpressionFunctionException(
					"Error parsing variable:" + value, ex1);

		}

		try
		{
			double arraySize = (Double.parseDouble(output));
			if ( arraySize < 0 || arraySize > MAX_FUNCTION_ARRAY_LENGTH  ) {
			    throw new ExpressionFunctionException(
                                            "Field term \""+term.getFullTerm()+"\" array directive invalid, array size supplied must be between 0 and "+MAX_FUNCTION_ARRAY_LENGTH);

			}
			return (int) arraySize;
		}
		catch (NumberFormatException e2)
		{
			throw new ExpressionFunctionException(
					"Invalid variable, cannot parse as a number:" + output, e2);
		}
		catch (NullPointerException e2)
		{
			throw new ExpressionFunctionException(
					"Invalid variable:" + value,e2);
		}

	}

	private SteppableRangeIterator sortRange(SteppableRangeIterator rangeIter,
			final ParsedField.NameTerm nt, final PopulationContext ctx)
			throws ExpressionFunctionException {
		// Sorting needs the term's sort flag, at least two items and at least one sort
		// description; otherwise the iterator is returned untouched.
		final SortDescription[] sds = nt.getSorts();
		if (!nt.isSorted() || rangeIter.size() < 2 || sds == null
				|| sds.length == 0) {
			// if not sorting or nothing to step through
			return rangeIter;
		}
		SteppableRangeIterator originalRangeIter = rangeIter;
		String[] sortByList = new String[sds.length];
		@SuppressWarnings("unchecked")
		final Comparator<StringNode>[] sortComparators = new Comparator[sds.length];

		// One comparator is built per sort description. Date input format and locale may be
		// expressions, and are evaluated once in the outer context rather than per item.
		for (int i = 0; i < sds.length; i++) {
			SortDescription sd = sds[i];
			sortByList[i] = sd.getSortByExpression();
			if (StringUtilities.isNull(sortByList[i])) {
				throw new ExpressionFunctionException(
						"Invalid field/expression:" + sortByList[i]);
			}

			LanrarixExpression dsx = new LanrarixExpression(ctx, this);
			// parsing dates based on sort
			String dateFormat = sd.getDateInputFormat();
			String dateLocale = sd.getDateInputLocale();
			String dateLocalizedFormat = sd.getDateInputFormatLocalized();
			if (!StringUtilities.isNull(dateFormat)) {
				try {
					String evaluatedFormat = dsx.evaluate(dateFormat);
					if (evaluatedFormat != null) {
						dateFormat = evaluatedFormat;
					}
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Error parsing variable:" + dateFormat, e);
				}
			}
			if (!StringUtilities.isNull(dateLocale)) {
				try {
					String evaluatedLocale = dsx.evaluate(dateLocale);
					if (evaluatedLocale != null) {
						dateLocale = evaluatedLocale;
					}
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Error parsing variable:" + dateLocale, e);
				}
			}
			if (!StringUtilities.isNull(dateLocalizedFormat)) {
				try {
					String evaluatedLocalizedFormat = dsx.evaluate(dateLocalizedFormat);
					if (evaluatedLocalizedFormat != null) {
						dateLocalizedFormat = evaluatedLocalizedFormat;
					}
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Error parsing variable:" + dateLocalizedFormat, e);
				}
			}

			// comparator for this sort description
			final RepeatingSectionSortComparator orderBy = RepeatingSectionSortFactory
					.getComparator(sd, dateFormat, dateLocale,
							dateLocalizedFormat);

			sortComparators[i] = new Comparator<StringNode>() {

				public int compare(StringNode s1, StringNode s2) {
					return orderBy.compare(s1.fieldValue, s2.fieldValue);
				}

			};
		}

		SimpleTemplateRepeatableSection rs = new SimpleTemplateRepeatableSection();
		ParsedField.MutableNameTerm mutableNT = new ParsedField.MutableNameTerm(nt);
		mutableNT.setGrouped(false);

		// Each item gets one key per sort description, computed in a child context positioned on
		// that item. Null or empty keys are stored as "".
		MultiStringNode[] sortFields = new MultiStringNode[rangeIter.size()];
		int[] noOfEmptySortFields = new int[sds.length];
		for (int i = 0; i < noOfEmptySortFields.length; i++) {
			noOfEmptySortFields[i] = 0;
		}

		int sourceArrayIdx = 0;
		while (rangeIter.hasNext()) {
			int i = rangeIter.next();
			PopulationContext freshContext = ctx.startSection(rs, mutableNT, i);
			freshContext.setCurrentIndex(originalRangeIter);
			LanrarixExpression dsx = new LanrarixExpression(freshContext, this);

			StringNode[] multiStringNode = new StringNode[sds.length];
			for (int nodeIdx = 0; nodeIdx < multiStringNode.length; nodeIdx++) {
				String sortByExpression = sortByList[nodeIdx];
				String cleanedSortByExpression = sortByExpression.trim();
				String cleanedSortByExpressionValue = null;
				// A "$" sort expression is first resolved as a variable for the current item; the
				// text it yields is then evaluated as the key.
				if (cleanedSortByExpression.startsWith("$")) {
					try {
						cleanedSortByExpressionValue = dsx.resolveVariable(
								sortByExpression, true);
					} catch (TemplateParseException e) {
						throw new ExpressionFunctionException(
								"Check field/expression value, cannot resolve variable:"
										+ sortByExpression, e);
					}
					cleanedSortByExpression = cleanedSortByExpressionValue;
				}
				// Text wrapped in exactly one pair of single quotes is unwrapped before
				// evaluation, so "'name'" evaluates as name, while "'a'b'", with three quotes, is
				// left as it is.
				boolean isLiteral = cleanedSortByExpression != null
						&& cleanedSortByExpression.length() > 1
						&& (StringUtilities.isSingleQuote(cleanedSortByExpression.charAt(0))
								&& StringUtilities
										.isSingleQuote(cleanedSortByExpression
												.charAt(cleanedSortByExpression
														.length() - 1)) && (StringUtilities
								.countSingleQuote(cleanedSortByExpression) == 2));
				String sortFieldValue = null;
				try {
					if (isLiteral) {
						cleanedSortByExpression = cleanedSortByExpression
								.substring(1,
										cleanedSortByExpression.length() - 1);
					}
					if (StringUtilities.isEmpty(cleanedSortByExpression)) {
						sortFieldValue = null;
					} else {
						sortFieldValue = dsx.evaluate(cleanedSortByExpression);
					}
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException("Sort by "
							+ sortByList[nodeIdx] + " cannot sort by ["
							+ cleanedSortByExpression + "]", e);
				}

				if (StringUtilities.isNull(sortFieldValue)) {
					noOfEmptySortFields[nodeIdx] = noOfEmptySortFields[nodeIdx] + 1;
					multiStringNode[nodeIdx] = new StringNode("");
				} else {
					multiStringNode[nodeIdx] = new StringNode(sortFieldValue);
				}

			}
			sortFields[sourceArrayIdx] = new MultiStringNode(multiStringNode, i);
			sourceArrayIdx++;
			ctx.endSection(rs);
		}
		// Keys are compared in description order, and the first non-zero result decides.
		// Arrays.sort on objects is stable, so items with equal keys keep their data order.
		Comparator<MultiStringNode> comparator = new Comparator<MultiStringNode>() {
			public int compare(MultiStringNode o1, MultiStringNode o2) {
				int retVal = 0;
				for (int i = 0; i < o1.getStringNodes().length; i++) {
					if (retVal == 0) {
						retVal = sortComparators[i].compare(
								o1.getStringNodes()[i], o2.getStringNodes()[i]);
					}
				}
				return retVal;
			}
		};
		try {
			Arrays.sort(sortFields, comparator);
		} catch (RuntimeException e) {
			throw new ExpressionFunctionException("Sorting error:"
					+ e.getMessage());
		}

		// Each sorted item becomes a one-position range in the new order. Items at 0, 1 and 2 with
		// keys "b", "a" and "c" give the sequence 1, 0, 2.
		ParsedField.Range[] sortedRanges = new ParsedField.Range[rangeIter.size()];
		for (int x = 0; x < rangeIter.size(); x++) {
			int i = sortFields[x].getFieldPosition();
			sortedRanges[x] = new ParsedField.Range(i, i, false);
		}
		try {
			ParsedField.MultiRangeRangeIterator multiIter = new ParsedField.MultiRangeRangeIterator(
					rangeIter.size(), sortedRanges);
			SteppableRangeIterator sortedIter = null;
			// A step size other than -1 wraps the sorted positions in a StepNRangeIterator, so
			// multi-column repeats still step correctly.
			if (nt.getStepSize() != -1) {
				sortedIter = new StepNRangeIterator(multiIter,
						nt.getStepSize(), nt.getStepDown());
			} else {
				sortedIter = new NonSteppingRangeIterator(multiIter);
			}
			rangeIter = sortedIter;
		} catch (RangeIteratorException e) {
			throw new ExpressionFunctionException(
					"Problem creating iterator.", e);
		}
		return rangeIter;
	}

	private SteppableRangeIterator filterRange(SteppableRangeIterator rangeIter,
			final ParsedField.NameTerm nt, final PopulationContext ctx)
			throws ExpressionFunctionException {
		// Nothing to filter, or nothing to test, returns the iterator unchanged.
		if (!nt.isFiltered() || rangeIter.size() == 0) {
			// if not something to filter
			return rangeIter;
		}

		String filterExpression = nt.getFilterExpression();
		if (StringUtilities.isNull(filterExpression)) {
			throw new ExpressionFunctionException("Invalid expression:"
					+ filterExpression);
		}

		List<ParsedField.Range> filteredRanges = new ArrayList<ParsedField.Range>();

		SimpleTemplateRepeatableSection rs = new SimpleTemplateRepeatableSection();
		ParsedField.MutableNameTerm mutableNT = new ParsedField.MutableNameTerm(nt);
		mutableNT.setGrouped(false);
		// Each item is tested in a child context positioned on it, and only items whose expression
		// evaluates to true keep their position. An empty expression counts as false.
		while (rangeIter.hasNext()) {
			int i = rangeIter.next();
			PopulationContext freshContext = ctx.startSection(rs, mutableNT, i);
			freshContext.setCurrentIndex(rangeIter);
			LanrarixExpression dsx = new LanrarixExpression(freshContext, this);
			String filterExpressionEvaluated = filterExpression;
			if (filterExpression.startsWith("$")) {
				try {
					filterExpressionEvaluated = dsx.resolveVariable(
							filterExpression, true);
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Check field/expression value, cannot resolve variable:"
									+ filterExpression, e);
				}
			}
			boolean isLiteral = filterExpressionEvaluated != null
					&& filterExpressionEvaluated.length() > 1
					&& (StringUtilities.isSingleQuote(filterExpressionEvaluated.charAt(0))
							&& StringUtilities
									.isSingleQuote(filterExpressionEvaluated
											.charAt(filterExpressionEvaluated
													.length() - 1)) && (StringUtilities
							.countSingleQuote(filterExpressionEvaluated) == 2));
			boolean isValueTrue = false;
			try {
				if (isLiteral) {
					filterExpressionEvaluated = filterExpressionEvaluated
							.substring(1, filterExpressionEvaluated.length() - 1);
				}
				if (StringUtilities.isEmpty(filterExpressionEvaluated)) {
					isValueTrue = false;
				} else {
					isValueTrue = dsx.evaluateBoolean(filterExpressionEvaluated);
				}
			} catch (TemplateParseException e) {
				throw new ExpressionFunctionException("Error evaluating expression:"
						+ filterExpressionEvaluated, e);
			} catch (NullPointerException e) {
				throw new ExpressionFunctionException(
						"Invalid expression:" + filterExpressionEvaluated, e);
			}
			// the resolved expression is kept for the following items
			filterExpression = filterExpressionEvaluated;

			if (isValueTrue) {
				filteredRanges.add(new ParsedField.Range(i, i, false));
			}
			ctx.endSection(rs);
		}

		ParsedField.Range[] fRanges = filteredRanges.toArray(new ParsedField.Range[filteredRanges.size()]);

		// When no item passes, null is returned, which resolveTerms treats as "nothing to output".
		if (filteredRanges.size() == 0) {
			rangeIter = null;
		} else {
			try {
				ParsedField.MultiRangeRangeIterator multiIter = new ParsedField.MultiRangeRangeIterator(
						filteredRanges.size(), fRanges);
				SteppableRangeIterator filteredIter = null;
				if (nt.getStepSize() != -1) {
					filteredIter = new StepNRangeIterator(multiIter,
							nt.getStepSize(), nt.getStepDown());
				} else {
					filteredIter = new NonSteppingRangeIterator(multiIter);
				}
				rangeIter = filteredIter;
			} catch (RangeIteratorException e) {
				throw new ExpressionFunctionException("Problem creating iterator.", e);
			}
		}
		return rangeIter;
	}

	private SteppableRangeIterator groupRange(SteppableRangeIterator rangeIter,
			final ParsedField.NameTerm nt, final PopulationContext ctx)
			throws ExpressionFunctionException {
		// Groups items by key in order of first appearance and stores the groups in the context
		// for $groupItems and $groupKey. The returned iterator runs over group numbers rather than
		// item positions. Keys A, B, A, C give groups A:{0,2}, B:{1}, C:{3} and an iterator over 0
		// to 2.
		if (!nt.isGrouped()) {
			// if not something to group
			return rangeIter;
		}

		if (ctx.getGroupRangeIterator(nt) != null) {
			// no need to re-do a group
			return rangeIter;
		}

		String groupByExpression = nt.getGroupByExpression();
		if (StringUtilities.isNull(groupByExpression)) {
			throw new ExpressionFunctionException("Invalid expression:"
					+ groupByExpression);
		}

		List<String> groupFields = new ArrayList<String>();
		List<List<ParsedField.Range>> listOfRanges = new ArrayList<List<ParsedField.Range>>();

		SimpleTemplateRepeatableSection rs = new SimpleTemplateRepeatableSection();
		ParsedField.MutableNameTerm mutableNT = new ParsedField.MutableNameTerm(nt);
		mutableNT.setGrouped(false);
		while (rangeIter.hasNext()) {
			int i = rangeIter.next();
			PopulationContext freshContext = ctx.startSection(rs, mutableNT, i);
			freshContext.setCurrentIndex(rangeIter);
			LanrarixExpression dsx = new LanrarixExpression(freshContext, this);
			String groupByExpressionEvaluated = groupByExpression;
			if (groupByExpression.startsWith("$")) {
				try {
					groupByExpressionEvaluated = dsx.resolveVariable(
							groupByExpression, true);
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Check field/expression value, cannot resolve variable:"
									+ groupByExpression, e);
				}
			}
			boolean isLiteral = groupByExpressionEvaluated != null
					&& groupByExpressionEvaluated.length() > 1
					&& (StringUtilities.isSingleQuote(groupByExpressionEvaluated.charAt(0))
							&& StringUtilities
									.isSingleQuote(groupByExpressionEvaluated
											.charAt(groupByExpressionEvaluated
													.length() - 1)) && (StringUtilities
							.countSingleQuote(groupByExpressionEvaluated) == 2));
			String groupFieldValue = null;
			try {
				if (isLiteral) {
					groupByExpressionEvaluated = groupByExpressionEvaluated
							.substring(1, groupByExpressionEvaluated.length() - 1);
				}
				if (StringUtilities.isEmpty(groupByExpressionEvaluated)) {
					groupFieldValue = null;
				} else {
					groupFieldValue = dsx.evaluate(groupByExpressionEvaluated);
				}
			} catch (TemplateParseException e) {
				throw new ExpressionFunctionException("Error evaluating expression:"
						+ groupByExpressionEvaluated, e);
			} catch (NullPointerException e) {
				throw new ExpressionFunctionException("Invalid expression:"
						+ groupByExpressionEvaluated, e);
			}
			// the resolved expression is kept for the following items
			groupByExpression = groupByExpressionEvaluated;

			// List.indexOf also finds a null key, so items whose key is null form one group
			// together.
			int groupsFound = groupFields.indexOf(groupFieldValue);

			if (groupsFound == -1) {
				groupFields.add(groupFieldValue);
				listOfRanges.add(new ArrayList<ParsedField.Range>());
				List<ParsedField.Range> list = listOfRanges.get(listOfRanges.size() - 1);
				list.add(new ParsedField.Range(i, i, false));
			} else {
				List<ParsedField.Range> list = listOfRanges.get(groupsFound);
				list.add(new ParsedField.Range(i, i, false));
			}
			ctx.endSection(rs);
		}

		if (groupFields.size() == 0) {
			rangeIter = null;
		} else {
			try {
				RepeatingSectionGroups.Group[] groupValues = new RepeatingSectionGroups.Group[groupFields.size()];
				for (int i = 0; i < groupValues.length; i++) {
					List<ParsedField.Range> groupRanges = listOfRanges.get(i);
					int groupSize = groupRanges.size();
					ParsedField.Range[] arR = groupRanges.toArray(new ParsedField.Range[groupSize]);
					ParsedField.MultiRangeRangeIterator multiIter = new ParsedField.MultiRangeRangeIterator(
							groupSize, arR);
					groupValues[i] = new RepeatingSectionGroups.Group(groupFields.get(i), multiIter);
				}
				// The groups are stored against the term, so findVariable and
				// resolveValueAndContext can later select the group at the current index.
				ctx.setGroups(nt, groupValues);
				ParsedField.SimpleStartToEndRangeIterator ssteri = new ParsedField.SimpleStartToEndRangeIterator(
						0, groupFields.size() - 1);
				SteppableRangeIterator groupedIter = null;
				if (nt.getStepSize() != -1) {
					groupedIter = new StepNRangeIterator(ssteri, nt
							.getStepSize(), nt.getStepDown());
				} else {
					groupedIter = new NonSteppingRangeIterator(ssteri);
				}
				rangeIter = groupedIter;
			} catch (RangeIteratorException e) {
				throw new ExpressionFunctionException(
						"Problem creating iterator.", e);
			}
		}
		return rangeIter;
	}

	static class StringNode {
		/**
		 * One evaluated sort key for one item.
		 */
		final String fieldValue;

		public StringNode(String fieldValue) {
			this.fieldValue = fieldValue;
		}
	}

	/**
	 * All sort keys of one item, together with the item's original data position, which sortRange
	 * uses to build the sorted order.
	 */
	static class MultiStringNode {
		private StringNode[] stringNodes;
		private int fieldPosition;

		public MultiStringNode(StringNode[] stringNodes, int fieldPosition) {
			this.stringNodes = stringNodes;
			this.fieldPosition = fieldPosition;
		}

		public StringNode[] getStringNodes() {
			return stringNodes;
		}

		public int getFieldPosition() {
			return fieldPosition;
		}

	}

	final ValueResolver imageResolver = new ValueResolver() {

		public Object resolve(TemplateSection section, PopulationContext ctx,
				ParsedField.NameTerm nt, SteppableRangeIterator iter, String value)
				throws IOException {
			// A value that arrived without a term (from an expression variable) is wrapped in a
			// literal term named "dynamic", so writeImage always gets a term to read from.
			if (nt == null && value != null) {
				nt = new ParsedField.MutableNameTerm("dynamic");
				((ParsedField.MutableNameTerm) nt).setLiteral(true, value);
				((ParsedField.MutableNameTerm) nt).setTerm("dynamic");
			}
			return ContentStreamPopulatorObfImpl.this.writeImage(
					(SimpleTemplateImage) section, nt, ctx);
		}
	};

	final ValueResolver fieldResolver = new ValueResolver() {

		public Object resolve(TemplateSection section, PopulationContext ctx,
				ParsedField.NameTerm nt, SteppableRangeIterator iter, String value)
				throws IOException {
			// Writes the field and returns whether text was written, which callers use as the
			// section's content flag.
			return ContentStreamPopulatorObfImpl.this.writeFieldValue((TemplateField) section, nt,
					ctx, value);
		}
	};

	/**
	 * Called once per data item of a repeating section. With a step size N, items fill N columns:
	 * each item is bound to $i1 to $iN, and the body is written only at the last column or when
	 * the data runs out. With N = 3 over 7 items, the body is written after items 3, 6 and 7, and
	 * for item 7 $i2 and $i3 are null.
	 */
	private class RepeatResolver implements ValueResolver {

		public RepeatResolver() {
		}

		public Object resolve(TemplateSection section, PopulationContext ctx,
				ParsedField.NameTerm nt, SteppableRangeIterator rangeIter, String value)
				throws IOException {
			Boolean topPopulationStatus = Boolean.FALSE;

			if (rangeIter == null) {
				// nothing to populate
				return topPopulationStatus;
			}

			// The context's index follows the iterator, so $idx, $num and related variables match
			// the item being handled.
			ctx.setCurrentIndex(rangeIter);

			if (section.skipPreAndPostAmble()
					&& section.getPreAmbleEndIdx() > 0) {
				streamTransferer.skipTo(section.getPreAmbleEndIdx() + 1);
			}

			int currentIterCol = rangeIter.columnIdx() + 1;
			int stepIterCol = rangeIter.stepSize();

			// The first column of each group resets every $iK to null, so a short final group does
			// not show values left over from the previous group.
			if (currentIterCol == 1) {
				for (int i = 1; i <= stepIterCol; i++) {
					String varRefNull = REPEATING_VARIABLE_PREFIX + i + "=null";
					try {
						ParsedField pf = FieldParser.parse(varRefNull);
						PopulationContext subCtx = PopulationContext
								.cloneIt(ctx);
						ContentStreamPopulatorObfImpl.this.assignVariable(pf, ctx, subCtx, true, section);
						if (CREATE_SHORTHAND_VARS) {
							for (int j = 0; j < shorthandVariables.length; j++) {
								String innerFieldName = shorthandVariables[j]
										.getName();
								ParsedField innerPf = FieldParser.parse("$"
										+ innerFieldName + i + "="
										+ REPEATING_VARIABLE_PREFIX + i + "."
										+ '$' + innerFieldName);
								ContentStreamPopulatorObfImpl.this.assignVariable(innerPf, ctx, subCtx, true, section);
							}
						}
					} catch (TemplateParseException e) {
						String msg = "Internal Error - cannot set variable";
						reportError(msg, msg, e, new String[] { "Contact Lanrarix Support to have this error corrected" },
								section);
					}
				}
			}

			boolean lastLoop = (currentIterCol == stepIterCol)
					|| (!rangeIter.hasNext());

			String varRef = REPEATING_VARIABLE_PREFIX + currentIterCol;
			// Binds this column's variable to the current item, for example "$i2=" plus the
			// this-reference, in a temporary assignment.
			String varRefCurrent = varRef + "=" + THIS_VARIABLE_REFERENCE;
			try {
				ParsedField pf2 = FieldParser.parse(varRefCurrent);
				PopulationContext subCtx = PopulationContext.cloneIt(ctx);
				ContentStreamPopulatorObfImpl.this.assignVariable(pf2, ctx, subCtx, true, section);

				// At the last column, the temporary variables of that column's context are copied
				// into the contexts of the other temporary variables, so every column's context
				// sees the complete set.
				if (lastLoop) {
					PopulationContext toCtx = ctx.getVariable(
							varRef.startsWith("$") ? varRef.substring(1)
									: varRef).ctx;
					for (Map.Entry e : (Set<Map.Entry>) ctx
							.getTempVariables().entrySet()) {
						PopulationVariable pt = (PopulationVariable) e.getValue();
						if (pt.ctx != toCtx) {
							pt.ctx.addTempVariables(toCtx.getTempVariables());
						}
					}
				}

			} catch (TemplateParseException e) {
				String msg = "Internal Error - cannot set variable";
				reportError(msg, msg, e, new String[] { "Contact Lanrarix Support to have this error corrected" },
						section);
			}

			if (DataProvisionMetaDataCollector.hasFailed()) {
				reportError(section);
			} else if (lastLoop) {
				topPopulationStatus = ContentStreamPopulatorObfImpl.this.populateSections(section.getSubSections(),
						ctx);
				ctx.clearTempVariables();
			} else {

				// Columns before the last write nothing; their copy of the body is dropped.
				streamTransferer.skipTo(section.getEndIndex() + 1);
			}

			if (section.skipPreAndPostAmble()
					&& section.getPostAmbleStartIdx() > 0) {
				streamTransferer.streamTo(section.getPostAmbleStartIdx());
				streamTransferer.skipTo(section.getEndIndex() + 1);
			} else {
				streamTransferer.streamTo(section.getEndIndex() + 1);
			}
			// Tells the transferer the iteration is finished, so the next item starts again at the
			// section start.
			streamTransferer.restartSection();

			return topPopulationStatus;
		}

	}

	final public ValueResolver stringResolver = new ValueResolver() {

		public Object resolve(TemplateSection section, PopulationContext ctx,
				ParsedField.NameTerm nt, SteppableRangeIterator iter,
				String var) throws IOException {
			String resolvedValue;
			// The order is: a literal term gives its literal, a variable term is resolved through
			// resolveValueAndContext, a default string is returned as it is, and anything else is
			// looked up in the data provider.
			if (nt != null && nt.isLiteral()) {
				return nt.getLiteral();
			} else if (nt != null && nt.isVariable()) {
				String field = "";
				if (section != null && section.getParsedFieldDetails() != null) {
					field = section.getParsedFieldDetails().getOriginalFieldText();
				}
				resolvedValue = ContentStreamPopulatorObfImpl.this.resolveValueAndContext(nt, ctx, field, section).value;
			} else if (var != null) {
				resolvedValue = var;
			} else {
				resolvedValue = ctx.getString(nt);
			}
			if (DataProvisionMetaDataCollector.hasFailed()) {
				reportError(section);
			}
			return resolvedValue;
		}
	};

  // evaluates a single term as a boolean
  final ValueResolver booleanResolver = new ValueResolver() {
    @Override
    public Object resolve(TemplateSection section,
        PopulationContext context, ParsedField.NameTerm item,
        SteppableRangeIterator items, String var) throws IOException {
      // A literal counts as true only when its text is "true", ignoring case, as Boolean.valueOf
      // decides.
      if (item != null && item.isLiteral()) {
        return Boolean.valueOf(String.valueOf(item.getLiteral()));
      }

      Boolean value = context.getBoolean(item);
      // The failure is passed to reportError(section), but the looked-up value is still returned to the
      // caller.
      if (DataProvisionMetaDataCollector.hasFailed()) {
        ContentStreamPopulatorObfImpl.this.reportError(section);
      }
      return value;
    }
  };

  /**
   * Decides whether a field counts as true: expressions are evaluated as booleans, and other
   * fields are evaluated term by term through booleanResolver.
   */
  private boolean isFieldTrue(ParsedField field, PopulationContext context, TemplateSection currentFieldSection) throws IOException {
    // Expression fields are evaluated as booleans, and a parse error is reported and counts as
    // false.
    if (field.isExpression()) {//expressions are evaluated separately
      LanrarixExpression expression = new LanrarixExpression(context, this);
      try {
        return expression.evaluateBoolean(field.getExpression().getExpressionString());
      } catch (TemplateParseException e) {
        reportError(field.getExpression().getExpressionString(), "Error in expression:" + e.getMessage(), null, new String[] { "Correct the expression" }, currentFieldSection);
        return false;
      }
    } else {

      final ParsedField.NameTerm[] terms = field.getTerms();
      boolean displayed;
      // A variable defined by an expression is decided from its stored value without walking
      // terms, and a variable that cannot be found counts as false.
      if (terms != null && terms.length > 0 && terms[0].isVariable()) {
        final PopulationVariable var = findVariable(terms[0], context, field.getOriginalFieldText(), currentFieldSection);
        if (var == null) {
          return false;
        }
        if (var.expression != null) {

          return LanrarixExpression.evaluateBooleanValue(var.expressionValue);
        }
      }

      // resolveTerms is called without a section, so data errors during the test are reported with
      // no section to anchor them. Only Boolean.TRUE counts as true; null and any other value
      // count as false.
      final Object result = resolveTerms(false, null, terms, context, booleanResolver, 0, null);


      displayed = Boolean.TRUE.equals(result);

      return displayed;
    }


  }

  private void writeStyleDefinitions(TemplateSection outputSection) throws IOException {

    // Writes the fixed style definitions at the start of the automatic-styles section, so the
    // span, error and break styles used by generated markup are always declared.
    streamTransferer.streamTo(outputSection.getStartIndex());
    streamTransferer.write(FONT_STYLES_XML);
    streamTransferer.write(ERROR_STYLE_XML);
    // Only one of the DMPageBreakAfter and DMPageBreakBefore styles is declared, chosen by PAGE_BREAK_FIELD_USES_BREAK_AFTER. The
    // column-break style is always declared.
    if (PAGE_BREAK_FIELD_USES_BREAK_AFTER) {
      streamTransferer.write(PAGE_BREAK_AFTER_STYLE_XML);
    } else {
      streamTransferer.write(PAGE_BREAK_BEFORE_STYLE_XML);
    }
    streamTransferer.write(COLUMN_BREAK_AFTER_STYLE_XML);
    if (analysis.getStaticNewStyles() != null) {
      //write any styles the analysis created
      streamTransferer.write(analysis.getStaticNewStyles());
    }

  }

	public static class ValueAndContext {

		/**
		 * The text of a variable plus the context that later terms should be resolved in; for
		 * $parent and $top, the context differs from the caller's.
		 */
		final String value;
		final PopulationContext populationContext;

		public ValueAndContext(String value, PopulationContext pc) {
			this.value = value;
			this.populationContext = pc;
		}

		public String getValue() {
			return value;
		}

		public PopulationContext getPopulationContext() {
			return populationContext;
		}

	}

	/**
	 * Writes one field. It drops the bookmark start, works out the text by field kind, and blanks
	 * it when field output is disabled. A renderer, found by name or by value class, may change
	 * the text, set bold, italic or underline, or colour the cell. The text is written inside
	 * optional spans, with long text split into chunks and hyperlinks built. Finally the bookmark
	 * end is dropped or copied. Returns true when text was written.
	 */
	@SuppressWarnings({"null", "unchecked"})
	private boolean writeFieldValue(TemplateField templField, ParsedField.NameTerm nt, PopulationContext pc, String fieldText) throws IOException {

		boolean writeText = false;

		//// skip bookmark text
		if (!RETAIN_BOOKMARKS) {
			// Unless lanrarix.populator.bookmarks.retain is set, the input up to just past the
			// bookmark start index is skipped rather than copied.
			streamTransferer.skipTo(templField.getBookmarkStartEndIdx() + 1L);
		}

		String text = null;

		/* dump field */
		if (templField.getParsedFieldDetails().isDumpField()) {
			if (fieldText != null) {
				text = fieldText;
			} else if (nt != null && nt.isLiteral()) {
				text = String.valueOf(nt.getLiteral());
			} else if (nt != null && nt.isVariable()) {
				String originalFieldText = templField.getParsedFieldDetails().getOriginalFieldText();
				TemplateVariable var = builtInVariables.getByName(templField.getParsedFieldDetails().getVariableName());
				ValueAndContext vc = resolveValueAndContext(nt, pc, originalFieldText, templField);
				if (var != null && var.isDataHierarchyRef()) {
					text = pc.toStringPretty();
				} else {
					pc = vc.populationContext;
					text = vc.value;
				}
			} else {
				text = pc.toStringPretty(nt);
			}
		}

		/* dump versions field */
		else if (templField.getParsedFieldDetails().isDumpVersionsField()) {
			if (fieldText != null) {
				text = fieldText;
			} else if (DUMP_VERSIONS_ENABLED) {
				// The version dump is stamped with the same instant as $nowUTC.
				text = VersionDumper.getVersionDump(startTimeUtc);
			}
		}

		/* name term field */
		else if (nt != null) {
			if (nt.isLiteral()) {
				text = nt.getLiteral() == null ? null : String.valueOf(nt.getLiteral());
			} else if (nt.isVariable()) {
				ValueAndContext vc = resolveValueAndContext(nt, pc, templField.getParsedFieldDetails().getOriginalFieldText(), templField);
				pc = vc.populationContext;
				text = vc.value;
			} else if ("dummy".equals(nt.getLookupName())) {
				// This name term represents the current field
				text = pc.getString(null);
				if (text == null) {
					text = "";
				}
			} else if (fieldText != null) {
				text = fieldText;
			} else {
				text = pc.getString(nt);
			}
		}

		/* simple static variable field */
		else if (templField.getParsedFieldDetails().isVariableLookup() && fieldText != null) {
			text = fieldText;
		}

		/* expression field */
		else if (templField.getParsedFieldDetails().isExpression()) {
			ParsedField.Expression expr = templField.getParsedFieldDetails().getExpression();
			LanrarixExpression lanrarixExpression = new LanrarixExpression(pc, this);
			try {
				text = lanrarixExpression.evaluate(expr.getExpressionString());
			} catch (TemplateParseException e) {
				// Assertion failures keep their own message; other parse errors are prefixed with
				// the failing expression.
				String message = e.isAssertionFailure() ? e.getMessage() :
												"Unable to evaluate field expression [" + expr.getExpressionString() + "]:" + e.getMessage();
				reportError(templField.getParsedFieldDetails().getOriginalFieldText(), message, null, null, templField);
				return false;
			}
		} else { // some type of data provision field
			text = pc.getString(nt);
		}

		// ensure we have a value
		if (text == null) {
			text = "";
		}

		// blank the value if field text output is disabled
		if (!ė) {
			text = "";
		}

		FieldRenderer renderer = null;
		String rendererName = templField.getRendererName();
		RenderedField fld = null;
		boolean bold = false, italic = false, underline = false;
		// A failed data lookup is reported, and nothing is written for the field, because every
		// write below checks hasFailed.
		if (DataProvisionMetaDataCollector.hasFailed()) {
			reportError(templField);
		} else {

			if (rendererName != null) {
				renderer = rendererRegistry.findByName(rendererName);
			}

			DataProvisionMetaDataCollector dpc = DataProvisionMetaDataCollector.get();
			Class<?> fieldClass = dpc == null ? null : dpc.getValueClass();
			// When no renderer was named, one registered for the runtime class of the looked-up
			// value is used.
			if (renderer == null && fieldClass != null) {
				renderer = rendererRegistry.findByClass(fieldClass);
			}

			if (renderer != null) {

				Object value = dpc == null ? null : dpc.getValue();
				@SuppressWarnings("rawtypes")
				Class delegateClass = dpc == null ? null : dpc.getDelegateClass();
				Object container = dpc == null ? null : dpc.getContainer();

				// The row number is -1 outside a repeating table row. The accessor lets a renderer
				// read template variables in this field's context.
				FieldDetails details = new FieldDetails(templField.getFieldName(),
								text,
								rendererName,
								pc.getTableRepeatingIndex() == null ? -1 : pc.getTableRepeatingIndex().getRowNumber(),
								fieldClass,
								value,
								delegateClass,
								container,
								templField.getId(),
								templField.getRendererParams(),
								pc.getDataProviderLineage(),
								new PopulationContextTemplateVariablesAccessor(pc, this, templField));

				try {
					RenderedField toRender = new RenderedField();
					toRender.setValue(text);
					fld = renderer.render(details, toRender);
				} catch (FieldRendererException fre) {
					DataProvisionMetaDataCollector.failRendererError(value,
									fieldClass,
									delegateClass,
									container,
									"Cannot render field \"" + templField.getFieldName() + "\":" +
													fre.getMessage(), null, fre);
				} catch (RuntimeException e) {
					DataProvisionMetaDataCollector.failRendererError(value,
									fieldClass,
									delegateClass,
									container,
									"Cannot render field \"" + templField.getFieldName() + "\":" +
													e.getMessage(),
									new String[]{"Look into the Renderer implementation for the cause"},
									e);
				}

				// null return value from renderer field
				if (!DataProvisionMetaDataCollector.hasFailed() && fld == null) {
					text = null;
					DataProvisionMetaDataCollector.failRendererError(value,
									fieldClass,
									delegateClass,
									container,
									"Renderer (name=\"" + rendererName + "\", class=" + renderer.getClass() +
													") returned a null Field" +
													" when trying to render field \"" + templField.getFieldName()
													+ "\".", null, null);
				}

				if (!DataProvisionMetaDataCollector.hasFailed()) {
					// bold, italic & underline
					bold = fld.getBold();
					italic = fld.getItalic();
					underline = fld.getUnderline();

					// cell colour
					if (templField.getContainingCell() != null && this.cellColours != null) {
						String cellColour = fld == null ? null : fld.getTableCellBackgroundColour();
						if (cellColour != null) {
							// Only "#" followed by exactly six hex digits, in either case, is
							// accepted. "#1A2b3C" is valid, while "#12345" (too short) and
							// "#12345g" (bad character) are reported.
							boolean cellColourValid = cellColour.startsWith("#")
											&& cellColour.length() == 7;
							if (cellColourValid) {
								for (int i = 1; i < 7; i++) {
									char testChar = Character.toLowerCase(cellColour.charAt(
													i));
									if (!Character.isDigit(testChar)
													&& testChar != 'a'
													&& testChar != 'b'
													&& testChar != 'c'
													&& testChar != 'd'
													&& testChar != 'e'
													&& testChar != 'f') {
										cellColourValid = false;
										break;
									}
								}
							}
							if (!cellColourValid) {
								DataProvisionMetaDataCollector.failRendererError(value,
												fieldClass,
												delegateClass,
												container,
												"Colour produced by renderer \"" + rendererName +
																"\" is" +
																" invalid: \"" + cellColour + "\"",
												new String[]{
																"Colour strings must be of the format #RRGGBB where each character must be between 0(zero)-9 or A-F"},
												null);
							} else {
								// Stored against the field's cell and read when the buffered cell
								// is finished, so the colour ends up in the cell's derived style.
								cellColours.putColour(templField.getContainingCell(),
												cellColour);
							}
						}
					}
				}
				if (DataProvisionMetaDataCollector.hasFailed()) {
					reportError(templField);
				}
			}
		}


		if (!DataProvisionMetaDataCollector.hasFailed()) {
			if (fld != null) {
				// A renderer's value replaces the text; a null value from the renderer keeps the
				// text found earlier.
				if (fld.getValue() != null) {
					text = fld.getValue();
				}
			}

			// if we get a null back from field renderer, that means don't write anything
			if (text != null) {

				// markup bold
				if (bold) {
					// The spans are opened in the order bold, italic, underline and closed later
					// in the same order. Every closing tag is the same "</text:span>", so the
					// nesting still balances.
					streamTransferer.write(BOLD_SPAN_OPEN);
				}

				// markup italic
				if (italic) {
					streamTransferer.write(ITALIC_SPAN_OPEN);
				}

				// markup underline
				if (underline) {
					streamTransferer.write(UNDERLINE_SPAN_OPEN);
				}

				MarkupStack spanStack = null;
				// Span markup is only produced when fieldTextColourStyleName is set. spanStack stays null otherwise, so
				// its later uses are guarded by the same check.
				if (fieldTextColourStyleName != null) {

					spanStack = new MarkupStack();
					String spanStyle = fieldTextColourStyleName;

					if (templField instanceof SimpleTemplateField) {
						final SimpleTemplateField stf = (SimpleTemplateField) templField;
						// A coloured variant of the field's surrounding span style is derived only
						// when that style is registered and a colour is available. Otherwise the
						// span uses fieldTextColourStyleName as the style name.
						if (stf.getSurroundingSpanStyleName() != null && analysis.getStyleRegistry() != null && analysis.getStyleRegistry().get(stf.getSurroundingSpanStyleName()) != null) {
							// Derives a coloured variant of the span style the field sits in. Span
							// style "T1" with override "DMTextColourOverride_ff0000" gives
							// "T1-ff0000", a copy of T1's registry tags with the name and display
							// name changed and fo:color set.
							String colourHex = dynamicStyleManager.textAfterLastUnderscore(fieldTextColourStyleName);
							if (colourHex != null) {
								String newStyleName = stf.getSurroundingSpanStyleName() + "-" + colourHex;
								if (!dynamicStyleManager.stylesByKey.containsKey(newStyleName)) {
									// develop new style

									List<XMLIndexedTag> xmlTags = (List<XMLIndexedTag>) analysis.getStyleRegistry().get(stf.getSurroundingSpanStyleName());
									ArrayList<String> styleAndTextProps = new ArrayList<String>();
									boolean textPropertiesFound = false;
									for (XMLIndexedTag tag : xmlTags) {
										String tagName = tag.getTagName();
										if (tagName.equals("style:style") && !tag.isClose()) {
											String[][] atts = new String[1][];
											atts[0] = new String[]{"style:name", newStyleName};
											// make the appended display name to related to the new style, not the
											// base style upon which it is based
											XMLIndexedAttribute displayName = tag.getAttribute("style:display-name");
											if (displayName != null) {
												atts = new String[2][];
												atts[0] = new String[]{"style:name", newStyleName};
												atts[1] = new String[]{"style:display-name", displayName.getValue() + "-" + colourHex};
											}
											styleAndTextProps.add(tag.getTagReplacingAttributes(atts));
										} else if (tagName.equals("style:text-properties") && !tag.isClose()) {
											textPropertiesFound = true;
											// set the value
											styleAndTextProps.add(
															tag.getTagReplacingAttribute("fo:color", "#" + colourHex));
										} else {
											styleAndTextProps.add(tag.getTagText());
										}
									}
									// if there is no existing colour property then add one
									if (!textPropertiesFound) {
										// With no text-properties tag to change, one carrying the
										// colour is inserted at index 1, right after the opening
										// style tag.
										styleAndTextProps.add(1, "<style:text-properties fo:color=\"#" + colourHex + "\"/>");
									}
									StringBuffer styleBuffer = new StringBuffer();
									for (String styleProp : styleAndTextProps) {
										styleBuffer.append(styleProp);
									}
									dynamicStyleManager.addStyle(newStyleName, styleBuffer.toString());
								}
								spanStyle = newStyleName;
							}
						}
					}

					// The open span is also pushed on spanStack, so encodeText closes and reopens
					// it around the paragraph breaks it creates for newlines.
					char[] openingSpan = ("<text:span text:style-name=\"" + spanStyle + "\">").toCharArray();
					char[] closingSpan = "</text:span>".toCharArray();
					streamTransferer.write(openingSpan);

					spanStack.push(openingSpan, closingSpan);
				}

				// write long text in chunks, breaking at a newline or a space where possible
				if (text.length() > (65535)) {
					while (text.length() > 0) {
						if (text.length() > (65535)) {
							int i = (65535);
							boolean breakFound = false;
							int cutLen = 0;
							while (i > 64535 && !breakFound) {
								// Example: with a newline at index 64999, the test succeeds when i
								// is 65000; i then drops to 64999 and cutLen becomes 1. The chunk
								// is text[0, 64999) and the newline itself is skipped.
								if (Equivalence.equivalentObjects(text.substring(i - 1, i), "\n")) {
									breakFound = true;
									i--;
									cutLen = 1;
								} else {
									i--;
								}
							}
							if (!breakFound) {
								i = (65535);
								while (i > 64535 && !breakFound) {
									// A space break keeps the space at the start of the next
									// chunk, with cutLen 0, where encodeText turns a leading space
									// into a space element.
									if (text.charAt(i) == ' ') {
										breakFound = true;
									} else {
										i--;
									}
								}
							}
							if (!breakFound) {
								i = (65535);
							}

							String s1 = encodeText(text.substring(0, i), templField, badCharFilterPattern, streamTransferer.lastCharWrittenWasSpace(), spanStack);
							streamTransferer.write(s1.toCharArray());

							String openHeading = null;
							String closeHeading = null;
							if (spanStack == null) {
								openHeading = templField.getOpenParaHeadingSequence();
								closeHeading = templField.getCloseParaHeadingSequence();
							} else {
								openHeading = templField.getOpenParaHeadingSequence() + spanStack.openingMarkup();
								closeHeading = spanStack.closingMarkup() + templField.getCloseParaHeadingSequence();
							}

							if (closeHeading != null) {
								streamTransferer.write(closeHeading.toCharArray());
							}

							if (openHeading != null) {
								streamTransferer.write(openHeading.toCharArray());
							}
							text = text.substring(i + cutLen);

						} else {
							streamTransferer.write(encodeText(text, templField, badCharFilterPattern, streamTransferer.lastCharWrittenWasSpace(), spanStack).toCharArray());
							text = "";
						}
					}
				} else {
					//// write the actual text

					if (templField.getParsedFieldDetails().isHyperlink()) {

						// The supplied field text is preferred over the resolved text. The text is
						// "name|location", split at the first bar, so "Report|files/report.pdf"
						// links "files/report.pdf" with link text "Report"; without a bar, the
						// whole text is both name and location.
						String parts = StringUtilities.isEmpty(fieldText) ? text : fieldText;

						if (!StringUtilities.isEmpty(parts)) {

							Pattern newLinePattern = Pattern.compile("^(.*)$", Pattern.MULTILINE);
							String[] newLineSplit = newLinePattern.split(parts);
							if (newLineSplit.length > 0) {
								String errorMsg = "Unable to process hyperlink field: Newlines are not supported";
								reportError(templField.getParsedFieldDetails().getOriginalFieldText(),
												errorMsg, null, null, templField);
								return false;
							}

							String hyperlinkName = "";
							String location = "";

							int barIdx = parts.indexOf('|');

							if (barIdx != -1) {
								hyperlinkName = encodeText(parts.substring(0, barIdx), templField, badCharFilterPattern, streamTransferer.lastCharWrittenWasSpace());
								location = parts.substring(barIdx + 1);
								if (location != null) {
									location = location.trim();
								}
							} else {
								hyperlinkName = encodeText(parts, templField, badCharFilterPattern, streamTransferer.lastCharWrittenWasSpace());
								location = parts.trim();
							}

							// When settings are present, the location must pass their link check;
							// otherwise an error with the settings' suggestions is reported and
							// nothing is written.
							if (settings != null && !settings.validateLink(location)) {
								String errorMsg = "Unable to process hyperlink field: Invalid hyperlink";
								reportError(templField.getParsedFieldDetails().getOriginalFieldText(),
												errorMsg, null, settings.getInvalidLinkSuggestions(), templField);
								return false;
							}

							// The location is XML-escaped for the attribute. An empty link name
							// means no link element is written at all.
							location = StringUtilities.escapeParsedXmlChars(location);
							if (!StringUtilities.isEmpty(hyperlinkName)) {
								streamTransferer.write(LINK_OPEN_START);
								streamTransferer.write(location.toCharArray());
								streamTransferer.write(LINK_OPEN_END);
								streamTransferer.write(hyperlinkName.toCharArray());
								streamTransferer.write(LINK_CLOSE);
							}
						}
					} else {
						if (processTextMarkup) {
							// A leading bgcolor tag is removed, and its colour recorded, before
							// bold, italic and underline markup is processed, so the tag never
							// reaches the output.
							text = stripBgcolorTag(text, templField);
						}
						writeMarkedUpText(text, processTextMarkup, templField, spanStack);
					}
				}

				writeText = true;

				// markup bold
				if (bold) {
					streamTransferer.write(BOLD_SPAN_CLOSE);
				}

				// markup italic
				if (italic) {
					streamTransferer.write(ITALIC_SPAN_CLOSE);
				}

				// markup underline
				if (underline) {
					streamTransferer.write(UNDERLINE_SPAN_CLOSE);
				}

				if (fieldTextColourStyleName != null) {
					streamTransferer.write(spanStack.closingMarkup().toCharArray());
				}
			}
		}

		//// skip bookmark text
		if (!RETAIN_BOOKMARKS) {
			// Without retained bookmarks, the bookmark end markup is dropped; otherwise it is
			// copied. Either way the stream ends up just past it.
			streamTransferer.skipTo(templField.getBookmarkEndEndIdx() + 1L);
		} else {
			streamTransferer.streamTo(templField.getBookmarkEndEndIdx() + 1L);
		}

		return writeText;
	}

	/**
	 * Removes a bgcolor tag that starts the text and returns the remainder. The colour goes to the
	 * containing cell only when cellColours is set, but the tag is dropped either way.
	 */
	private String stripBgcolorTag(String original, TemplateField field) {
		if (original == null) {
			return null;
		}

		Matcher matcher = BGCOLOR_TAG_PATTERN.matcher(original);
		if (matcher.find()) {
			// apply the colour as cell background if a handler is present, and drop the tag
			String prefix = original.substring(matcher.start(), matcher.end());
			String suffix = original.substring(matcher.end());
			if (cellColours != null) {
				// BGCOLOR_TAG_PATTERN matched at the start of the text, so quote positions found
				// in original are also valid in prefix. For <bgcolor="#00ff00">rest, the colour is
				// "#00ff00" and "rest" is returned.
				Matcher quoteMatcher = DOUBLE_QUOTE_PATTERN.matcher(original);
				quoteMatcher.find();
				// BGCOLOR_TAG_PATTERN is anchored at the start of the text, so indices found in original are also
				// valid in prefix.
				int firstQuote = quoteMatcher.start();
				quoteMatcher = DOUBLE_QUOTE_PATTERN.matcher(prefix.substring(firstQuote + 1));
				quoteMatcher.find();
				int secondQuote = quoteMatcher.start() + firstQuote + 1;

				String colour = prefix.substring(firstQuote + 1, secondQuote);
				cellColours.putColour(field.getContainingCell(), colour);
			}

			return suffix;
		}

		return original;
	}

	private static String encodeText(String input, TemplateField templateField, Pattern stripPattern,
												boolean lastCharWrittenWasSpace) {
		// Same as the full form without open markup to close and reopen around newlines.
		return encodeText(input, templateField, stripPattern, lastCharWrittenWasSpace, null);
	}

	/**
	 * Builds XML text for a field: escapes XML characters, then replaces newlines (with the
	 * configured text, a paragraph close-and-reopen, or a character reference for form fields),
	 * then turns space runs into space elements, and finally strips bad characters. A null input
	 * gives null.
	 */
	private static String encodeText(String input, TemplateField templateField, Pattern stripPattern,
												boolean lastCharWrittenWasSpace, MarkupStack customStyle) {
		String output = null;
		if (input != null) {
			output = StringUtilities.escapeParsedXmlChars(input);
			if (REPLACE_FIELD_NEWLINES) {
				if (SPECIFIED_NEWLINE_REPLACEMENT_ACTIVE) {
					output = SPECIFIED_NEWLINE_REPLACER.replaceAll(output);
				} else if (templateField != null) {
					// A newline becomes the close sequence followed by the open sequence, with any
					// open markup closed before and reopened after. For example, "x\ny" becomes
					// "x" + close + open + "y", splitting the field into two paragraphs.
					if (templateField.getCloseParaHeadingSequence() != null && templateField.getOpenParaHeadingSequence() != null) {
						String openHeading = null;
						String closeHeading = null;
						if (customStyle == null) {
							openHeading = templateField.getOpenParaHeadingSequence();
							closeHeading = templateField.getCloseParaHeadingSequence();
						} else {
							openHeading = templateField.getOpenParaHeadingSequence() + customStyle.openingMarkup();
							closeHeading = customStyle.closingMarkup() + templateField.getCloseParaHeadingSequence();
						}

						MultipleStringReplacer replacer = null;

						SoftReference<MultipleStringReplacer> replacerRef = NEWLINE_REPLACER_CACHE.get(openHeading);
						if (replacerRef != null) {
							replacer = replacerRef.get();
						}

						if (replacer == null) {
							String replacmentHeadingSequence = closeHeading + openHeading;

							replacer = new MultipleStringReplacer(new String[][]{
											{"\r\n", replacmentHeadingSequence},
											{"\r", replacmentHeadingSequence},
											{"\n", replacmentHeadingSequence}
							});

							replacerRef = new SoftReference<MultipleStringReplacer>(replacer);
							NEWLINE_REPLACER_CACHE.put(openHeading, replacerRef);
						}
						output = replacer.replaceAll(output);
					} else if (templateField.isFormField()) {
						// form fields take newlines as character references
						output = output.replaceAll("\r\n", "&#x0a;").replaceAll("\r", "&#x0a;").replaceAll("\n", "&#x0a;");
					}
				}
			}
			// A run of two or more spaces becomes one element carrying the run length, so "a   b"
			// gives a<text:s text:c="3"/>b. A single space at either end also becomes an element,
			// so it is not lost as leading or trailing whitespace.
			if (PROCESS_FIELD_SPACES) {
				Matcher spaceRunMatcher = Pattern.compile("  +").matcher(output);
				if (spaceRunMatcher.find()) {
					StringBuffer sb = new StringBuffer(128);
					final int staticCount;
					{
						final String charSpacePrefix = "<text:s text:c=\"";
						staticCount = charSpacePrefix.length();
					}
					TextBuffer spaceElement = new TextBuffer(100);
					spaceElement.append("<text:s text:c=\"");

					do {
						spaceElement.append((long) (spaceRunMatcher.end() - spaceRunMatcher.start()))
										.append("\"/>");
						String spaces = spaceElement.toString();
						spaceRunMatcher.appendReplacement(sb, spaces);
						// Cuts the buffer back to the fixed prefix so the next run reuses it.
						spaceElement.setLength(staticCount);
					} while (spaceRunMatcher.find());
					spaceRunMatcher.appendTail(sb);

					output = sb.toString();
				}
				if (output.startsWith(" ")) {
					output = "<text:s text:c=\"1\"/>" + output.substring(1);
				}

				if (output.endsWith(" ")) {
					output = output.substring(0, output.length() - 1) + "<text:s text:c=\"1\"/>";
				}
			}

			// The filter runs on the escaped output, so it sees "&amp;" rather than "&".
			if (stripPattern != null) {
				output = stripPattern.matcher(output).replaceAll("");
			}

		}
		return output;
	}

	/**
	 * Ordered by start index only, so image parts can be rewritten in the order they appear in the
	 * stream.
	 */
	private static class ImagePartPosition implements Comparable {
		private final String name;
		private final long startIdx;
		private final long endIdx;

		private ImagePartPosition(String name, long startIdx, long endIdx) {
			this.name = name;
			this.startIdx = startIdx;
			this.endIdx = endIdx;
		}

		@Override
		public int compareTo(Object o) {
			ImagePartPosition otherPosition = (ImagePartPosition) o;
			long st = otherPosition.startIdx;
			if (startIdx < st) {
				return -1;
			} else if (startIdx > st) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Deleting the file on close lets a picture stream handed to populationInformation clean up
	 * its temporary copy once the consumer is done with it.
	 */
	public static class FileInputStreamDeleteFileOnClose extends FileInputStream {

		private File file;

		public FileInputStreamDeleteFileOnClose(File file) throws FileNotFoundException {
			super(file);
			this.file = file;
		}

		@Override
		public void close() throws IOException {
			super.close();
			FileUtilities.delete(file);
			file = null;
		}

	}

	/**
	 * Builds the error text for a section. Error sections carry their own message; other sections
	 * use the collector's message, cause and suggestions, with the field text, field name or
	 * section name shown, and "????" when none is known.
	 */
	private void reportError(TemplateSection section) throws IOException {
		errorsDetected = true;
		String docText = "????";
		String message = null;
		String[] suggestions = null;
		Throwable failure = null;

		if (section instanceof TemplateErrorSection) {
			TemplateErrorSection errorSection = (TemplateErrorSection) section;
			docText = errorSection.getDocText();
			message = errorSection.getMessage();
			suggestions = errorSection.getSuggestions();
		} else {
			if (section instanceof TemplateField) {
				if (section.getParsedFieldDetails() != null && !StringUtilities.isEmpty(section.getParsedFieldDetails().getOriginalFieldText())) {
					docText = section.getParsedFieldDetails().getOriginalFieldText();
				} else {
					docText = ((TemplateField) section).getFieldName();
				}
			} else if (section instanceof TemplateNamedSection) {
				docText = ((TemplateNamedSection) section).getSectionName();
			}
			message = DataProvisionMetaDataCollector.get().getShortErrorMessage();
			failure = DataProvisionMetaDataCollector.get().getFailureException();
			suggestions = DataProvisionMetaDataCollector.get().getErrorSuggestions();
		}

		reportError(docText, message, failure, suggestions, section);
	}

	/**
	 * The exception message reads "Field", the field name between the configured prefix and
	 * suffix, the message, and the suggestions on one line.
	 */
	private void reportError(String fieldName, String message, Throwable failure, String[] suggestions, TemplateSection section)
			throws IOException {
		errorsDetected = true;
		// When populationErrorsFatal is set, a field error aborts population with an exception instead of being
		// written into the document.
		if (populationErrorsFatal) {
			throw new RuntimeException("Field " + PLAIN_TEXT_FIELD_PREFIX + fieldName + PLAIN_TEXT_FIELD_SUFFIX + " " + message + formatSuggestions(suggestions, false), failure);
		} else {
			writeError(fieldName, message, failure, suggestions, section);
		}
	}

	/**
	 * Writes an error marker where the current position allows text; otherwise at the next
	 * writable place before the section end. In that case the input is copied up to it and, after
	 * the marker, copied to the section end. When no place is found, the marker is wrapped in a
	 * new Standard paragraph.
	 */
	private void writeError(String fieldName, String message, Throwable failure, String[] suggestions, TemplateSection section) throws IOException {
		// does the current location permit a footnote
		TextWritableSafeAreas.ParagraphMapItem writableLocation = analysis.getWritableSafeAreas().getWritableLocation(streamTransferer.getCurrentPosition());

		// if footnote mapping is not available and we have a section we can check ahead of the
		// current position to seek out a section that will allow for paragraphs or still better
		// - a footnote - at the cost of the original positioning of the field in the original
		// template
		boolean rewind = false;
		if (writableLocation == null && section != null) {
			writableLocation = analysis.getWritableSafeAreas().getNextWritableLocation(streamTransferer.getCurrentPosition(), section.getEndIndex());
			// A writable place at or after the section end is rejected, except for error sections,
			// because the marker would end up after text that belongs to later sections.
			if (writableLocation == null || !(section instanceof TemplateErrorSection) && section.getEndIndex() <= writableLocation.getStartIdx()) {
				writableLocation = null;
			} else {
				rewind = true;
				streamTransferer.streamTo(writableLocation.getStartIdx());
			}
		}

		boolean foundLocation = writableLocation != null;
		boolean inSpan = foundLocation && writableLocation.isInSpan();
		// Footnotes are used only outside frames and shapes, and only when subDocument is false.
		boolean useFootnote = foundLocation && !writableLocation.hasFrameAncestor() && !writableLocation.hasShapeAncestor() && !subDocument;
		boolean artificialPara = !foundLocation || writableLocation.requiresArtificialParagraph();

		if (artificialPara) {
			String para = "<text:p text:style-name=\"Standard\">";
			streamTransferer.write(para.toCharArray());
		}

		// An enclosing span is closed before the error span and a TemplateErrorDM span is opened
		// again after it, so the error span is not nested inside another span.
		if (inSpan) {
			streamTransferer.write("</text:span>".toCharArray());
		}

		streamTransferer.write("<text:span text:style-name=\"TemplateErrorDM\">".toCharArray());
		streamTransferer.write("&lt;&lt;".toCharArray());
		streamTransferer.write(StringUtilities.escapeParsedXmlChars(fieldName).toCharArray());
		streamTransferer.write("&gt;&gt;".toCharArray());

		// Only footnotes raise footnoteCount, so this limit caps how many errors get detailed text only while
		// they land in footnotes; inline errors are not counted. The <<field>> marker is always
		// written.
		if (footnoteCount < MAX_ERRORS) {
			// The message is followed by a newline and encoded without a field, so the newline is
			// left as it is unless a specified newline replacement is active.
			String errorString = message + '\n';
			String errorText = encodeText(errorString, null, badCharFilterPattern, streamTransferer.lastCharWrittenWasSpace());

			if (useFootnote) {
				footnoteCount++;
				// Footnote ids and labels follow the count: the first is "dmftn1" with label
				// "Lanrarix1".
				String footnoteId = "dmftn" + footnoteCount;
				String citation = "Lanrarix" + footnoteCount;
				String causeForTrace = formatCause(failure);
				String suggestionString = formatSuggestions(suggestions, true);

				StringBuffer ftn = new StringBuffer();
				ftn.append("<text:note text:id=\"").append(footnoteId).append("\" text:note-class=\"footnote\">")
				   .append("<text:note-citation text:label=\"").append(citation).append("\">").append(citation).append('\n')
				   .append("</text:note-citation>").append("<text:note-body>").append("<text:p text:style-name=\"Footnote\">")
				   .append("<text:s/>").append("<text:span text:style-name=\"TemplateErrorDM\">").append(errorText).append(causeForTrace)
				   .append(suggestionString).append("</text:span>").append("</text:p>").append("</text:note-body>").append("</text:note>");

				streamTransferer.write(ftn.toString().toCharArray());
			} else {
				streamTransferer.write(errorText.toCharArray());
			}
		}
		streamTransferer.write("</text:span>".toCharArray());

		if (inSpan) {
			streamTransferer.write("<text:span text:style-name=\"TemplateErrorDM\">".toCharArray());
		}

		if (artificialPara) {
			String paraEnd = "</text:p>";
			streamTransferer.write(paraEnd.toCharArray());
		}

		if (rewind) {
			streamTransferer.streamTo(section.getEndIndex() + 1);
		}

	}

	/**
	 * Numbers the suggestions from 1. ["A", "B"] without escaping gives "  Suggestion 1:A
	 * Suggestion 2:B ". With escaping, newline separators are used and the text is XML-encoded for
	 * a footnote.
	 */
	private static String formatSuggestions(String[] suggestions, boolean escape) {
		String suggests = "";
		if (suggestions != null && suggestions.length > 0) {
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < suggestions.length; i++) {
				buff.append("  Suggestion ").append(i + 1).append(":").append(suggestions[i]);
				buff.append(escape ? "\n" : " ");
			}
			if (escape) {
				suggests = encodeText(buff.toString(), null, null, false);
			} else {
				suggests = buff.toString();
			}
		}
		return suggests;
	}

	/**
	 * Reports only the root cause: its message, class name and top stack frame. It is empty when
	 * there is no failure or no stack trace.
	 */
	private static String formatCause(Throwable failure) {
		if (failure != null) {
			Throwable root = ExceptionUtils.getRootCause(failure);
			StringBuffer buff = new StringBuffer();

			StackTraceElement[] stack = root.getStackTrace();

			if (stack != null && stack.length > 0) {
				buff.append("Cause:").append(root.getMessage()).append("  ").append(root.getClass().getName()).append(":").append(stack[0].toString())
				    .append('\n');
			} else {
				return "";
			}
			String trace = buff.toString();
			return encodeText(trace, null, null, false);
		} else {
			return "";
		}
	}

	/**
	 * Static images only get a unique frame name. For dynamic images, the data is copied to a
	 * temporary file and measured, optionally reoriented and scaled to fit, and then replaced by
	 * an empty file if the type is not allowed. The image's child sections are populated before
	 * and after the image tag, and the frame name, path, width and height slots are rewritten. The
	 * picture is registered with populationInformation.
	 */
	private boolean writeImage(SimpleTemplateImage image, ParsedField.NameTerm term, PopulationContext context) throws IOException {
		boolean wroteImage = false;

		if (image.isStaticImage()) {
			ImagePartPosition framePosition = new ImagePartPosition("frameName", image.getFrameNameStartIdx(), image.getFrameNameEndIdx());
			String frameName = uniqueFrameName(image.getFrameName());
			streamTransferer.streamTo(framePosition.startIdx);
			streamTransferer.write(frameName.toCharArray());
			streamTransferer.skipTo(framePosition.endIdx + 1);
		} else {
			InputStream imageStream = null;
			try {
				imageStream = context.getImage(term, imageSupplier, image);
				
			} catch (ImageSupplier.ImageSupplierException ex) {
				log.error("Unable to get image", ex);
				throw new IOException(ex.getMessage());
			} catch (BarcodeException ex) {
				// A barcode error is reported and leaves the stream null, so the image is then
				// skipped like a missing one.
				log.error("Barcode problem", ex);
				reportError("Barcode problem", ex.getMessage(), null, ex.getSuggestions(), image);
			}
			
			if (DataProvisionMetaDataCollector.hasFailed()) {
				reportError( image );
				return false;
			}
			// No image data: the whole image markup is dropped.
			if (imageStream == null) {
				streamTransferer.skipTo(image.getEndIndex() + 1l);
				return false;
			}
			String calculatedWidth = null;
			String calculatedHeight = null;
			ImageScalingDefault scalingDefault = ImageScalingDefault.valueOf(image.getImageScalingDefault());
			// Resolves FIT in order: the image's own setting, then imageScaling when the image defers to
			// system settings, then defaultImageScaling when imageScaling also defers.
			boolean scaleToFit = ImageScalingDefault.FIT.equals(scalingDefault)
			                  || ImageScalingDefault.SYSTEM_SETTINGS.equals(scalingDefault) && ImageScalingDefault.FIT.equals(imageScaling)
			                  || ImageScalingDefault.SYSTEM_SETTINGS.equals(scalingDefault) && ImageScalingDefault.SYSTEM_SETTINGS.equals(imageScaling) &&
			                     ImageScalingDefault.FIT.equals(defaultImageScaling);
			
			if (imageInfoProvider == null) {
				imageInfoProvider = new PdfAwareImageInfo(new SvgAwareImageInfo(new MetafileImageInfo(new WebPAwareImageInfo(new ImageInfo(), converterEngineDetails == null ? null : converterEngineDetails.getEngineVersion()))));
			}
			// The source stream is copied to a file, so the image can be inspected here and served
			// again later through tempStream.
			File tempImage = new FileUtilities.FileCleanupOnFinalize(FileUtilities.createTempFile("dmpop", "imgclone"));
			FileUtilities.streamOut(imageStream, tempImage);
			FileInputStream
			fileInputStream = new FileInputStream(tempImage);
			FileUtilities.close(imageStream);
			try {
				imageInfoProvider.setInput(fileInputStream);
				if (!imageInfoProvider.check()) {
					log.warn("Unable to get image properties for image at key:" + term.getFullTerm());
					reportError(term.getFullTerm(), "Unable to get image properties for image", null, new String[] { "Check the image source" }, image
							.getParentSection());
				} else if (processExifDataEnabled && imageInfoProvider.checkExifMetadata()) {
					File orientedImage = new FileUtilities.FileCleanupOnFinalize(FileUtilities.createTempFile("dmpop", "imgorientation"));
					FileInputStream imageCopy = new FileInputStream(tempImage);
					FileUtilities.streamOut(imageCopy, orientedImage);
					FileUtilities.close(imageCopy);
					boolean orientedCopy = false;
					try {
						// The reoriented copy replaces the original only when orientation was
						// applied. Otherwise the copy is deleted in the finally block and the
						// original stays.
						if (ImageUtilities.applyExifOrientation(imageInfoProvider, orientedImage)) {
							FileUtilities.close(fileInputStream);
							fileInputStream = new FileInputStream(orientedImage);
							imageInfoProvider.setInput(fileInputStream);
							if (!imageInfoProvider.check()) {
								log.warn("Unable to apply orientation tag for image at key:" + term.getFullTerm());
								reportError(term.getFullTerm(), "Unable to apply orientation tag for image", null, new String[] { "Check the image source" }, image
										.getParentSection());
							}
							orientedCopy = true;
						}
					} catch (ExifOrientationApplicationException ex) {
						log.warn("Unable to apply orientation tag for image at key:" + term.getFullTerm(), ex);
						reportError(term.getFullTerm(), "Unable to apply orientation tag for image", null, new String[] { "Check the image source" }, image
								.getParentSection());
					} finally {
						if (orientedCopy) {
							if (tempImage != null && tempImage.exists()) {
								try {
									tempImage.delete();
									tempImage = null;
								} catch (Exception ex) {
									// does not matter
								}
							}
							tempImage = orientedImage;
						} else {
							if (orientedImage != null && orientedImage.exists()) {
								try {
									orientedImage.delete();
									orientedImage = null;
								} catch (Exception ex) {
									// does not matter
								}
							}
						}
					}
				}
				if (scaleToFit) {
					int originalImageWidth = imageInfoProvider.getWidth();
					int originalImageHeight = imageInfoProvider.getHeight();
					if (originalImageHeight > 0 && originalImageWidth > 0) {
		
						float newWidthSmall = -1, newWidthLarge = -1, newHeightSmall = -1, newHeightLarge = -1;
						// The smaller of the width and height ratios is used, so the scaled image
						// fits the frame in both directions while keeping its proportions.
						float scaleFactor = Math.min(image.getWidth() / originalImageWidth, image.getHeight() / originalImageHeight);
		
						float scaledWidth = scaleFactor * originalImageWidth;
						newWidthSmall = scaledWidth;
		
						float scaledHeight = scaleFactor * originalImageHeight;
						newHeightSmall = scaledHeight;
		
						float[] scaledImageDimensions = new float[] { newWidthSmall, newWidthLarge, newHeightSmall, newHeightLarge };
		
						// This needs floats, and we get floats
						calculatedWidth = Double.toString((double) Math.round(scaledImageDimensions[0] * 1000.0f) / 1000);
						calculatedHeight = Double.toString((double) Math.round(scaledImageDimensions[2] * 1000.0f) / 1000);
					} else {
						log.warn("image width/height computed as zero");
					}
				}
			} finally {
				// Closed before the file is reused, so the delete-on-close stream and any delete
				// can work.
				FileUtilities.close(fileInputStream); // release underlying file early to allow delete
			}
			InputStream tempStream = new FileInputStreamDeleteFileOnClose(tempImage);
			// A disallowed type is replaced by an empty temporary file and reported, so the
			// picture slot still has a stream to write.
			if (!imageInfoProvider.allowed()) {
				tempStream.close();
				FileUtilities.FileCleanupOnFinalize badImage = new FileUtilities.FileCleanupOnFinalize(FileUtilities.createTempFile("dmpop", "imgclone"));
				tempStream = new FileInputStreamDeleteFileOnClose(badImage);
				log.warn("Image type not supported for image at key:" + term.getFullTerm());
				reportError(term.getFullTerm(), "Image type not supported", null, new String[] { "Use a different image format" }, image.getParentSection());
			}
			// should this image have a bookmark, and this bookmark isn't to be retained
			if (image.getBookmarkStartEndIdx() > 0 && !RETAIN_BOOKMARKS) {
				streamTransferer.skipTo(image.getBookmarkStartEndIdx() + 1);
			}

			if (image.getSubSections() != null) {
				TemplateSection[] subSecs = image.getSubSections();
				Integer sttSecItIdx = null;
				Integer endSecItIdx = null;

				// Child sections that end before the image tag starts are populated first, as the
				// range from the first to the last such section.
				for (int i = 0; i < subSecs.length; i++) {
					if (subSecs[i].getEndIndex() < image.getImageTagStartIdx()) {
						if (sttSecItIdx == null) {
							sttSecItIdx = i;
						}
						endSecItIdx = i;
					}
				}
				if (sttSecItIdx != null && endSecItIdx != null) {
					populateSections( image.getSubSections() , context, sttSecItIdx.intValue(), endSecItIdx.intValue());
				}
			}
			
			String anchorName = term.getLookupName();
			if (anchorName != null && tempStream != null) {
				// The slots are visited in stream order, because each one copies input up to its
				// own start before rewriting it.
				ImagePart[] slots = ImagePart.inContentOrder(image);
				// The path is "Pictures/" followed by the sum of the current time, this object's
				// hash and the counter, then the anchor name. With a sum of 1007 and anchor
				// "logo", it is "Pictures/1007logo".
				String tombstoneImagePath = newPicturePath(anchorName);
				String frameName = uniqueFrameName(image.getFrameName());
				for (int i = 0; i < slots.length; i++) {
					// Slots with partStartIdx equal to 0 are ignored. A slot that matches no replacement
					// keeps its original text.
					if (slots[i].partStartIdx != 0) {
						streamTransferer.streamTo(slots[i].partStartIdx);
						// workout what we are replacing
						if (slots[i].isFileName()) {
							streamTransferer.write(tombstoneImagePath.toCharArray());
						} else if (slots[i].isFrameName() && frameName != null) {
							streamTransferer.write(frameName.toCharArray());
						} else if (calculatedWidth != null && slots[i].isWidth()) {
							streamTransferer.write(calculatedWidth.toCharArray());
						} else if (calculatedHeight != null && slots[i].isHeight()) {
							streamTransferer.write(calculatedHeight.toCharArray());
						} else {
							// An unmatched slot, such as a width when no scaled size was computed,
							// is copied; the following skip then has nothing left to drop.
							streamTransferer.streamTo(slots[i].partEndIdx + 1);
						}
						streamTransferer.skipTo(slots[i].partEndIdx + 1);
					}
				}
				// Ownership of tempStream passes to populationInformation. Closing it later deletes the temp file.
				populationInformation.addPicture(tombstoneImagePath, tempStream);
				wroteImage = true;
			}
		}
		
		if (image.getSubSections() != null) {
			TemplateSection[] subSecs = image.getSubSections();
			Integer sttSecItIdx = null;
			Integer endSecItIdx = null;
			for (int i = 0; i < subSecs.length; i++) {
				// Child sections that start after the image tag ends are populated once the
				// picture has been written.
				if (subSecs[i].getStartIndex() > image.getImageTagEndIdx()) {
					if (sttSecItIdx == null) {
						sttSecItIdx = i;
					}
					endSecItIdx = i;
				}
			}
			if (sttSecItIdx != null && endSecItIdx != null) {
				populateSections(image.getSubSections(), context, sttSecItIdx.intValue(), endSecItIdx.intValue());
			}
		}

		// is there a bookmark end tag?
		if (image.getBookmarkEndEndIdx() > 0) {
			// copy stream up to the bookmark-end start tag
			// then skip bookmark end tag if required and copy the remainder 
			streamTransferer.streamTo(image.getBookmarkEndStartIdx());
			if (!RETAIN_BOOKMARKS) {
				streamTransferer.skipTo(image.getBookmarkEndEndIdx() + 1);
			} else {
				streamTransferer.streamTo(image.getBookmarkEndEndIdx() + 1);
			}
		} else {
			streamTransferer.streamTo(image.getEndIndex() + 1);
		}

		return wroteImage;
	}

	/**
	 * Pictures from every instance share the static counter, and the time and hash add further
	 * variation, so two anchors with the same name rarely get the same path.
	 */
	private String newPicturePath(String anchorName) {
		StringBuffer buff = new StringBuffer(32);
		buff.append("Pictures/");
		buff.append(System.currentTimeMillis() + (long) this.hashCode() + ContentStreamPopulatorObfImpl.pictureCounter++);
		buff.append(anchorName);
		String tombstoneImagePath = buff.toString();
		return tombstoneImagePath;
	}

	/**
	 * Gives, for example, "Image1-DM-Q0": the root, "-DM-", a random capital letter and the
	 * per-instance counter. A null root stays null.
	 */
	private String uniqueFrameName(String frameNameRoot) {
		if (frameNameRoot == null) {
			return null;
		}
		StringBuffer buff = new StringBuffer(32);
		buff.append(frameNameRoot);
		buff.append("-DM-");
		buff.append((char) ('A' + Math.random() * 26));
		buff.append(frameNameCounter++);
		return buff.toString();
	}

	/**
	 * Handles sections without containers: image links must be http or https, set-variable fields
	 * assign, fields resolve through fieldResolver, images through imageResolver, and plain text
	 * is written as it is. Returns true only when content was written.
	 */
	private boolean populateLeafSection(TemplateSection section, PopulationContext context) throws IOException {
		boolean imageHasBeenLinked = section instanceof SimpleImageLinkSection;
		// reject image links that are not http or https links
		if (imageHasBeenLinked) {
			ParsedField.NameTerm[] imageLinkNameTerms = section.getParsedFieldDetails().getTerms();
			// The link value is checked before any output. A non-http link is reported and its
			// field text is skipped.
			Object imageLink = resolveTerms(false, section, imageLinkNameTerms, context, stringResolver, 1, null);
			if (imageLink != null) {
				String linkAsText = String.valueOf(imageLink).trim();
				if (!linkAsText.isEmpty() && !(linkAsText.startsWith("http://") || linkAsText.startsWith("https://"))) {
					String message = "The Image link must be a http or https link";
					reportError(section.getParsedFieldDetails().getOriginalFieldText(), message, null, null, section);
					streamTransferer.streamTo(section.getEndIndex() + 1); // skip field text
					return false;
				}
			}

		}

		if (section instanceof TemplateField) {
			TemplateField field = (TemplateField) section;
			ParsedField details = field.getParsedFieldDetails();
			if (details.isSetVariable()) {
				// A set-variable field stores a permanent variable, evaluated and kept in the same
				// context where it was set, and writes nothing.
				assignVariable(details, context, context, false, section);
				return false;
			}
			ParsedField.NameTerm[] nameTerms = details.getTerms();

			// The link text is skipped before the field resolves, and the stream transferer then moves
			// past the end of the section.
			if (imageHasBeenLinked) { // copy up to the link and skip it
				// The link part of an image-link field is dropped before the field resolves;
				// everything up to the section end is then copied.
				streamTransferer.streamTo(((SimpleImageLinkSection) section).getLinkStartIndex());
				streamTransferer.skipTo(((SimpleImageLinkSection) section).getLinkEndIndex() + 1);
			}

			// recursive call to resolve terms to manage a list of list etc
			Object obj = resolveTerms(field.isContainer(), field, nameTerms, context, fieldResolver, 0, null);

			if (imageHasBeenLinked) {  // fast forward past the link field
				streamTransferer.streamTo(((SimpleImageLinkSection) section).getEndIndex() + 1);
			}
			
			return Boolean.TRUE.equals(obj);

		} else if (section instanceof SimpleTemplateImage) {

			// image nameTerms can return null here
			ParsedField.NameTerm[] nameTerms = section.getParsedFieldDetails() == null ? null : section.getParsedFieldDetails().getTerms();
			Object obj = resolveTerms(false, section, nameTerms, context, imageResolver, 0, null);

			return Boolean.TRUE.equals(obj);
		}

		// write any plaintext
		else if (section instanceof SimpleTemplatePlainTextSection) {
			String text = ((SimpleTemplatePlainTextSection) section).getContent();
			streamTransferer.write(text.toCharArray());
		}
		return false;
	}

    void assignVariable(
            ParsedField field,
            PopulationContext context,
            PopulationContext valueContext,
            boolean temporary,
            TemplateSection section) throws IOException {
        // built in variables may only be set when they allow overriding
        if (builtInVariables.containsVariableName(field.getVariableName())) {
            // A built-in that cannot be overridden is never assigned. The message goes to reportError and
            // the method returns without touching the context.
            TemplateVariable builtIn = builtInVariables.getByName(field.getVariableName());
            if (!builtIn.canBeOverridden()) {
                reportError(field.getOriginalFieldText(),
                        "Cannot set built in variable $" + builtIn.getName(),
                        null,
                        new String[]{"Choose new variable name"},
                        section
                );
                return;
            }
        }
        // Temporary assignments are always stored directly. Other assignments are stored here only
        // when assignFromTempVariable did not already re-parse and store them.
        if (temporary || !assignFromTempVariable(field, context, section)) {
            try {
                // Expression variables keep their evaluated value, while term variables keep their
                // terms and the value context for later resolution. A parse error is reported with
                // its own suggestions or a default one.
                if (field.isExpression()) {
                    context.setVariable(field.getVariableName(),
                            new PopulationVariable(field.getExpression(), valueContext, this), temporary);
                } else {
                    context.setVariable(field.getVariableName(),
                            new PopulationVariable(field.getTerms(), valueContext, this), temporary);
                }
            } catch (TemplateParseException e) {
                String[] suggestions = e.getSuggestions();
                if (suggestions == null || suggestions.length == 0) {
                    suggestions = new String[]{"check your expression"};
                }
                reportError(field.getOriginalFieldText(), e.getMessage(), null, suggestions, section);
            }
        }
    }

    // Re-parses the field with the placeholder substituted when it assigns from a temporary
    // variable whose only term is the placeholder.
    private boolean assignFromTempVariable(
            ParsedField field,
            PopulationContext context,
            TemplateSection section) throws IOException {
        // Only fields whose first term is a variable can refer to a temporary variable.
        ParsedField.NameTerm[] terms = field.getTerms();
        if (terms == null || terms.length <= 0) {
            return false;
        }
        ParsedField.NameTerm term = terms[0];
        if (!term.isVariable()) {
            return false;
        }
        // Applies only to a temporary variable whose single term is the this-reference, such as a
        // $iN column variable that RepeatResolver created.
        PopulationVariable tmpVar = context.isTempVariable(term.getLookupName());
        if (tmpVar == null
                || tmpVar.valueTerms.length != 1
                || !tmpVar.valueTerms[0].getFullTerm().equals(THIS_VARIABLE_REFERENCE)) {
            return false;
        }
        String fieldText = field.getOriginalFieldText();
        // Rewrites only the first "= $name" into "=" followed by THIS_VARIABLE_REFERENCE. Each '$' in THIS_VARIABLE_REFERENCE is escaped to
        // "\$" because replaceFirst treats '$' in the replacement as a group reference. For
        // example, "x=$tmp" becomes "x=" plus the literal text of THIS_VARIABLE_REFERENCE.
        fieldText = fieldText.replaceFirst(
                "=\\s*\\$" + term.getLookupName(),
                "=" + THIS_VARIABLE_REFERENCE.replaceAll("\\$", "\\\\\\$")
        );
        try {
            // The rewritten field is stored permanently with the temporary variable's context as
            // its value context, so it still points at the item after the temporary variables are
            // cleared.
            field = FieldParser.parse(fieldText);
            assignVariable(field, context, tmpVar.ctx, false, section);
            return true;
        } catch (TemplateParseException e) {
            reportError("Internal Error - cannot set variable",
                    "Internal Error - cannot set variable",
                    e,
                    new String[]{"Contact Lanrarix Support to have this error corrected"},
                    section
            );
            return false;
        }
    }

    /**
     * Maps a variable reference to a PopulationVariable: its terms plus the context they resolve
     * in. this and current keep the context, top and root climb to the root, and parent moves up
     * one or returns null. Index-like built-ins keep the context with no terms, groupItems builds
     * a term over the current group, and anything else is looked up as a user variable.
     */
    public PopulationVariable findVariable(
            ParsedField.NameTerm name,
            PopulationContext ctx,
            String fieldText,
            TemplateSection section) throws IOException {
        String varname = name.getLookupName();
        // Only the part before the first dot names the variable, so "parent.name" looks up
        // "parent".
        if (varname.indexOf('.') != -1) {
            varname = varname.substring(0, varname.indexOf('.'));
        }
        ParsedField.NameTerm[] terms = null;
        if (THIS_VARIABLE.nameEquals(varname) || CURRENT_VARIABLE.nameEquals(varname)) {
            // the current context is used as is
        } else if (TOP_VARIABLE.nameEquals(varname) || ROOT_VARIABLE.nameEquals(varname)) {
            // get the root context
            while (ctx.getParentContext() != null) {
                ctx = ctx.getParentContext();
            }
        } else if (PARENT_VARIABLE.nameEquals(varname)) {
            ctx = ctx.getParentContext();
            if (ctx == null) {
                return null;
            }
        } else if (
                IDX_VARIABLE.nameEquals(varname)
                        || NUM_VARIABLE.nameEquals(varname)
                        || ITEMNUM_VARIABLE.nameEquals(varname)
                        || ITEMIDX_VARIABLE.nameEquals(varname)
                        || ROWNUM_VARIABLE.nameEquals(varname)
                        || ROWIDX_VARIABLE.nameEquals(varname)
                        || SIZE_VARIABLE.nameEquals(varname)
                        || GROUP_KEY_VARIABLE.nameEquals(varname)
        ) {
            // do nothing
        } else if (GROUP_ITEMS_VARIABLE.nameEquals(varname)) {
            ParsedField.NameTerm repNameTerm = ctx.getRepeatingNameTerm();
            if (repNameTerm == null) {
                reportError(fieldText,
                        "Could not find matching outer repeatable section for \"$" + varname + "\"",
                        null,
                        new String[]{"Check that the outer repeating section exists"},
                        section
                );
            } else if (repNameTerm.isGrouped()) {
                // The group iterators are reset so they start from the beginning, and the group at
                // the current index is selected, so the returned term iterates only that group's
                // items.
                if (ctx.getGroups(repNameTerm) != null
                        && ctx.getGroups(repNameTerm).length > ctx.getCurrentIndex()) {
                    for (RepeatingSectionGroups.Group group : ctx.getGroups(repNameTerm)) {
                        group.resetIterator();
                    }
                    ParsedField.MutableNameTerm nextName = new ParsedField.MutableNameTerm(
                            repNameTerm.getFullTerm()
                    );
                    nextName.setTerm(repNameTerm.getLookupName());

                    ctx.setGroupIdx(repNameTerm, ctx.getCurrentIndex());
                    try {
                        return new PopulationVariable(new ParsedField.NameTerm[]{ nextName }, ctx, this);
                    } catch (TemplateParseException e) {
                        reportError(fieldText,
                                e.getMessage(),
                                null,
                                new String[]{ "Check the expression" }, section
                        );
                        return null;
                    }
                }
            }
        } else {
            PopulationVariable var = ctx.getVariable(varname);
            boolean isOverridableBuiltin = builtInVariables.isOverridableVariable(varname);
            // A missing user variable is reported unless its term is forgiving. An overridable
            // built-in without a user value falls through to a variable with no terms in the
            // current context.
            if (var == null) {
                if (!isOverridableBuiltin) {
                    if (!name.isVariableForgiving()) {
                        reportError(fieldText,
                                "Variable not found \"$" + varname + "\"",
                                null,
                                new String[]{"Check the variable name",
                                        "Make sure there are no spaces in your field"},
                                section
                        );
                    }
                    // else forgiving - add nothing
                    return null;
                }
            }
            if (var != null) {
                if (var.expression != null) { // it was defined by expression
                    return var;
                }
                terms = var.valueTerms;
                // A variable explicitly set to null resolves to no variable at all.
                if (var.valueTerms != null
                        && var.valueTerms.length > 0
                        && var.valueTerms[ 0 ].isLiteral()
                        && "null".equals(var.valueTerms[ 0 ].getFullTerm())) {
                    return null;
                }
                ctx = var.ctx;
            }
        }
        try {
            return new PopulationVariable(terms, ctx, this);
        } catch (TemplateParseException e) {
            reportError(fieldText,
                    e.getMessage(),
                    null,
                    new String[]{"Check the expression"},
                    section
            );
        }
        return null;
    }

    /**
     * Accepts the name with or without a leading "$", so "$idx" and "idx" both return true.
     */
    public static boolean isBuiltInVariable(String name) {
        boolean result = false;
        if (name.startsWith("$")) {
            name = name.substring(1);
        }
        if (builtInVariables.getByName(name) != null) {
            result = true;
        }
        return result;
    }

    /**
     * Turns a variable term into text plus the context for any following terms. At index 0, $idx
     * is "0" and $num is "1", and $itemidx is $itemnum minus 1. $nowMS and $nowUTC use the
     * populator's single start instant, and a missing value becomes "".
     */
    public ValueAndContext resolveValueAndContext(
            ParsedField.NameTerm nameTerm,
            PopulationContext ctx,
            String fieldText,
            TemplateSection section) throws IOException {
        String contextPathName;
        PopulationContext myCtx = null;

        if (IDX_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getCurrentIndex());
        } else if (NUM_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getCurrentIndex() + 1);
        } else if (SIZE_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getSize());
        } else if (ITEMNUM_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getItemNumber());
        } else if (ITEMIDX_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getItemNumber() - 1);
        } else if (ROWNUM_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getRowNumber());
        } else if (ROWIDX_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getRowIndex());
        } else if (CURRENT_VARIABLE.nameEquals(nameTerm.getLookupName())
                || THIS_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            // With a range, the item at the range's first start index is read instead of the
            // current one.
            if (
                    nameTerm.getRange() == null
                            || nameTerm.getRange().getRanges() == null
                            || nameTerm.getRange().getRanges().length <= 0
            ) {
                contextPathName = ctx.getString(null);
            } else {
                contextPathName = ctx.getDataProvider(
                        null,
                        nameTerm.getRange().getRanges()[ 0 ].getStartIdx()
                ).getString("");
            }
        } else if (TOP_VARIABLE.nameEquals(nameTerm.getLookupName())
                || ROOT_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            // get the root context
            myCtx = ctx;
            while (myCtx.getParentContext() != null) {
                myCtx = myCtx.getParentContext();
            }
            if (
                    nameTerm.getRange() == null
                            || nameTerm.getRange().getRanges() == null
                            || nameTerm.getRange().getRanges().length <= 0
            ) {
                contextPathName = ctx.getString(null);
            } else {
                contextPathName = ctx.getDataProvider(
                        null,
                        nameTerm.getRange().getRanges()[ 0 ].getStartIdx()
                ).getString("");
            }
        } else if (PARENT_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            myCtx = ctx.getParentContext();
            if (
                    nameTerm.getRange() == null
                            || nameTerm.getRange().getRanges() == null
                            || nameTerm.getRange().getRanges().length <= 0
            ) {
                contextPathName = ctx.getString(null);
            } else {
                contextPathName = ctx.getDataProvider(
                        null,
                        nameTerm.getRange().getRanges()[ 0 ].getStartIdx()
                ).getString("");
            }
        } else if (NL_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = "\n";
        } else if (NOW_MS_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(startTimeMillis);
        } else if (NOW_UTC_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = startTimeUtc;
        } else if (NOW_UTC_FORMAT_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = DATE_DEFAULT_NOW_UTC_FORMAT;
        } else if (QUOT_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = "'";
        } else if (TEMPLATE_NAME_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = templateIdentifier.getName();
        } else if (TEMPLATE_PATH_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            // The template path always starts with "/", and a store root context is removed from
            // the front. Full path "store/a/b.odt" with root "store" gives "/a/b.odt".
            contextPathName = templateIdentifier.getFullPath();
            if (!contextPathName.startsWith("/")) {
                contextPathName = "/" + contextPathName;
            }
            if (templateStore instanceof TemplateRootContextSupplier) {
                String rc = ((TemplateRootContextSupplier) templateStore).getRootContext();
                if (!rc.startsWith("/")) {
                    rc = "/" + rc;
                }
                if (contextPathName.startsWith(rc)) {
                    contextPathName = contextPathName.substring(rc.length());
                }
            }
            if (!contextPathName.startsWith("/")) {
                contextPathName = "/" + contextPathName;
            }
        } else if (TEMPLATE_FOLDER_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            // The folder path starts and ends with "/" while the store root context is removed.
            // Context "store/a" with root "store" becomes "/store/a/", then "a/", then "/a/". A
            // template with no context gives "/".
            String folderPath = (templateIdentifier.getContext() != null)
                    ? templateIdentifier.getContext().getPath()
                    : "/";
            contextPathName = folderPath;
            if (!contextPathName.startsWith("/")) {
                contextPathName = "/" + contextPathName;
            }
            if (templateStore instanceof TemplateRootContextSupplier) {
                String rc = ((TemplateRootContextSupplier) templateStore).getRootContext();
                if (!rc.startsWith("/")) {
                    rc = "/" + rc;
                }
                if (!contextPathName.endsWith("/")) {
                    contextPathName += "/";
                }
                if (!rc.endsWith("/")) {
                    rc += "/";
                }
                if (contextPathName.startsWith(rc)) {
                    contextPathName = contextPathName.substring(rc.length());
                }
            }
            if (!contextPathName.startsWith("/")) {
                contextPathName = "/" + contextPathName;
            }
        } else if (GROUP_KEY_VARIABLE.nameEquals(nameTerm.getLookupName())) {
            contextPathName = null;
            ParsedField.NameTerm repNameTerm = ctx.getRepeatingNameTerm();
            if (repNameTerm == null) {
                reportError(fieldText,
                        "Could not find matching outer repeatable section for \"$" + nameTerm.getLookupName() + "\"",
                        null,
                        new String[]{"Check that the outer repeating section exists"},
                        section
                );
            } else if (repNameTerm.isGrouped()) {
                // Outside a grouped repeat, or past the last group, the key stays null and becomes
                // "".
                if (ctx.getGroups(repNameTerm) != null
                        && ctx.getGroups(repNameTerm).length > ctx.getCurrentIndex()) {
                    contextPathName = ctx.getGroups(repNameTerm)[ ctx.getCurrentIndex() ].getGroupByValue();
                }
            }
        } else {
            PopulationVariable var = ctx.getVariable(nameTerm.getLookupName());
            myCtx = ctx;

            if (var == null) {
                if (!nameTerm.isVariableForgiving()) {
                    reportError(fieldText,
                            "Variable not found \"$" + nameTerm.getLookupName()
                                    + "\"",
                            null,
                            new String[]{"Check the variable name",
                                    "Make sure there are no spaces in your field"},
                            section
                    );
                }
                // else forgiving - add nothing
                return new ValueAndContext("", ctx);
            }
            if (var.expression == null) {
                // A user variable's terms are resolved as a string in the context the variable was
                // defined in, starting at depth 1. The returned context is still the caller's.
                Object val = resolveTerms(
                        false,
                        section,
                        var.valueTerms,
                        var.ctx,
                        stringResolver,
                        1,
                        null
                );

                return new ValueAndContext((val == null) ? "" : val.toString(), myCtx);
            }
            // get the expression value
            contextPathName = var.expressionValue;
        }
        if (myCtx == null) {
            myCtx = ctx;
        }
        if (contextPathName == null) {
            contextPathName = "";
        }
        return new ValueAndContext(contextPathName, myCtx);
    }

    /**
     * Turns a folder path from a reference into a TemplateContext. An empty path keeps the current
     * context, and a path starting with "/" is prefixed with the store's root context when the
     * store supplies one. Any other path is appended to the current context and resolved by
     * FileUtilities.relativePathToAbsolute.
     */
    private static TemplateContext resolveTemplateContext(
            String pathval,
            TemplateIdentifier tid,
            TemplateStore inStore) {
        pathval = pathval.replace('\\', '/');
        if (pathval == null || pathval.equals("")) {
            // use current context
            return tid.getContext();
        }
        if (pathval.startsWith("/")) {
            if (inStore instanceof TemplateRootContextSupplier) {
                String rc = ((TemplateRootContextSupplier) inStore).getRootContext();
                pathval = rc + pathval;
            }
            return new TemplateContext(pathval);
        }

        StringBuffer newPath = new StringBuffer();
        if (tid.getContext() != null) {
            newPath.append(tid.getContext().getPath());
        }

        // Removes a '/' that sits just before the last character, repeatedly, so "/a//" becomes
        // "/a/". A single '/' is then ensured before the relative part is appended.
        int i = newPath.length() - 2;
        while (newPath.length() > 1
                && newPath.charAt(i) == '/') {
            newPath.deleteCharAt(i);
            i = newPath.length() - 2;
        }
        if (newPath.length() == 0
                || newPath.charAt(newPath.length() - 1) != '/') {
            newPath.append('/');
        }

        newPath.append(pathval);

        pathval = FileUtilities.relativePathToAbsolute(newPath.toString());

        return new TemplateContext(pathval);
    }

    /**
     * Reads the default scaling from properties. An unrecognised value (null from valueOf) and
     * SYSTEM_SETTINGS both become STRETCH, so writeImage's last fallback is always concrete.
     */
    private static ImageScalingDefault readDefaultImageScaling() {
        ImageScalingDefault result = ImageScalingDefault.valueOf(
                DMProperties.getString(
                        "lanrarix.analyzer.image.scaling.default",
                        ImageScalingDefault.STRETCH.getValue()
                )
        );
        if (result == null || ImageScalingDefault.SYSTEM_SETTINGS.equals(result)) {
            result = ImageScalingDefault.STRETCH;
        }
        return result;
    }

    /**
     * One rewritable part of an image's markup (frame name, file path, width or height) with its
     * stream positions.
     */
    private static class ImagePart {
        private static final String FILE_NAME = "fileName";
        private static final String FRAME_NAME = "frameName";
        private static final String WIDTH = "width";
        private static final String HEIGHT = "height";

        private final String name;
        private final long partStartIdx;
        private final long partEndIdx;

        private ImagePart(ImagePartPosition ip) {
            this.name = ip.name;
            this.partStartIdx = ip.startIdx;
            this.partEndIdx = ip.endIdx;
        }

        public boolean isFileName() {
            return FILE_NAME.equals(this.name);
        }

        public boolean isWidth() {
            return WIDTH.equals(this.name);
        }

        public boolean isHeight() {
            return HEIGHT.equals(this.name);
        }

        public boolean isFrameName() {
            return FRAME_NAME.equals(this.name);
        }

        /**
         * Sorts the four parts by start index so writeImage can rewrite them moving forward. Parts
         * missing from the template carry start index 0, sort first and are skipped by writeImage.
         */
        private static ImagePart[] inContentOrder(SimpleTemplateImage image) {
            List<ImagePartPosition> list = new ArrayList<ImagePartPosition>();
            list.add(new ImagePartPosition(
                    FRAME_NAME,
                    image.getFrameNameStartIdx(),
                    image.getFrameNameEndIdx())
            );
            list.add(new ImagePartPosition(
                    FILE_NAME,
                    image.getImagePathStartIdx(),
                    image.getImagePathEndIdx())
            );
            list.add(new ImagePartPosition(
                    WIDTH,
                    image.getWidthStartIdx(),
                    image.getWidthEndIdx())
            );
            list.add(new ImagePartPosition(
                    HEIGHT,
                    image.getHeightStartIdx(),
                    image.getHeightEndIdx())
            );
            Collections.sort(list);

            ImagePart[] result = new ImagePart[ list.size() ];
            for (int i = 0; i < result.length; i++) {
                ImagePartPosition ip = list.get(i);
                result[ i ] = new ImagePart(ip);
            }
            return result;
        }

    }

    /**
     * Buffers diverted output in a UTF-8 temporary file, so content after the automatic styles
     * does not have to be held in memory until the derived styles are known.
     */
    private static class TempFileWriter extends Writer {
        private final File tempFile = FileUtilities.createTempFile("dm_", "div");
        private final BufferedWriter writer;

        public TempFileWriter() throws IOException {
            super();
            OutputStream fws = new FileOutputStream(tempFile);
            this.writer = new BufferedWriter(
                    new OutputStreamWriter(fws, Charset.forName("UTF-8"))
            );
        }

        /**
         * Closes the underlying writer and deletes the temporary file.
         *
         * @throws java.io.IOException If an I/O error occurs
         */
        @Override
        public void close() throws IOException {
            FileUtilities.close(this.writer);
            FileUtilities.delete(tempFile);
        }

        /**
         * Flush the underlying writer.
         *
         * @throws java.io.IOException If an I/O error occurs
         */
        @Override
        public void flush() throws IOException {
            this.writer.flush();
        }

        /**
         * <p>Write a portion of an array of characters.
         *
         * @param cbuf Array of characters
         * @param off  Offset from which to start writing characters
         * @param len  Number of characters to write
         * @throws java.io.IOException If an I/O error occurs
         */
        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            this.writer.write(cbuf, off, len);
        }

        /**
         * The writer is closed first, so everything buffered reaches the file before it is read
         * back. After copyTo, further writes fail; close deletes the file.
         */
        public void copyTo(Writer out) throws IOException {
            FileUtilities.close(this.writer);
            InputStream fis = new FileInputStream(tempFile);
            Reader reader = new BufferedReader(
                    new InputStreamReader(
                            fis,
                            Charset.forName("UTF-8")
                    )
            );
            try {
                FileUtilities.streamOut(reader, out, new char[ 4096 ], tempFile.length());
            } finally {
                FileUtilities.close(reader);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // A fallback if close was never called: the temporary file is still removed when the
            // writer is collected.
            close();
            super.finalize();
        }
    }

	/**
	 * Creates and holds the styles derived while populating, keyed by a
	 * description of the style.
	 */
	private static class DynamicStyleManager {
		/**
		 * Keyed by a description of the style (or the style name for fixed styles). Keys for cell
		 * styles include the full colour and border values.
		 */
		private final HashMap<String, DerivedStyle> stylesByKey = new HashMap<>();
		private TextBuffer textBuilder = new TextBuffer(32);

		/**
		 * Builds a key from the base style name and the full colour and border values, and returns
		 * the existing name for a known key. A new style is named from the base name, the colour
		 * and the current number of styles. With "ce1", colour "#eeeeee", a border and two styles
		 * already stored, the new name is "ce1.c#eeeeee.b2".
		 */
		public String getCellStyleName(String colour, String border, String borderRight, String borderLeft,
				SimpleTemplateTableCell cell) {
			String baseStyleName = cell.getStyle().getBaseStyleName();
			textBuilder.clear();
			textBuilder.append(baseStyleName);
			if (colour != null) {
				textBuilder.append(".c").append(colour);
			}
			if (border != null) {
				textBuilder.append(".b").append(border);
			}
			if (borderRight != null) {
				textBuilder.append(".r").append(borderRight);
			}
			if (borderLeft != null) {
				textBuilder.append(".l").append(borderLeft);
			}
			String key = textBuilder.toString();
			DerivedStyle style = stylesByKey.get(key);
			String styleName;
			if (style == null) {
				// name the new style using the number of styles made so far
				int size = stylesByKey.size();
				textBuilder.clear();
				textBuilder.append(baseStyleName);
				if (colour != null) {
					textBuilder.append(".c").append(colour);
				}
				if (border != null) {
					textBuilder.append(".b").append(String.valueOf(size));
				}
				if (borderRight != null) {
					textBuilder.append(".r").append(String.valueOf(size));
				}
				if (borderLeft != null) {
					textBuilder.append(".l").append(String.valueOf(size));
				}
				styleName = textBuilder.toString();
				stylesByKey.put(key, new DerivedCellStyle(cell.getStyle(), styleName, colour, border, borderRight, borderLeft));
			} else {
				styleName = style.getStyleName();
			}
			return styleName;
		}

		/**
		 * Accepts only "#" with 3, 6 or 8 hex digits, ignoring case. "#FF0000" gives the style
		 * "DMTextColourOverride_ff0000" with fo:color "#ff0000". A null or empty colour gives
		 * null, so colour override is turned off.
		 */
		public String getTextColourStyleName(String colour) throws ExpressionFunctionException {
			String prefix = "DMTextColourOverride";
			if (StringUtilities.isNull(colour)) {
				return null;
			}
			String lowerColour = colour.toLowerCase();
			if (!Pattern.compile("#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})").matcher(lowerColour).matches()) {
				throw new ExpressionFunctionException("Invalid colour supplied:#" + lowerColour);
			}
			String hex = lowerColour.startsWith("#") ? lowerColour.substring(1) : lowerColour;
			textBuilder.clear();
			textBuilder.append(prefix).append('_').append(hex);
			String styleName = textBuilder.toString();
			String styleXml = new StringBuilder().append("<style:style style:name=\"").append(styleName)
					.append("\" style:family=\"text\">").append("<style:text-properties fo:color=\"")
					.append(lowerColour).append("\"/>\n").append("</style:style>").toString();
			DerivedStyle style = stylesByKey.get(styleName);
			if (style == null) {
				stylesByKey.put(styleName, new FixedStyle(styleName, styleXml.toCharArray()));
			} else {
				styleName = style.getStyleName();
			}
			return styleName;
		}

		/**
		 * Rebuilds the definition of a colour style whose name came from getTextColourStyleName,
		 * taking the colour from the text after the last underscore.
		 */
		public void addTextColourStyle(String styleName) {
			if (StringUtilities.hasValue(styleName)) {
				String colour = "#" + textAfterLastUnderscore(styleName);
				String styleXml = new StringBuilder().append("<style:style style:name=\"").append(styleName)
						.append("\" style:family=\"text\">").append("<style:text-properties fo:color=\"")
						.append(colour).append("\"/>\n").append("</style:style>").toString();
				DerivedStyle style = stylesByKey.get(styleName);
				if (style == null) {
					stylesByKey.put(styleName, new FixedStyle(styleName, styleXml.toCharArray()));
				} else {
					style.getStyleName();
				}
			}
		}

		public void addStyle(String styleName, String styleXml) {
			if (StringUtilities.hasValue(styleName) && StringUtilities.hasValue(styleXml)) {
				DerivedStyle style = stylesByKey.get(styleName);
				if (style == null) {
					stylesByKey.put(styleName, new FixedStyle(styleName, styleXml.toCharArray()));
				} else {
					style.getStyleName();
				}
			}
		}

		/**
		 * @return the text after the last underscore, or null if no value is
		 *         given
		 */
		public String textAfterLastUnderscore(String styleName) {
			String suffix = null;
			if (StringUtilities.hasValue(styleName)) {
				// Without an underscore, lastIndexOf gives -1, so the whole name is returned.
				suffix = styleName.substring(styleName.lastIndexOf(95) + 1);
			}
			return suffix;
		}

		/**
		 * Writes in HashMap iteration order, which is not the order in which the styles were
		 * created.
		 */
		public void writeStyles(StreamTransferer transferer) throws IOException {
			for (DerivedStyle style : stylesByKey.values()) {
				style.writeOut(transferer);
			}
		}

		/**
		 * A style written out as fixed text.
		 */
		private class FixedStyle implements DerivedStyle {
			/**
			 * Fixed styles are written exactly as stored: the text-colour styles and the coloured
			 * span variants.
			 */
			private final String fixedStyleName;
			private final char[] fixedStyleChars;

			private FixedStyle(String styleName, char[] styleChars) {
				fixedStyleName = styleName;
				fixedStyleChars = styleChars;
			}

			@Override
			public String getStyleName() {
				return fixedStyleName;
			}

			@Override
			public void writeOut(StreamTransferer transferer) throws IOException {
				transferer.write(fixedStyleChars);
			}
		}

		/**
		 * A table cell style derived from the cell's own style.
		 */
		private class DerivedCellStyle implements DerivedStyle {
			private final String derivedStyleName;
			private final char[] derivedStyleNameChars;
			private final char[] colourChars;
			private final TableCellStyle baseCellStyle;
			private final char[] borderChars;
			private final char[] borderRightChars;
			private final char[] borderLeftChars;

			public DerivedCellStyle(TableCellStyle style, String styleName, String colour, String border, String borderRight,
					String borderLeft) {
				baseCellStyle = style;
				derivedStyleName = styleName;
				derivedStyleNameChars = styleName.toCharArray();
				colourChars = colour == null ? null : colour.toCharArray();
				borderChars = border == null ? null : border.toCharArray();
				borderRightChars = borderRight == null ? null : borderRight.toCharArray();
				borderLeftChars = borderLeft == null ? null : borderLeft.toCharArray();
			}

			@Override
			public String getStyleName() {
				return derivedStyleName;
			}

			/**
			 * Writes the base cell style around the new name. The background colour attribute, the
			 * top/bottom border text and the right and left border attributes are inserted before
			 * the rest of the base style.
			 */
			@Override
			public void writeOut(StreamTransferer transferer) throws IOException {
				transferer.write(baseCellStyle.getPreStyleName());
				transferer.write(derivedStyleNameChars);
				transferer.write(baseCellStyle.getPostStyleName());
				if (colourChars != null) {
					transferer.write(TableCellStyle.ATTRIBUTE_BACKGROUND_COLOUR_CHARS);
					transferer.write("=\"".toCharArray());
					transferer.write(colourChars);
					transferer.write("\" ".toCharArray());
				}
				if (borderChars != null) {
					transferer.write(borderChars);
				}
				if (borderRightChars != null) {
					transferer.write(" ".toCharArray());
					transferer.write("fo:border-right".toCharArray());
					transferer.write("=\"".toCharArray());
					transferer.write(borderRightChars);
					transferer.write("\" ".toCharArray());
				}
				if (borderLeftChars != null) {
					transferer.write(" ".toCharArray());
					transferer.write("fo:border-left".toCharArray());
					transferer.write("=\"".toCharArray());
					transferer.write(borderLeftChars);
					transferer.write("\" ".toCharArray());
				}
				transferer.write(baseCellStyle.getRemainder());
			}
		}

		interface DerivedStyle {
			String getStyleName();

			void writeOut(StreamTransferer transferer) throws IOException;
		}
	}

	/**
	 * A simple class to allow for the handling of bold, underline and italics
	 * in text fields.
	 */
	private static class MarkupStack {

		/**
		 * Parallel lists: an opening and its closing share an index. Both lists stay null until
		 * the first push.
		 */
		private List<char[]> openings;
		private List<char[]> closings;

		public void push(char[] open, char[] close) {
			if (openings == null) {
				openings = new ArrayList<char[]>();
				closings = new ArrayList<char[]>();
			}
			openings.add(open);
			closings.add(close);
		}

		/**
		 * Removes the last pushed opening and closing; on an empty stack it does nothing.
		 */
		public void pop() {
			if (openings != null && !openings.isEmpty()) {
				openings.remove(openings.get(openings.size() - 1));
				closings.remove(closings.get(closings.size() - 1));
			}
		}

		public String openingMarkup() {
			return join(openings, false);
		}

		/**
		 * Closing mark up is returned in reverse order so nesting is kept. For example, if bold is
		 * opened and then italic, openingMarkup gives bold-open then italic-open, and closingMarkup gives italic-close
		 * then bold-close. Both return "" when nothing has been added.
		 */
		public String closingMarkup() {
			return join(closings, true);
		}

		/**
		 * Returns "" for a list that was never created. Reversing works on a copy, so the stored
		 * order is not changed.
		 */
		private static String join(List<char[]> list, boolean reverse) {
			String result = "";

			if (list != null) {
				StringBuffer buf = new StringBuffer();

				if (reverse) {
					list = new ArrayList<char[]>(list);
					Collections.reverse(list);
				}
				for (char[] entry : list) {
					buf.append(entry);
				}
				result = buf.toString();
			}
			return result;
		}

	}

	/**
	 * Write out a template field.
	 *
	 * @param textToWrite
	 *            the string we are writing
	 * @param preProcess
	 *            whether to pre-process the supplied string for mark up (bold
	 *            etc)
	 * @param field
	 *            the field being written
	 * @param tagStack
	 *            the currently open mark up tags, may be null
	 * @throws IOException if writing fails
	 */
	private void writeMarkedUpText(String textToWrite, boolean preProcess, TemplateField field, MarkupStack tagStack)
			throws IOException {
		// Without markup processing, the text is only encoded. With it, the text is split into
		// bold, italic and underline tags and text pieces. Each tag opens or closes a span at most
		// once at a time, and the text pieces are encoded with the current markup stack, so
		// newlines close and reopen the open spans around paragraph breaks.
		if (!preProcess) {
			streamTransferer.write(encodeText(textToWrite, field, badCharFilterPattern, streamTransferer.lastCharWrittenWasSpace(),
					tagStack).toCharArray());
		} else {
			boolean bold = false;
			boolean italic = false;
			boolean underline = false;

			StringUtilities.StringToken[] tokens = StringUtilities.tokenize(textToWrite, MARKUP_TAG_PATTERN, true);
			// A single token means no tags were found, and the text is written as one encoded
			// piece.
			if (tokens.length > 1) {
				// we have needed and matched tags
				MarkupStack myStack;

				if (tagStack == null) {
					myStack = new MarkupStack();
				} else {
					myStack = tagStack;
				}
				for (int index = 0; index < tokens.length; index++) {
					if (tokens[index].isToken) {
						// Only the first letter after "<" or "</" is read, so "<bi>" opens bold
						// only.
						char initialChar = tokens[index].text.charAt(1);
						if (initialChar == '/') {
							// closing tag
							char tagChar = tokens[index].text.charAt(2);
							// Italic is checked before bold in one chain and underline on its own,
							// so a closing tag closes at most one of italic and bold, plus
							// underline. A closing tag for markup that is not open is ignored.
							if (italic && (tagChar == 'I' || tagChar == 'i')) {
								italic = false;
								streamTransferer.write(ITALIC_SPAN_CLOSE);
								myStack.pop();
							} else if (bold && (tagChar == 'B' || tagChar == 'b')) {
								bold = false;
								streamTransferer.write(BOLD_SPAN_CLOSE);
								myStack.pop();
							}
							if (underline && (tagChar == 'U' || tagChar == 'u')) {
								underline = false;
								streamTransferer.write(UNDERLINE_SPAN_CLOSE);
								myStack.pop();
							}
						} else {
							// opening tag
							if (!italic && (initialChar == 'I' || initialChar == 'i')) {
								italic = true;
								streamTransferer.write(ITALIC_SPAN_OPEN);
								myStack.push(ITALIC_SPAN_OPEN, ITALIC_SPAN_CLOSE);
							} else if (!bold && (initialChar == 'B' || initialChar == 'b')) {
								bold = true;
								streamTransferer.write(BOLD_SPAN_OPEN);
								myStack.push(BOLD_SPAN_OPEN, BOLD_SPAN_CLOSE);
							} else if (!underline && (initialChar == 'U' || initialChar == 'u')) {
								underline = true;
								streamTransferer.write(UNDERLINE_SPAN_OPEN);
								myStack.push(UNDERLINE_SPAN_OPEN, UNDERLINE_SPAN_CLOSE);
							}
						}
					} else {
						streamTransferer.write(encodeText(tokens[index].text, field, badCharFilterPattern,
								streamTransferer.lastCharWrittenWasSpace(), myStack).toCharArray());
					}

				}
				// Tags still open at the end of the text are closed here, so the field never
				// leaves a span open in the document.
				if (italic) {
					streamTransferer.write(ITALIC_SPAN_CLOSE);
				}
				if (bold) {
					streamTransferer.write(BOLD_SPAN_CLOSE);
				}
				if (underline) {
					streamTransferer.write(UNDERLINE_SPAN_CLOSE);
				}
			} else {
				streamTransferer.write(encodeText(textToWrite, field, badCharFilterPattern, streamTransferer.lastCharWrittenWasSpace(),
						tagStack).toCharArray());
			}
		}
	}

	public boolean isLeadingParaInjected() {
		return leadingParaInjected;
	}

	public boolean isSingleLineParaInjected() {
		return singleLineParaInjected;
	}

	/**
	 * Returns the signature flag ė. When the argument is false, it also requires the second flag,
	 * set when every match was on an entry whose flag is set.
	 */
	public static boolean A(Boolean debug) {
		boolean ok = ė;
		// if debug is false then we also need to know that the signatures are
		// on obfuscated classes
		if (debug == false) {
			ok = ok && Ą.D;
		}
		return ok;
	}

	/**
	 * One expected entry for a checked class: a hash string and a boolean flag that counts towards
	 * the second summary flag.
	 */
	private static class _J {
		private final String B;
		private final boolean A;

		public _J(String hash, boolean obfuscated) {
			super();
			this.B = hash;
			this.A = obfuscated;
		}
	}

	/**
	 * Compares the hashes of the checked classes against the known hashes of
	 * each build.
	 *
	 * @return the signature data, or null if the hashes could not be computed
	 */
	private static _A B() {
		// Stays null when computing the hashes throws an IOException, which is only logged.
		_A result = null;
		try {
			Map<Class, List<_J>> signaturesByClass = new LinkedHashMap<Class, List<_J>>();

			Class[] classes = new Class[] {
					SystemManager.class, A.class,
					C.class, O.class
			};

			signaturesByClass.put(classes[0], Arrays.asList(
					new _J("d233f4236e6f70f82cd001b818e5e5cc", false),
					new _J("56bfe580efd1cb443d93b7f19ed72dc8", false),
					new _J("b1b694a376af51d7fa3e54ac2fdbb39c", true)));
			signaturesByClass.put(classes[1], Arrays.asList(
					new _J("21d1fee46ec14eca2f442eeff7a6346a", false),
					new _J("f7fcd53ab976b1ed408df1711d287018", false),
					new _J("53d8257c3125c47bb2ddacb026b11286", true)));
			signaturesByClass.put(classes[2], Arrays.asList(
					new _J("36ab7ff38f71c4c3a8f1968116bada68", false),
					new _J("a0703e7077d8715ca01c8f003e85e3c5", false),
					new _J("a870ca988765f15de5819d624193a54d", true)));
			signaturesByClass.put(classes[3], Arrays.asList(
					new _J("329d6e91d5a46f1d7dfc6b7c92cac66a", false),
					new _J("340d79d7887696d4a6d21f4e79a3c9b1", false),
					new _J("2027cfe97314c8d5f186c8e7f705dfe9", true)));

			// compute the hashes in the same order
			List hashes = B.A(classes);

			int gotMatches = 0;
			int gotObfuscationMatches = 0;
			StringBuilder logText = new StringBuilder();
			for (int classId = 0; classId < classes.length; classId++) {
				Class clazz = classes[classId];
				// the md5 we get by the code loading the class
				String foundMd5 = (String) hashes.get(classId);
				logText.append("class=" + String.format("%18s", clazz.getSimpleName()) + ": HASH=" + foundMd5 + "\n");

				List<_J> hashEntries = signaturesByClass.get(clazz);
				// Each class has three entries, and the index picks the label printed for each.
				// Every entry that equals the computed hash counts as a match, and a match on an
				// entry whose flag is set also counts towards the second total.
				for (int id = 0; id < hashEntries.size(); id++) {
					boolean shouldMatch = hashEntries.get(id).A;
					String md5 = hashEntries.get(id).B;
					String mould = new String[] {
							"eclipse compile", "mvn dev compile", "mvn obf compile"
					}[id];
					logText.append(String.format("%89s", mould + " " + md5));
					// the class matches the hash known for this build
					if (foundMd5.equals(md5)) {
						logText.append(" ** Matched on " + mould);
						gotMatches++;
						if (shouldMatch) {
							gotObfuscationMatches++;
						}
					}
					logText.append("\n");
				}
			}

			// Both flags compare match counts with the number of classes, so each class is
			// expected to match exactly one entry.
			boolean allMatched = gotMatches == classes.length;
			boolean allObfuscated = gotObfuscationMatches == classes.length;
			logText.append("all md5s matched:" + allMatched + "\n");
			logText.append("all matches are on obfuscated classes:" + allObfuscated + "\n");

			_A sigs = new _A(classes, signaturesByClass, hashes,
					allMatched, allObfuscated);
			result = sigs;

		} catch (IOException e) {
			log.info("Class signature detection disabled");
		}

		return result;
	}

	/**
	 * Formats an instant with the configured $nowUTCFormat pattern in the UTC zone. A new
	 * formatter is made for each call.
	 */
	private static String formatUtcTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_DEFAULT_NOW_UTC_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(time));
	}

}
