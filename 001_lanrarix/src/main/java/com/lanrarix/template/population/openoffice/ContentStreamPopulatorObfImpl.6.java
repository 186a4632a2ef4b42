package com.lanrarix.template.population.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.population.PopulationSettings;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.population.render.FieldDetails;
import com.lanrarix.template.population.render.FieldRenderer;
import com.lanrarix.template.population.render.FieldRendererException;
import com.lanrarix.template.population.render.RenderedField;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.population.render.VersionDumper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.J;
import com.lanrarix.util.MultipleStringReplacer;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {

	private static final boolean ă = DMProperties.getBoolean("lanrarix.populator.bookmarks.retain");

	private static final boolean d = DMProperties.getBoolean("lanrarix.populator.field.newline.replace", true);

	private static final boolean ã = DMProperties.getBoolean("lanrarix.populator.field.spaces.process", true);

	private static final boolean H = DMProperties.getBoolean("lanrarix.populator.field.newline.replace.specified.active", false);

	private static final MultipleStringReplacer à = new MultipleStringReplacer(new String[][]{
					{"\r\n", ContentStreamPopulatorObfImpl.ù},
					{"\r", ContentStreamPopulatorObfImpl.ù},
					{"\n", ContentStreamPopulatorObfImpl.ù}
	});

	private static final HashMap<String, SoftReference<MultipleStringReplacer>> O = new HashMap<String, SoftReference<MultipleStringReplacer>>();

	private static final boolean ú = DMProperties.getBoolean("lanrarix.populator.field.dumpVersions.enabled", true);

	private static final String J = "lanrarix.populator.depth.max";

	private static final Pattern N = Pattern.compile( //
					"^<[Bb][Gg][Cc][Oo][Ll][Oo][Rr]" + //
					"\\s*=\\s*" + ContentStreamPopulatorObfImpl.b + "#[A-z0-9]+" + ContentStreamPopulatorObfImpl.b + "\\s*" + //
					"[/]{0,1}>");

	private static final Pattern ë = Pattern.compile(ContentStreamPopulatorObfImpl.b);

	private final Pattern Ó;

	private static final char[] ª = "<text:a xlink:type=\"simple\" xlink:href=\"".toCharArray();
	private static final char[] í = "\" office:name=\"dmlink\">".toCharArray();
	private static final char[] É = "</text:a>".toCharArray();

	private static final TemplateVariable A = new TemplateVariable("idx", false);
	private static final TemplateVariable C = new TemplateVariable("itemidx", false);
	private static final TemplateVariable f = new TemplateVariable("size", false);

	private static TemplateVariablesMap Ĉ = new TemplateVariablesMap();

	private static final boolean ė;
	private static final char[] đ;
	private static final char[] o;
	private static final char[] Í;
	private static final char[] v;
	private static final char[] Ð;
	private static final char[] È;
	private static final char[] i;

	private final TemplateAnalysis T;

	private ODFPopulationInformation c;

	private final StreamTransferer ¤;

	private DynamicStyleManager ï = new DynamicStyleManager();

	private _H è;

	private final RendererRegistry g;

	private final TemplateIdentifier e;

	private final boolean z;

	private final PopulationSettings ì;

	private final long j = System.currentTimeMillis();

	private final String E = A(j);

	/** customising style */
	private String ä;

	public static class ValueAndContext {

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

	// collects the open and close markup of nested spans
	private static class _F {

		private List<char[]> openParts;

		private List<char[]> closeParts;

		public void push(char[] openPart, char[] closePart) {
			if (openParts == null) {
				openParts = new ArrayList<char[]>();
				closeParts = new ArrayList<char[]>();
			}
			openParts.add(openPart);
			closeParts.add(closePart);
		}

		public void pop() {
			if (openParts != null && !openParts.isEmpty()) {
				openParts.remove(openParts.get(openParts.size() - 1));
				closeParts.remove(closeParts.get(closeParts.size() - 1));
			}
		}

		public String openMarkup() {
			return joinChars(openParts, false);
		}

		public String closeMarkup() {
			return joinChars(closeParts, true);
		}

		private static String joinChars(List<char[]> chars, boolean reverseList) {
			String string = "";
			if (chars != null) {
				StringBuffer bf = new StringBuffer();
				if (reverseList) {
					chars = new ArrayList<char[]>(chars);
					Collections.reverse(chars);
				}
				for (char[] ca : chars) {
					bf.append(ca);
				}
				string = bf.toString();
			}
			return string;
		}
	}

	/**
	 * Writes one field's value into the output and returns true only when text was written. The
	 * value is resolved by field type first, then blanked if output is disabled, then passed to a
	 * renderer, and finally wrapped in markup.
	 */
	@SuppressWarnings({"null", "unchecked"})
	private boolean A(TemplateField templField, ParsedField.NameTerm nt, PopulationContext pc, String fieldText) throws IOException {

		boolean writeText = false;

		//// skip bookmark text
		if (!ă) {
			// Unless lanrarix.populator.bookmarks.retain is set, the input up to just past the
			// bookmark start index is skipped rather than copied.
			¤.skipTo(templField.getBookmarkStartEndIdx() + 1L);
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
				TemplateVariable var = Ĉ.getByName(templField.getParsedFieldDetails().getVariableName());
				ValueAndContext vc = A(nt, pc, originalFieldText, templField);
				// A data-hierarchy variable dumps the whole context. Any other variable dumps its
				// resolved value, and its context replaces pc for the rest of the method.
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
			} else if (ú) {
				text = VersionDumper.getVersionDump(E);
			}
		}

		/* name term field */
		else if (nt != null) {
			if (nt.isLiteral()) {
				text = nt.getLiteral() == null ? null : String.valueOf(nt.getLiteral());
			} else if (nt.isVariable()) {
				ValueAndContext vc = A(nt, pc, templField.getParsedFieldDetails().getOriginalFieldText(), templField);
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
				// the expression text. Nothing is written for the field.
				String message = e.isAssertionFailure() ? e.getMessage() :
												"Unable to evaluate field expression [" + expr.getExpressionString() + "]:" + e.getMessage();
				B(templField.getParsedFieldDetails().getOriginalFieldText(), message, null, null, templField);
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
		// If data provision has already failed, no renderer is looked up and nothing further is
		// rendered.
		if (DataProvisionMetaDataCollector.hasFailed()) {
			B(templField);
		} else {

			if (rendererName != null) {
				renderer = g.findByName(rendererName);
			}

			DataProvisionMetaDataCollector dpc = DataProvisionMetaDataCollector.get();
			Class<?> fieldClass = dpc == null ? null : dpc.getValueClass();
			// A renderer found by name takes precedence; lookup by value class is only a fallback.
			if (renderer == null && fieldClass != null) {
				renderer = g.findByClass(fieldClass);
			}

			if (renderer != null) {

				Object value = dpc == null ? null : dpc.getValue();
				@SuppressWarnings("rawtypes")
				Class delegateClass = dpc == null ? null : dpc.getDelegateClass();
				Object container = dpc == null ? null : dpc.getContainer();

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

				// Renderer exceptions are recorded in DataProvisionMetaDataCollector rather than
				// rethrown, and the hasFailed checks below pick them up.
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
					if (templField.getContainingCell() != null && this.è != null) {
						String cellColour = fld == null ? null : fld.getTableCellBackgroundColour();
						if (cellColour != null) {
							// Only #RRGGBB with hex digits in either case is accepted. For
							// example, "#1A2b3C" passes, while "#12345" or "1A2B3C4" fails.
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
								è.A(templField.getContainingCell(),
												cellColour);
							}
						}
					}
				}
				if (DataProvisionMetaDataCollector.hasFailed()) {
					B(templField);
				}
			}
		}


		if (!DataProvisionMetaDataCollector.hasFailed()) {
			// The renderer's value replaces the resolved text only when it is non-null.
			if (fld != null) {
				if (fld.getValue() != null) {
					text = fld.getValue();
				}
			}

			// if we get a null back from field renderer, that means don't write anything
			if (text != null) {

				// markup bold
				if (bold) {
					¤.write(đ);
				}

				// markup italic
				if (italic) {
					¤.write(Í);
				}

				// markup underline
				if (underline) {
					¤.write(Ð);
				}

				_F spanStack = null;
				// Span markup is only produced when ä is set. spanStack stays null otherwise, so
				// its later uses are guarded by the same check.
				if (ä != null) {

					spanStack = new _F();
					String spanStyle = ä;

					if (templField instanceof SimpleTemplateField) {
						final SimpleTemplateField stf = (SimpleTemplateField) templField;
						// A coloured variant of the field's surrounding span style is derived only
						// when that style is registered and a colour is available. Otherwise the
						// span uses ä as the style name.
						if (stf.getSurroundingSpanStyleName() != null && T.getStyleRegistry() != null && T.getStyleRegistry().get(stf.getSurroundingSpanStyleName()) != null) {
							String colourHex = ï.A(ä);
							if (colourHex != null) {
								// For example, base style "T1" with colour "FF0000" becomes
								// "T1-FF0000" with fo:color "#FF0000".
								String newStyleName = stf.getSurroundingSpanStyleName() + "-" + colourHex;
								// A style with this name is built only once and then reused by
								// later fields.
								if (!ï.A.containsKey(newStyleName)) {
									// develop new style

									List<XMLIndexedTag> xmlTags = (List<XMLIndexedTag>) T.getStyleRegistry().get(stf.getSurroundingSpanStyleName());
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
										// This inserts right after the first tag, the opening
										// style:style, and assumes the registry entry has at least
										// one tag.
										styleAndTextProps.add(1, "<style:text-properties fo:color=\"#" + colourHex + "\"/>");
									}
									StringBuffer styleBuffer = new StringBuffer();
									for (String styleProp : styleAndTextProps) {
										styleBuffer.append(styleProp);
									}
									ï.A(newStyleName, styleBuffer.toString());
								}
								spanStyle = newStyleName;
							}
						}
					}

					char[] openingSpan = ("<text:span text:style-name=\"" + spanStyle + "\">").toCharArray();
					char[] closingSpan = "</text:span>".toCharArray();
					¤.write(openingSpan);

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
									if (text.charAt(i) == ' ') {
										// A space break keeps the space at the start of the next
										// chunk, since cutLen stays 0.
										breakFound = true;
									} else {
										i--;
									}
								}
							}
							if (!breakFound) {
								i = (65535);
							}

							String s1 = A(text.substring(0, i), templField, Ó, ¤.lastCharWrittenWasSpace(), spanStack);
							¤.write(s1.toCharArray());

							// Between chunks, the open span and paragraph markup is closed and
							// reopened, so each chunk stays well formed. Spans close innermost
							// first.
							String openHeading = null;
							String closeHeading = null;
							if (spanStack == null) {
								openHeading = templField.getOpenParaHeadingSequence();
								closeHeading = templField.getCloseParaHeadingSequence();
							} else {
								openHeading = templField.getOpenParaHeadingSequence() + spanStack.openMarkup();
								closeHeading = spanStack.closeMarkup() + templField.getCloseParaHeadingSequence();
							}

							if (closeHeading != null) {
								¤.write(closeHeading.toCharArray());
							}

							if (openHeading != null) {
								¤.write(openHeading.toCharArray());
							}
							text = text.substring(i + cutLen);

						} else {
							¤.write(A(text, templField, Ó, ¤.lastCharWrittenWasSpace(), spanStack).toCharArray());
							text = "";
						}
					}
				} else {
					//// write the actual text

					if (templField.getParsedFieldDetails().isHyperlink()) {

						// Field text takes priority over the resolved value. Its form is
						// "label|target", and with no bar the whole string serves as both label
						// and target.
						String parts = StringUtilities.isEmpty(fieldText) ? text : fieldText;

						if (!StringUtilities.isEmpty(parts)) {

							Pattern newLinePattern = Pattern.compile("^(.*)$", Pattern.MULTILINE);
							String[] newLineSplit = newLinePattern.split(parts);
							if (newLineSplit.length > 0) {
								String errorMsg = "Unable to process hyperlink field: Newlines are not supported";
								B(templField.getParsedFieldDetails().getOriginalFieldText(),
												errorMsg, null, null, templField);
								return false;
							}

							String hyperlinkName = "";
							String location = "";

							int barIdx = parts.indexOf('|');

							if (barIdx != -1) {
								hyperlinkName = A(parts.substring(0, barIdx), templField, Ó, ¤.lastCharWrittenWasSpace());
								location = parts.substring(barIdx + 1);
								if (location != null) {
									location = location.trim();
								}
							} else {
								hyperlinkName = A(parts, templField, Ó, ¤.lastCharWrittenWasSpace());
								location = parts.trim();
							}

							// The target is validated only when population settings are present,
							// and it is XML-escaped before being written.
							if (ì != null && !ì.validateLink(location)) {
								String errorMsg = "Unable to process hyperlink field: Invalid hyperlink";
								B(templField.getParsedFieldDetails().getOriginalFieldText(),
												errorMsg, null, ì.getInvalidLinkSuggestions(), templField);
								return false;
							}

							location = StringUtilities.escapeParsedXmlChars(location);
							// Nothing is written for an empty label.
							if (!StringUtilities.isEmpty(hyperlinkName)) {
								¤.write(ª);
								¤.write(location.toCharArray());
								¤.write(í);
								¤.write(hyperlinkName.toCharArray());
								¤.write(É);
							}
						}
					} else {
						if (z) {
							text = A(text, templField);
						}
						A(text, z, templField, spanStack);
					}
				}

				writeText = true;

				// markup bold
				if (bold) {
					¤.write(o);
				}

				// markup italic
				if (italic) {
					¤.write(v);
				}

				// markup underline
				if (underline) {
					¤.write(È);
				}

				if (ä != null) {
					¤.write(spanStack.closeMarkup().toCharArray());
				}
			}
		}

		//// skip bookmark text
		if (!ă) {
			¤.skipTo(templField.getBookmarkEndEndIdx() + 1L);
		} else {
			¤.streamTo(templField.getBookmarkEndEndIdx() + 1L);
		}

		return writeText;
	}

	/**
	 * Removes a bgcolor tag that starts the text and returns the remainder. The colour goes to the
	 * containing cell only when è is set, but the tag is dropped either way.
	 */
	private String A(String original, TemplateField field) {
		if (original == null) {
			return null;
		}

		Matcher matcher = N.matcher(original);
		if (matcher.find()) {
			// apply the colour as cell background if a handler is present, and drop the tag
			String prefix = original.substring(matcher.start(), matcher.end());
			String suffix = original.substring(matcher.end());
			if (è != null) {
				Matcher m = ë.matcher(original);
				m.find();
				// N is anchored at the start of the text, so indices found in original are also
				// valid in prefix.
				int firstQuote = m.start();
				m = ë.matcher(prefix.substring(firstQuote + 1));
				m.find();
				int secondQuote = m.start() + firstQuote + 1;

				String colour = prefix.substring(firstQuote + 1, secondQuote);
				è.A(field.getContainingCell(), colour);
			}

			return suffix;
		}

		return original;
	}

	private static String A(String input, TemplateField f, Pattern stripPattern,
												boolean lastCharWrittenWasSpace) {
		return A(input, f, stripPattern, lastCharWrittenWasSpace, null);
	}

	private static String A(String input, TemplateField f, Pattern stripPattern,
												boolean lastCharWrittenWasSpace, _F customStyle) {
		String output = null;
		if (input != null) {
			// Escaping happens first so that the paragraph, newline and space markup added below
			// is not escaped itself.
			output = StringUtilities.escapeParsedXmlChars(input);
			if (d) {
				// The specified-replacement mode ignores paragraph headings and applies the fixed
				// replacer to every field.
				if (H) {
					output = à.replaceAll(output);
				} else if (f != null) {
					if (f.getCloseParaHeadingSequence() != null && f.getOpenParaHeadingSequence() != null) {
						String openHeading = null;
						String closeHeading = null;
						if (customStyle == null) {
							openHeading = f.getOpenParaHeadingSequence();
							closeHeading = f.getCloseParaHeadingSequence();
						} else {
							openHeading = f.getOpenParaHeadingSequence() + customStyle.openMarkup();
							closeHeading = customStyle.closeMarkup() + f.getCloseParaHeadingSequence();
						}

						MultipleStringReplacer replacer = null;

						// Replacers are cached per opening sequence through soft references, so
						// they can be reclaimed under memory pressure and rebuilt on demand.
						SoftReference<MultipleStringReplacer> replacerRef = O.get(openHeading);
						if (replacerRef != null) {
							replacer = replacerRef.get();
						}

						if (replacer == null) {
							// Each line break closes the current paragraph and opens a new one, so
							// "a\nb" becomes "a" + close + open + "b".
							String replacmentHeadingSequence = closeHeading + openHeading;

							replacer = new MultipleStringReplacer(new String[][]{
											{"\r\n", replacmentHeadingSequence},
											{"\r", replacmentHeadingSequence},
											{"\n", replacmentHeadingSequence}
							});

							replacerRef = new SoftReference<MultipleStringReplacer>(replacer);
							O.put(openHeading, replacerRef);
						}
						output = replacer.replaceAll(output);
					} else if (f.isFormField()) {
						// form fields take newlines as character references
						output = output.replaceAll("\r\n", "&#x0a;").replaceAll("\r", "&#x0a;").replaceAll("\n", "&#x0a;");
					}
				}
			}
			if (ã) {
				// Runs of two or more spaces are replaced with text:s elements, because ODF
				// collapses consecutive spaces in plain text.
				Matcher m = Pattern.compile("  +").matcher(output);
				if (m.find()) {
					StringBuffer sb = new StringBuffer(128);
					final int staticCount;
					{
						final String charSpacePrefix = "<text:s text:c=\"";
						// This is the length of the fixed prefix, 16 characters.
						staticCount = charSpacePrefix.length();
					}
					J b = new J(100);
					b.B("<text:s text:c=\"");

					do {
						b.A((long) (m.end() - m.start()))
										.B("\"/>");
						String spaces = b.toString();
						m.appendReplacement(sb, spaces);
						b.A(staticCount);
					} while (m.find());
					m.appendTail(sb);

					output = sb.toString();
				}
				// A single leading or trailing space is also turned into text:s, since ODF does
				// not keep plain spaces at those positions.
				if (output.startsWith(" ")) {
					output = "<text:s text:c=\"1\"/>" + output.substring(1);
				}

				if (output.endsWith(" ")) {
					output = output.substring(0, output.length() - 1) + "<text:s text:c=\"1\"/>";
				}
			}

			// The strip pattern runs last, on the already escaped output with its inserted markup.
			if (stripPattern != null) {
				output = stripPattern.matcher(output).replaceAll("");
			}

		}
		return output;
	}
}
