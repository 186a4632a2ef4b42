package com.lanrarix.template.population.openoffice;

import com.lanrarix.SystemManager;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.openoffice.expression.ExpressionFunctionException;
import com.lanrarix.template.population.PopulationListResetInfo;
import com.lanrarix.util.A;
import com.lanrarix.util.B;
import com.lanrarix.util.C;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.DefaultDateFormatPropertyValueProcessor;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.J;
import com.lanrarix.util.MultipleStringReplacer;
import com.lanrarix.util.O;
import com.lanrarix.util.StringUtilities;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {

	private static final boolean H = DMProperties
			.getBoolean("lanrarix.populator.field.newline.replace.specified.active", false);

	/**
	 * Cache of string replacers, held by soft references.
	 */
	private static final HashMap<String, SoftReference<MultipleStringReplacer>> O = new HashMap<>();

	private static final String J = "lanrarix.populator.depth.max";

	private static final char s = 'u';
	// matches the bold, italic and underline mark up tags
	private static final Pattern ÿ = Pattern.compile("</{0,1}[BbIiUu]+>");
	private final Pattern Ó;

	private static final TemplateVariable D = new TemplateVariable("current", false, true);
	private static final TemplateVariable A = new TemplateVariable("idx", false);
	private static final TemplateVariable C = new TemplateVariable("itemidx", false);
	private static final TemplateVariable I = new TemplateVariable("groupKey", false);
	private static final String æ = DMProperties.getString("lanrarix.renderer.dateDefaultNowUTCFormat",
			DefaultDateFormatPropertyValueProcessor.getInstance());

	/**
	 * Signature data for the checked classes.
	 */
	private static final _A Ą;

	private static final boolean ė;

	private static final String F = "FontBoldDM";

	// opening and closing mark up for bold, italic and underlined text
	private static final char[] đ;
	private static final char[] o;
	private static final char[] Í;
	private static final char[] v;
	private static final char[] Ð;
	private static final char[] È;
	private static final char[] i;

	private ODFPopulationInformation c;
	private final StreamTransferer ¤;
	private final boolean z;
	private PopulationListResetInfo G;

	// the time j formatted with the default UTC date format
	private final String E = A(j);

	private boolean Ď;
	private boolean K;

	/**
	 * Creates and holds the styles derived while populating, keyed by a
	 * description of the style.
	 */
	private static class DynamicStyleManager {
		private final HashMap<String, DerivedStyle> A = new HashMap<>();
		private J B = new J(32);

		/**
		 * The lookup key holds the full colour and border values, but the style name swaps each
		 * border value for the number of styles made so far. For example, base "ce1", colour
		 * "#ff0000", one border and two styles already held gives the name "ce1.c#ff0000.b2".
		 * Equal arguments always get the same name back.
		 */
		public String A(String colour, String border, String borderRight, String borderLeft,
				SimpleTemplateTableCell cell) {
			String baseStyleName = cell.getStyle().getBaseStyleName();
			B.B();
			B.B(baseStyleName);
			if (colour != null) {
				B.B(".c").B(colour);
			}
			if (border != null) {
				B.B(".b").B(border);
			}
			if (borderRight != null) {
				B.B(".r").B(borderRight);
			}
			if (borderLeft != null) {
				B.B(".l").B(borderLeft);
			}
			String key = B.toString();
			DerivedStyle style = A.get(key);
			String styleName;
			if (style == null) {
				// name the new style using the number of styles made so far
				int size = A.size();
				B.B();
				B.B(baseStyleName);
				if (colour != null) {
					B.B(".c").B(colour);
				}
				if (border != null) {
					B.B(".b").B(String.valueOf(size));
				}
				if (borderRight != null) {
					B.B(".r").B(String.valueOf(size));
				}
				if (borderLeft != null) {
					B.B(".l").B(String.valueOf(size));
				}
				styleName = B.toString();
				A.put(key, new _A(cell.getStyle(), styleName, colour, border, borderRight, borderLeft));
			} else {
				styleName = style.getStyleName();
			}
			return styleName;
		}

		/**
		 * Returns null when StringUtilities.isNull holds for the colour. The colour is lowercased
		 * before the check and the naming, so "#FF0000" and "#ff0000" share the style
		 * "DMTextColourOverride_ff0000".
		 */
		public String C(String colour) throws ExpressionFunctionException {
			String prefix = "DMTextColourOverride";
			if (StringUtilities.isNull(colour)) {
				return null;
			}
			String lowerColour = colour.toLowerCase();
			// matches() requires a leading '#' followed by 3, 6 or 8 hex digits, so the startsWith
			// check below always finds the '#'.
			if (!Pattern.compile("#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})").matcher(lowerColour).matches()) {
				throw new ExpressionFunctionException("Invalid colour supplied:#" + lowerColour);
			}
			String hex = lowerColour.startsWith("#") ? lowerColour.substring(1) : lowerColour;
			B.B();
			B.B(prefix).B('_').B(hex);
			String styleName = B.toString();
			String styleXml = new StringBuilder().append("<style:style style:name=\"").append(styleName)
					.append("\" style:family=\"text\">").append("<style:text-properties fo:color=\"")
					.append(lowerColour).append("\"/>\n").append("</style:style>").toString();
			// Styles are stored by name. If a name is already held, the style registered first is
			// kept and the new XML is dropped.
			DerivedStyle style = A.get(styleName);
			if (style == null) {
				A.put(styleName, new _B(styleName, styleXml.toCharArray()));
			} else {
				styleName = style.getStyleName();
			}
			return styleName;
		}

		/**
		 * The colour is taken from the text after the last underscore, so
		 * "DMTextColourOverride_ff0000" gives "#ff0000". This suffix is not checked against any
		 * colour pattern here.
		 */
		public void B(String styleName) {
			if (StringUtilities.hasValue(styleName)) {
				String colour = "#" + A(styleName);
				String styleXml = new StringBuilder().append("<style:style style:name=\"").append(styleName)
						.append("\" style:family=\"text\">").append("<style:text-properties fo:color=\"")
						.append(colour).append("\"/>\n").append("</style:style>").toString();
				DerivedStyle style = A.get(styleName);
				if (style == null) {
					A.put(styleName, new _B(styleName, styleXml.toCharArray()));
				} else {
					style.getStyleName();
				}
			}
		}

		/**
		 * Does nothing unless both the name and the XML have a value. An existing entry with the
		 * same name is never replaced.
		 */
		public void A(String styleName, String styleXml) {
			if (StringUtilities.hasValue(styleName) && StringUtilities.hasValue(styleXml)) {
				DerivedStyle style = A.get(styleName);
				if (style == null) {
					A.put(styleName, new _B(styleName, styleXml.toCharArray()));
				} else {
					style.getStyleName();
				}
			}
		}

		/**
		 * @return the text after the last underscore, or null if no value is
		 *         given
		 */
		public String A(String styleName) {
			String suffix = null;
			if (StringUtilities.hasValue(styleName)) {
				// If there is no underscore, lastIndexOf gives -1, so the whole name is returned.
				suffix = styleName.substring(styleName.lastIndexOf(95) + 1);
			}
			return suffix;
		}

		/**
		 * Styles are written in HashMap iteration order, which does not follow the order in which
		 * they were added.
		 */
		public void A(StreamTransferer transferer) throws IOException {
			for (DerivedStyle style : A.values()) {
				style.writeOut(transferer);
			}
		}

		/**
		 * A style written out as fixed text.
		 */
		private class _B implements DerivedStyle {
			private final String C;
			private final char[] B;

			private _B(String styleName, char[] styleChars) {
				C = styleName;
				B = styleChars;
			}

			@Override
			public String getStyleName() {
				return C;
			}

			@Override
			public void writeOut(StreamTransferer transferer) throws IOException {
				transferer.write(B);
			}
		}

		/**
		 * A table cell style derived from the cell's own style.
		 */
		private class _A implements DerivedStyle {
			private final String F;
			private final char[] H;
			private final char[] J;
			private final TableCellStyle G;
			private final char[] I;
			private final char[] E;
			private final char[] K;

			public _A(TableCellStyle style, String styleName, String colour, String border, String borderRight,
					String borderLeft) {
				G = style;
				F = styleName;
				H = styleName.toCharArray();
				J = colour == null ? null : colour.toCharArray();
				I = border == null ? null : border.toCharArray();
				E = borderRight == null ? null : borderRight.toCharArray();
				K = borderLeft == null ? null : borderLeft.toCharArray();
			}

			@Override
			public String getStyleName() {
				return F;
			}

			/**
			 * The border text is written as it is, with no attribute name or quotes. Only the
			 * right and left borders are wrapped as fo:border-right and fo:border-left attributes,
			 * so a caller must pass the border as complete attribute text.
			 */
			@Override
			public void writeOut(StreamTransferer transferer) throws IOException {
				transferer.write(G.getPreStyleName());
				transferer.write(H);
				transferer.write(G.getPostStyleName());
				if (J != null) {
					transferer.write(TableCellStyle.ATTRIBUTE_BACKGROUND_COLOUR_CHARS);
					transferer.write("=\"".toCharArray());
					transferer.write(J);
					transferer.write("\" ".toCharArray());
				}
				if (I != null) {
					transferer.write(I);
				}
				if (E != null) {
					transferer.write(" ".toCharArray());
					transferer.write("fo:border-right".toCharArray());
					transferer.write("=\"".toCharArray());
					transferer.write(E);
					transferer.write("\" ".toCharArray());
				}
				if (K != null) {
					transferer.write(" ".toCharArray());
					transferer.write("fo:border-left".toCharArray());
					transferer.write("=\"".toCharArray());
					transferer.write(K);
					transferer.write("\" ".toCharArray());
				}
				transferer.write(G.getRemainder());
			}
		}

		interface DerivedStyle {
			String getStyleName();

			void writeOut(StreamTransferer transferer) throws IOException;
		}
	}

	/**
	 * Holds a value per table cell until it is taken.
	 */
	private static class _H {
		/**
		 * A value is removed when it is read, so a second read for the same cell returns null
		 * until the value is set again.
		 */
		private HashMap<SimpleTemplateTableCell, String> A = new HashMap<>();

		public String A(SimpleTemplateTableCell cell) {
			return A.remove(cell);
		}

		public void A(SimpleTemplateTableCell cell, String value) {
			A.put(cell, value);
		}
	}

	public static class ValueAndContext {
		final String value;
		final PopulationContext populationContext;

		public ValueAndContext(String value, PopulationContext populationContext) {
			this.value = value;
			this.populationContext = populationContext;
		}

		public String getValue() {
			return value;
		}

		public PopulationContext getPopulationContext() {
			return populationContext;
		}
	}

	/**
	 * A simple class that deletes the underlying file when closed
	 *
	 */
	public static class FileInputStreamDeleteFileOnClose extends FileInputStream {
		private File A;

		public FileInputStreamDeleteFileOnClose(File file) throws FileNotFoundException {
			super(file);
			A = file;
		}

		@Override
		public void close() throws IOException {
			// The stream is closed before the file is deleted. The reference is then cleared so
			// the same file is not deleted twice.
			super.close();
			FileUtilities.delete(A);
			A = null;
		}
	}

	private interface _B {
		public Object A(TemplateSection section, PopulationContext sprc, ParsedField.NameTerm term,
				SteppableRangeIterator rangeIterator, String index) throws IOException;
	}

	/**
	 * A simple class to allow for the handling of bold, underline and italics
	 * in text fields.
	 */
	private static class _F {

		/**
		 * Opening and closing mark up are kept in two parallel lists. Each pair is added and
		 * removed together so the lists stay the same length.
		 */
		private List<char[]> B;
		private List<char[]> A;

		public void A(char[] open, char[] close) {
			if (B == null) {
				B = new ArrayList<char[]>();
				A = new ArrayList<char[]>();
			}
			B.add(open);
			A.add(close);
		}

		public void A() {
			if (B != null && !B.isEmpty()) {
				B.remove(B.get(B.size() - 1));
				A.remove(A.get(A.size() - 1));
			}
		}

		public String C() {
			return A(B, false);
		}

		/**
		 * Closing mark up is returned in reverse order so nesting is kept. For example, if bold is
		 * opened and then italic, C gives bold-open then italic-open, and B gives italic-close
		 * then bold-close. Both return "" when nothing has been added.
		 */
		public String B() {
			return A(A, true);
		}

		private static String A(List<char[]> list, boolean reverse) {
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
	 * @param in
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
	private void A(String in, boolean preProcess, TemplateField field, _F tagStack)
			throws IOException {
		if (!preProcess) {
			¤.write(A(in, field, Ó, ¤.lastCharWrittenWasSpace(),
					tagStack).toCharArray());
		} else {
			boolean bold = false;
			boolean italic = false;
			boolean underline = false;

			// Tokens are split on the mark up pattern with the tags kept. A length above 1 means
			// at least one tag was found.
			StringUtilities.StringToken[] tokens = StringUtilities.tokenize(in, ÿ, true);
			if (tokens.length > 1) {
				// we have needed and matched tags
				_F myStack;

				// When no stack is passed in, a local stack is used so that text inside the tags
				// still sees the open mark up.
				if (tagStack == null) {
					myStack = new _F();
				} else {
					myStack = tagStack;
				}
				for (int index = 0; index < tokens.length; index++) {
					if (tokens[index].isToken) {
						// Only the letter right after '<' is checked, so "<BI>" opens bold only. A
						// tag that is already open is ignored.
						char initialChar = tokens[index].text.charAt(1);
						if (initialChar == '/') {
							// closing tag
							char tagChar = tokens[index].text.charAt(2);
							// Italic is checked before bold with else-if, so one closing tag ends
							// at most one of them. Underline is checked on its own. A closing tag
							// with no matching open tag writes nothing.
							if (italic && (tagChar == 'I' || tagChar == 'i')) {
								italic = false;
								¤.write(v);
								myStack.A();
							} else if (bold && (tagChar == 'B' || tagChar == 'b')) {
								bold = false;
								¤.write(o);
								myStack.A();
							}
							if (underline && (tagChar == 'U' || tagChar == 'u')) {
								underline = false;
								¤.write(È);
								myStack.A();
							}
						} else {
							// opening tag
							if (!italic && (initialChar == 'I' || initialChar == 'i')) {
								italic = true;
								¤.write(Í);
								myStack.A(Í, v);
							} else if (!bold && (initialChar == 'B' || initialChar == 'b')) {
								bold = true;
								¤.write(đ);
								myStack.A(đ, o);
							} else if (!underline && (initialChar == 'U' || initialChar == 'u')) {
								underline = true;
								¤.write(Ð);
								myStack.A(Ð, È);
							}
						}
					} else {
						¤.write(A(tokens[index].text, field, Ó,
								¤.lastCharWrittenWasSpace(), myStack).toCharArray());
					}

				}
				// Any mark up left open by the input is closed here so the written output stays
				// balanced.
				if (italic) {
					¤.write(v);
				}
				if (bold) {
					¤.write(o);
				}
				if (underline) {
					¤.write(È);
				}
			} else {
				¤.write(A(in, field, Ó, ¤.lastCharWrittenWasSpace(),
						tagStack).toCharArray());
			}
		}
	}

	public boolean C() {
		return Ď;
	}

	public boolean H() {
		return K;
	}

	/**
	 * debug is unboxed, so it must not be null. When it is false, the D flag of the signature data
	 * must also hold.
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

	private static class _A {

		private final Class[] E;
		private final Map<Class, List<_J>> B;
		private final List<String> C;
		private final boolean A;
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
				// Each class may have at most three entries, because the label array below is
				// indexed by entry position.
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

			// gotMatches counts every match across all entries. It equals the class count when
			// each class matches exactly one known hash.
			boolean allMatched = gotMatches == classes.length;
			boolean allObfuscated = gotObfuscationMatches == classes.length;
			logText.append("all md5s matched:" + allMatched + "\n");
			logText.append("all matches are on obfuscated classes:" + allObfuscated + "\n");

			_A sigs = new _A(classes, signaturesByClass, hashes,
					allMatched, allObfuscated);
			result = sigs;

		} catch (IOException e) {
			// Any IOException leaves the result null.
			log.info("Class signature detection disabled");
		}

		return result;
	}

	private static String A(long time) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It is
		// set to UTC so the text does not depend on the JVM default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(æ);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(time));
	}

}
