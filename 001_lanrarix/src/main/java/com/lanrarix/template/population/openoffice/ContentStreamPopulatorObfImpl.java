package com.lanrarix.template.population.openoffice;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationListResetInfo;
import com.lanrarix.template.population.PopulationSettings;
import com.lanrarix.template.population.RenderedListTracker;
import com.lanrarix.template.population.TemplateMergeCoordinate;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.DefaultDateFormatPropertyValueProcessor;
import com.lanrarix.util.EngineDetails;
import com.lanrarix.util.MultipleStringReplacer;
import com.lanrarix.util.image.ImageInfoProvider;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Populates an ODF content stream from the template analysis. Template text is copied through to
 * the output until each analysed section, and that section's output is written in its place.
 */
public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {

	/**
	 * Holds text recorded against template table cells until it is taken back.
	 */
	private static class _H {
		/**
		 * Keyed by cell. remove() returns null when nothing was recorded for the cell, and a
		 * second remove() of the same cell also returns null.
		 */
		private HashMap<SimpleTemplateTableCell, String> cellTexts = new HashMap<SimpleTemplateTableCell, String>();

		public String remove(final SimpleTemplateTableCell cell) {
			return cellTexts.remove(cell);
		}

		public void put(final SimpleTemplateTableCell cell, final String text) {
			cellTexts.put(cell, text);
		}
	}

	private static class _A {
		private final Class[] classes;
		private final Map<Class, List<_J>> listsByClass;
		private final List<String> names;
		private final boolean enabled;
		private final boolean verbose;

		public _A(final Class[] classes, final Map<Class, List<_J>> listsByClass, final List<String> names, final boolean enabled,
			final boolean verbose) {
			this.classes = classes;
			this.listsByClass = listsByClass;
			this.names = names;
			this.enabled = enabled;
			this.verbose = verbose;
		}
	}

	public static final String Č = "dmSubT";
	private static final boolean ă = DMProperties.getBoolean("lanrarix.populator.bookmarks.retain");
	private static final boolean d = DMProperties.getBoolean("lanrarix.populator.field.newline.replace", true);
	private static final boolean ã = DMProperties.getBoolean("lanrarix.populator.field.spaces.process", true);
	private static final boolean H = DMProperties.getBoolean("lanrarix.populator.field.newline.replace.specified.active", false);
	private static final String ù = DMProperties.getString("lanrarix.populator.field.newline.replace.specified.value");
	/**
	 * Each of the three line-end forms maps to the same configured value. "\r\n" is listed as its
	 * own pair, ahead of its single characters.
	 */
	private static final MultipleStringReplacer à = new MultipleStringReplacer(new String[][] { { "\r\n", ù }, {
		"\r", ù }, { "\n", ù } });
	private static final HashMap<String, SoftReference<MultipleStringReplacer>> O = new HashMap<String, SoftReference<MultipleStringReplacer>>();
	private static final boolean ú = DMProperties.getBoolean("lanrarix.populator.field.dumpVersions.enabled", true);
	private static final String Û = "lanrarix.populator.deferredwrite.threshold.warn";
	private static final int Ï = DMProperties.getInt("lanrarix.populator.deferredwrite.threshold.warn");
	private static final String ó = "lanrarix.populator.deferredwrite.threshold.abort";
	private static final int B_2 = DMProperties.getInt(ó);
	/**
	 * The property cannot raise the limit above 30. A setting of 50 gives 30, and an unset
	 * property gives 10.
	 */
	private static final int q = Math.min(DMProperties.getInt("lanrarix.populator.error.maxErrors", 10), 30);
	private static final String J = "lanrarix.populator.depth.max";
	private static final int a = DMProperties.getInt(J, 100);
	private static final boolean ö = DMProperties.getBoolean("lanrarix.populator.merge.insertMagicSpace", true);
	private static final boolean é = DMProperties.getBoolean("lanrarix.populator.merge.subTemplate.trailBuffer.enabled", true);
	private static final int å = DMProperties.getInt("lanrarix.populator.merge.subTemplate.trailBuffer.size", 1024);
	private static final String ċ = DMProperties.getString("lanrarix.analyzer.repeating.variablePrefix", "$i");
	private static final String ¢ = DMProperties.getString("lanrarix.analyzer.field.plainText.prefix");
	private static final String Å = DMProperties.getString("lanrarix.analyzer.field.plainText.suffix");
	private static final int Ê = DMProperties.getInt("lanrarix.populator.functions.arrays.maxLen", 10000);
	private final boolean Ē = DMProperties.getBoolean("lanrarix.populator.image.processExifData.enabled", false);
	private static final boolean Ċ = DMProperties.getBoolean("lanrarix.populator.html.injection.insertDummyPara", true);
	private static final String Ã = "repairme";
	private static final String ć = "<p>" + Ã + "</p>";
	static final String l = "<text:p text:style-name=\"Standard\"></text:p>";
	static final String n = "<text:p text:style-name=\"Standard\"></text:p>";

	private static final char Þ = 'B';
	private static final char î = 'b';
	private static final char Ö = 'I';
	private static final char Ä = 'i';
	private static final char Đ = 'U';
	private static final char s = 'u';
	private static final Pattern ÿ = Pattern.compile("</{0,1}[BbIiUu]+>");
	/**
	 * Accepts a straight double quote or either curly double quote, so text typed with smart
	 * quotes still matches.
	 */
	private static String b = "[\"\u201C\u201D]";
	/**
	 * Anchored at the start of the text. The tag name is case-insensitive through the per-letter
	 * classes, spaces around "=" are optional, and a closing "/" is optional.
	 */
	private static final Pattern N = Pattern.compile("^<[Bb][Gg][Cc][Oo][Ll][Oo][Rr]\\s*=\\s*" + b + "#[A-z0-9]+" + b
			+ "\\s*[/]{0,1}>");
	private static final Pattern ë = Pattern.compile(b);
	private static final String Â = "lanrarix.populator.data.filter.badCharFilter";
	private final String ĉ = DMProperties.getString("lanrarix.populator.data.filter.badCharFilter");
	private final Pattern Ó;
	private static final char[] ª = "<text:a xlink:type=\"simple\" xlink:href=\"".toCharArray();
	private static final char[] í = "\" office:name=\"dmlink\">".toCharArray();
	private static final char[] É = "</text:a>".toCharArray();
	private final ImageScalingDefault S = G();
	private static final TemplateVariable Õ = new TemplateVariable("top", false, true);
	private static final TemplateVariable ø = new TemplateVariable("root", false, true);
	static final TemplateVariable w = new TemplateVariable("this", false, true);
	private static final TemplateVariable D = new TemplateVariable("current", false, true);
	private static final TemplateVariable Z = new TemplateVariable("parent", false, true);
	private static final TemplateVariable A = new TemplateVariable("idx", false);
	private static final TemplateVariable Q = new TemplateVariable("num", false);
	private static final TemplateVariable C = new TemplateVariable("itemidx", false);
	private static final TemplateVariable V = new TemplateVariable("itemnum", false);
	private static final TemplateVariable f = new TemplateVariable("size", false);
	private static final TemplateVariable ç = new TemplateVariable("rownum", false);
	private static final TemplateVariable Ý = new TemplateVariable("rowidx", false);
	private static final TemplateVariable Ė = new TemplateVariable("nl", true);
	private static final TemplateVariable â = new TemplateVariable("nowMS", true);
	private static final TemplateVariable M = new TemplateVariable("nowUTC", true);
	private static final TemplateVariable ¥ = new TemplateVariable("groupItems", false);
	private static final TemplateVariable I = new TemplateVariable("groupKey", false);
	private static final String æ = DMProperties.getString("lanrarix.renderer.dateDefaultNowUTCFormat",
		DefaultDateFormatPropertyValueProcessor.getInstance());
	private static final TemplateVariable õ = new TemplateVariable("nowUTCFormat", true);
	private static final TemplateVariable ę = new TemplateVariable("quot", true);
	private static final TemplateVariable £ = new TemplateVariable("templateName", true);
	private static final TemplateVariable W = new TemplateVariable("templatePath", true);
	private static final TemplateVariable ü = new TemplateVariable("templateFolder", true);
	private static TemplateVariablesMap Ĉ = new TemplateVariablesMap();
	private static final boolean á;
	private static TemplateVariable[] ð;
	private static final String Ø;
	private static final _A Ą;
	private static final boolean ė;
	private final PopulatedFilesCollection č;
	private static final String F = "FontBoldDM";
	private static final String Ü = "<style:style style:name=\"" + F
			+ "\" style:family=\"text\"><style:text-properties fo:font-weight=\"bold\" style:font-weight-asian=\"bold\"/></style:style>";
	private static final char[] đ;
	private static final char[] o;
	private static final String u = "FontItalicDM";
	private static final String ô = "<style:style style:name=\"" + u
			+ "\" style:family=\"text\"><style:text-properties fo:font-style=\"italic\" style:font-style-asian=\"italic\" "
			+ "style:font-style-complex=\"italic\"/></style:style>";
	private static final char[] Í;
	private static final char[] v;
	private static final String Î = "FontUnderlineDM";
	private static final String Æ = "<style:style style:name=\"" + Î
			+ "\" style:family=\"text\"><style:text-properties style:text-underline-style=\"solid\" "
			+ "style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\"/></style:style>";
	private static final char[] Ð;
	private static final char[] È;
	private static final char[] Á;
	private static final boolean Ę;
	private static final String ā = "DMPageBreakAfter";
	private static final char[] t;
	private static final char[] h;
	private static final String Ć = "DMPageBreakBefore";
	private static final char[] Ù;
	private static final char[] k;
	private static final String P = "DMColumnBreakAfter";
	private static final char[] X;
	private static final char[] i;
	private static final String Y;
	private static final String ý = "TemplateErrorDM";
	private static final char[] R;
	private static final String Ò = "<text:span text:style-name=\"" + ý + "\">";
	private static final String L = "</text:span>";
	private static final char[] y;
	private static final char[] Ă;
	private static final char[] p;
	private static final char[] ĕ;

	/**
	 * Highest value a Java char can hold.
	 */
	private static final int Ĕ = 0x0000FFFF;// max char value

	private static final int Ñ = 1000;
	private final TemplateAnalysis T;// template analysis results
	private final DataProvider Ì;// data provider
	private final boolean x;
	private ODFPopulationInformation c;
	private final StreamTransferer ¤;// transfers portions of streams from a template input stream to an output stream
	private static short ê;
	private _D µ;
	private DynamicStyleManager ï = new DynamicStyleManager();
	private _H è;
	private ImageInfoProvider __;
	private final RendererRegistry g;// type specific object rendering
	private final TemplateIdentifier e;
	private final TemplateMergeCoordinate þ;
	private final boolean ą;
	private final TemplateStore Ë;
	private final ImageSupplier ď;
	private final ImageScalingDefault r;
	private final ConversionFormat[] Ā;
	private final boolean z;
	private final Map ò;
	private final ListStyles Ç;
	private final PopulationSettings ì;
	private int ñ = 0;
	private boolean º = false;
	private int û = 0;
	private PopulationListResetInfo G;
	private RenderedListTracker Ô;
	/**
	 * Captured once per populator, so E and every use of j within one run share the same instant.
	 */
	private final long j = System.currentTimeMillis();
	private final String E = A(j);
	private boolean Ď;
	private boolean K;
	private final boolean m;
	private String ä;
	private final EngineDetails À = ConverterPool.getConverterEngineDetails();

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
		final TemplateMergeCoordinate mergeCoordinate, final boolean trimmedOutput, final TemplateStore templateStore,
		final ImageSupplier imageSupplier, final ImageScalingDefault imageScaling, final ConversionFormat[] conversionFormats,
		final boolean strictChecks, final Map populationOptions, final ListStyles listStyles, final RenderedListTracker listTracker,
		final PopulationListResetInfo listResetInfo, final PopulationSettings settings, final String fieldTextColourStyleName) {
		this.T = analysis;
		this.Ì = provider;
		// UTF-8 is fixed for both reading and writing, whatever the platform default charset is.
		this.¤ = new StreamTransferer(new InputStreamReader(templateInput, Charset.forName("UTF-8")), new OutputStreamWriter(
			populatedOutput, Charset.forName("UTF-8")));
		// A null registry is replaced by a new one, so later rendering never sees null.
		this.g = rendererRegistry == null ? new RendererRegistry() : rendererRegistry;
		this.x = subDocument;
		this.č = populatedFiles;
		this.e = templateIdentifier;
		this.þ = mergeCoordinate;
		this.ą = trimmedOutput;
		this.Ë = templateStore;
		this.ď = imageSupplier;
		this.r = imageScaling;
		Pattern pattern = null;
		// A null, empty or whitespace-only property leaves the filter off (Ó stays null).
		if (ĉ != null && !"".equals(ĉ.trim())) {
			try {
				pattern = Pattern.compile(ĉ);
			} catch (final PatternSyntaxException patternException) {
				// An invalid expression is logged and the filter is disabled, so construction does
				// not fail.
				log.error("Bad pattern for property [" + Â + "] value=[" + ĉ + "]." + "  Filter disabled.",
					patternException);
			}
		}
		Ó = pattern;
		this.Ā = conversionFormats;
		this.z = strictChecks;
		this.ò = populationOptions;
		this.Ç = listStyles;
		// A null tracker is replaced by a new one.
		this.Ô = listTracker == null ? new RenderedListTracker() : listTracker;
		this.G = listResetInfo;
		this.ì = settings;
		// An explicit colour style name takes precedence. Without one, the override comes from the
		// analysis.
		m = fieldTextColourStyleName != null ? true : analysis.hasFieldStyleOverride();
		this.ä = fieldTextColourStyleName;
		if (fieldTextColourStyleName != null) {
			ï.B(fieldTextColourStyleName);
		}
	}

	/**
	 * Runs the whole population and returns the collected information. The finally block always
	 * cleans up the stream transferer and clears the metadata collector, including when population
	 * throws.
	 */
	public ODFPopulationInformation A(PopulationContext context) throws IOException {
		try {
			c = new ODFPopulationInformation();
			// a sub-template merged away from the origin keeps a trailing buffer so its output can be checked for emptiness
			if (é && !x && þ != null && (þ.getXCoord() != 0 || þ.getYCoord() != 0)) {
				¤.setTrailingBufferProcessor(new TrailingBufferProcessor(å));
			}
			// A template with errors gets only its error sections rendered, from the first
			// section's subsections. No population context is built, so the data provider is never
			// consulted.
			if (T.hasTemplateErrors()) {
				B(T.getSections()[0].getSubSections());
			} else {
				// Callers may pass null. A fresh context is then built from the provider and the
				// population options.
				if (context == null) {
					context = new PopulationContext(Ì, ò);
				}
				A(T.getSections(), context);
				c.setPopulationVariables(context.populationVariables);
			}
			if (µ != null) {
				// The writer is popped first, so the style output and µ's content go to the writer
				// underneath rather than into the pushed one.
				¤.popWriter();
				ï.A(¤);
				µ.A(¤.getWriter());
				µ.close();
				µ = null;
			}
			// Copies the rest of the template up to the analysed length. Anything after that is
			// drained and counted, and a count other than zero is only logged.
			¤.streamTo(T.getLength());
			final long streamToEnd = ¤.streamToEnd();
			if (streamToEnd != 0L) {
				log.warn("Extra data in template after analysis, bytes:" + streamToEnd);
			}
			¤.flush();
			c.setErrorsDetected(º);
			c.setListStyles(Ç);
			c.setFieldTextColourOverrideStyleName(ä);
			// The emptiness check only runs when a trailing buffer was installed above. A parse
			// failure is rethrown as an IOException.
			if (¤.getTrailingBufferProcessor() != null) {
				try {
					c.setEmptyDocumentCreated(EmptyDocumentScanner.isEmptyDocument(¤.getTrailingBufferProcessor().get(), Ď, K));
				} catch (final TemplateParseException parseException) {
					throw new IOException("Unable to scan sub document for content", parseException);
				}
			}
			return c;
		} finally {
			StreamTransferer.cleanup(¤);
			DataProvisionMetaDataCollector.clear();
		}
	}

	/**
	 * Walks the sections in order. Each one streams the template up to its own position, so the
	 * sections must be sorted by start index and must not overlap.
	 */
	private void B(final TemplateSection[] sections) throws IOException {
		for (int index = 0; index < sections.length; index++) {
			if (sections[index] instanceof TemplateErrorSection) {
				final TemplateErrorSection section = (TemplateErrorSection) sections[index];
				// Copies the template up to the error, then writes the error in place of the
				// section's own text.
				¤.streamTo(section.getStartIndex());
				if (section.isOutsideParagraph()) {}
				B(section);
				if (section.isOutsideParagraph()) {}
				// End indexes are inclusive, hence the +1. Skipping drops the original text of the
				// error section.
				¤.skipTo(section.getEndIndex() + 1L);
			} else if (sections[index] instanceof StyleInsertionSection
				&& ((StyleInsertionSection) sections[index]).isAutomaticStylesSection()) {
				// The automatic-styles section is copied through its end first, so the styles
				// added here follow it in the output.
				¤.streamTo(sections[index].getEndIndex() + 1L);
				A(sections[index]);
			} else {
				¤.streamTo(sections[index].getEndIndex() + 1L);
			}
		}
	}

	private boolean A(final TemplateSection[] sections, final PopulationContext context) throws IOException {
		// Covers the whole array. An empty array gives a last index of -1, so the loop does not
		// run. A null array is handled by the null check in the called method.
		return A(sections, context, 0, sections == null ? 0 : sections.length - 1);
	}

	/**
	 * Both bounds are inclusive. One state object is shared by the sections of this range only,
	 * and the result is true if any section returned true.
	 */
	private boolean A(final TemplateSection[] sections, final PopulationContext context, final int first, final int last) throws IOException {
		boolean result = false;
		if (sections != null) {
			final _C state = new _C();
			for (int index = first; index <= last; index++) {
				result |= A(sections[index], context, state);
			}
		}
		return result;
	}

	/**
	 * State shared across the sections populated in one run.
	 */
	private static class _C {
		private boolean written;
	}

}
