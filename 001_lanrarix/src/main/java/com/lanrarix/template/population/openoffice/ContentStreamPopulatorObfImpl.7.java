package com.lanrarix.template.population.openoffice;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleImageLinkSection;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TextWritableSafeAreas;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineDetails;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.ImageUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.image.ExifOrientationApplicationException;
import com.lanrarix.util.image.ImageInfoProvider;
import com.lanrarix.util.image.MetafileImageInfo;
import com.lanrarix.util.image.PdfAwareImageInfo;
import com.lanrarix.util.image.SvgAwareImageInfo;
import com.lanrarix.util.image.WebPAwareImageInfo;
import com.lanrarix.util.thirdparty.ImageInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {
	private static final boolean ă = DMProperties.getBoolean("lanrarix.populator.bookmarks.retain");
	/**
	 * The configured error count is capped at 30 and defaults to 10. A setting of 50 gives 30.
	 */
	private static final int q = Math.min(DMProperties.getInt("lanrarix.populator.error.maxErrors", 10), 30);
	private static final String ¢ = DMProperties.getString("lanrarix.analyzer.field.plainText.prefix");
	private static final String Å = DMProperties.getString("lanrarix.analyzer.field.plainText.suffix");
	private final boolean Ē = DMProperties.getBoolean("lanrarix.populator.image.processExifData.enabled", false);
	private static final char s = 'u';
	private final Pattern Ó;
	private final ImageScalingDefault S = G();
	private static final TemplateVariable A = new TemplateVariable("idx", false);
	private static final TemplateVariable C = new TemplateVariable("itemidx", false);
	private static final char[] o;
	private static final char[] i;

	private final TemplateAnalysis T;
	private final boolean x;

	private ODFPopulationInformation c;
	private final StreamTransferer ¤;

	private static short ê;
	private ImageInfoProvider __; // no concurrent access, do not multithread this class

	private final RendererRegistry g;
	private final TemplateIdentifier e;
	private final boolean ą;
	private final ImageSupplier ď;
	private final ImageScalingDefault r;
	private int ñ = 0;
	private boolean º = false;
	private int û = 0;
	private final EngineDetails À = ConverterPool.getConverterEngineDetails();

	/**
	 * Adapter for term resolution. The section must be a TemplateField, or the cast fails.
	 */
	final _B U = new _B() {

		@Override
		public Object A(TemplateSection section, PopulationContext context, ParsedField.NameTerm term, SteppableRangeIterator termStepIterator,
				String currentlyBeingResolvedWithIterator1Path) throws IOException {
			return ContentStreamPopulatorObfImpl.this.A((TemplateField) section, term, context, currentlyBeingResolvedWithIterator1Path);
		}

	};

	/**
	 * Orders only by startIdx. Name and endIdx play no part, so equal starts compare as 0.
	 */
	private static class _G implements Comparable {
		private final String name;
		private final long startIdx;
		private final long endIdx;

		private _G(String name, long startIdx, long endIdx) {
			this.name = name;
			this.startIdx = startIdx;
			this.endIdx = endIdx;
		}

		@Override
		public int compareTo(Object o) {
			_G fr = (_G) o;
			long st = fr.startIdx;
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
	 * Deletes the file after closing, so a temp file stays on disk exactly as long as the stream
	 * handed out for it is open.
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
	 * Picks the text to show in the error: the error section's own text, the original field text,
	 * the field name, or the section name. It falls back to "????".
	 */
	private void B(TemplateSection section) throws IOException {
		º = true;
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

		B(docText, message, failure, suggestions, section);
	}

	private void B(String fieldName, String message, Throwable failure, String[] suggestions, TemplateSection section)
			throws IOException {
		º = true;
		// When ą is set, a field error aborts population with an exception instead of being
		// written into the document.
		if (ą) {
			throw new RuntimeException("Field " + ¢ + fieldName + Å + " " + message + A(suggestions, false), failure);
		} else {
			A(fieldName, message, failure, suggestions, section);
		}
	}

	private void A(String fieldName, String message, Throwable failure, String[] suggestions, TemplateSection section) throws IOException {
		// does the current location permit a footnote
		TextWritableSafeAreas.ParagraphMapItem writableLocation = T.getWritableSafeAreas().getWritableLocation(¤.getCurrentPosition());

		// if footnote mapping is not available and we have a section we can check ahead of the
		// current position to seek out a section that will allow for paragraphs or still better
		// - a footnote - at the cost of the original positioning of the field in the original
		// template
		boolean rewind = false;
		if (writableLocation == null && section != null) {
			writableLocation = T.getWritableSafeAreas().getNextWritableLocation(¤.getCurrentPosition(), section.getEndIndex());
			// A later location is accepted only if it starts before the section ends. Error
			// sections are exempt from that test and take any location found.
			if (writableLocation == null || !(section instanceof TemplateErrorSection) && section.getEndIndex() <= writableLocation.getStartIdx()) {
				writableLocation = null;
			} else {
				rewind = true;
				¤.streamTo(writableLocation.getStartIdx());
			}
		}

		boolean foundLocation = writableLocation != null;
		boolean inSpan = foundLocation && writableLocation.isInSpan();
		// Footnotes are used only outside frames and shapes, and only when x is false.
		boolean useFootnote = foundLocation && !writableLocation.hasFrameAncestor() && !writableLocation.hasShapeAncestor() && !x;
		// Wraps the error in its own paragraph when no location was found or the location needs
		// one.
		boolean artificialPara = !foundLocation || writableLocation.requiresArtificialParagraph();

		if (artificialPara) {
			String para = "<text:p text:style-name=\"Standard\">";
			¤.write(para.toCharArray());
		}

		// Closes the enclosing span so the error span is not nested inside it. A TemplateErrorDM
		// span is reopened afterwards.
		if (inSpan) {
			¤.write("</text:span>".toCharArray());
		}

		¤.write("<text:span text:style-name=\"TemplateErrorDM\">".toCharArray());
		¤.write("&lt;&lt;".toCharArray());
		¤.write(StringUtilities.escapeParsedXmlChars(fieldName).toCharArray());
		¤.write("&gt;&gt;".toCharArray());

		// Only footnotes raise ñ, so this limit caps how many errors get detailed text only while
		// they land in footnotes; inline errors are not counted. The <<field>> marker is always
		// written.
		if (ñ < q) {
			String errorString = message + '\n';
			String errorText = A(errorString, null, Ó, ¤.lastCharWrittenWasSpace());

			if (useFootnote) {
				ñ++;
				// Footnote ids and labels follow the count: the first is "dmftn1" with label
				// "Lanrarix1".
				String footnoteId = "dmftn" + ñ;
				String citation = "Lanrarix" + ñ;
				String causeForTrace = A(failure);
				String suggestionString = A(suggestions, true);

				StringBuffer ftn = new StringBuffer();
				ftn.append("<text:note text:id=\"").append(footnoteId).append("\" text:note-class=\"footnote\">")
				   .append("<text:note-citation text:label=\"").append(citation).append("\">").append(citation).append('\n')
				   .append("</text:note-citation>").append("<text:note-body>").append("<text:p text:style-name=\"Footnote\">")
				   .append("<text:s/>").append("<text:span text:style-name=\"TemplateErrorDM\">").append(errorText).append(causeForTrace)
				   .append(suggestionString).append("</text:span>").append("</text:p>").append("</text:note-body>").append("</text:note>");

				¤.write(ftn.toString().toCharArray());
			} else {
				¤.write(errorText.toCharArray());
			}
		}
		¤.write("</text:span>".toCharArray());

		if (inSpan) {
			¤.write("<text:span text:style-name=\"TemplateErrorDM\">".toCharArray());
		}

		if (artificialPara) {
			String paraEnd = "</text:p>";
			¤.write(paraEnd.toCharArray());
		}

		if (rewind) {
			// After writing at the later location, the rest of the section up to its end is
			// consumed so it is not copied again.
			¤.streamTo(section.getEndIndex() + 1);
		}

	}

	/**
	 * With escape set, each entry ends in a newline and the text is converted like footnote text.
	 * Otherwise entries are joined by spaces for exception messages.
	 */
	private static String A(String[] suggestions, boolean escape) {
		String suggests = "";
		if (suggestions != null && suggestions.length > 0) {
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < suggestions.length; i++) {
				buff.append("  Suggestion ").append(i + 1).append(":").append(suggestions[i]);
				buff.append(escape ? "\n" : " ");
			}
			if (escape) {
				suggests = A(buff.toString(), null, null, false);
			} else {
				suggests = buff.toString();
			}
		}
		return suggests;
	}

	/**
	 * Reports only the root cause's message, class and top stack frame. It returns "" for null
	 * input or an empty stack.
	 */
	private static String A(Throwable failure) {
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
			return A(trace, null, null, false);
		} else {
			return "";
		}
	}

	private boolean A(SimpleTemplateImage image, ParsedField.NameTerm term, PopulationContext context) throws IOException {
		boolean wroteImage = false;

		if (image.isStaticImage()) {
			// A static image keeps its content. Only the frame name is swapped for a unique one.
			_G fr = new _G("frameName", image.getFrameNameStartIdx(), image.getFrameNameEndIdx());
			String frameName = C(image.getFrameName());
			¤.streamTo(fr.startIdx);
			¤.write(frameName.toCharArray());
			¤.skipTo(fr.endIdx + 1);
		} else {
			InputStream imageStream = null;
			try {
				imageStream = context.getImage(term, ď, image);
				
			} catch (ImageSupplier.ImageSupplierException ex) {
				log.error("Unable to get image", ex);
				throw new IOException(ex.getMessage());
			} catch (BarcodeException ex) {
				log.error("Barcode problem", ex);
				B("Barcode problem", ex.getMessage(), null, ex.getSuggestions(), image);
			}
			
			// A failure recorded while supplying the image is reported, and nothing is written for
			// the image.
			if (DataProvisionMetaDataCollector.hasFailed()) {
				B( image );
				return false;
			}
			// With no image stream, the whole image section is skipped.
			if (imageStream == null) {
				¤.skipTo(image.getEndIndex() + 1l);
				return false;
			}
			String calculatedWidth = null;
			String calculatedHeight = null;
			ImageScalingDefault scalingDefault = ImageScalingDefault.valueOf(image.getImageScalingDefault());
			// Resolves FIT in order: the image's own setting, then r when the image defers to
			// system settings, then S when r also defers.
			boolean scaleToFit = ImageScalingDefault.FIT.equals(scalingDefault)
			                  || ImageScalingDefault.SYSTEM_SETTINGS.equals(scalingDefault) && ImageScalingDefault.FIT.equals(r)
			                  || ImageScalingDefault.SYSTEM_SETTINGS.equals(scalingDefault) && ImageScalingDefault.SYSTEM_SETTINGS.equals(r) &&
			                     ImageScalingDefault.FIT.equals(S);
			
			if (__ == null) {
				__ = new PdfAwareImageInfo(new SvgAwareImageInfo(new MetafileImageInfo(new WebPAwareImageInfo(new ImageInfo(), À == null ? null : À.getEngineVersion()))));
			}
			// The supplied stream is copied to a temp file because the image is read more than
			// once: for the check, for the EXIF copy, and again when it is handed on at the end.
			File tempImage = new FileUtilities.FileCleanupOnFinalize(FileUtilities.createTempFile("dmpop", "imgclone"));
			FileUtilities.streamOut(imageStream, tempImage);
			FileInputStream
			fileInputStream = new FileInputStream(tempImage);
			FileUtilities.close(imageStream);
			try {
				__.setInput(fileInputStream);
				if (!__.check()) {
					log.warn("Unable to get image properties for image at key:" + term.getFullTerm());
					B(term.getFullTerm(), "Unable to get image properties for image", null, new String[] { "Check the image source" }, image
							.getParentSection());
				} else if (Ē && __.checkExifMetadata()) {
					File orientedImage = new FileUtilities.FileCleanupOnFinalize(FileUtilities.createTempFile("dmpop", "imgorientation"));
					FileInputStream imageCopy = new FileInputStream(tempImage);
					FileUtilities.streamOut(imageCopy, orientedImage);
					FileUtilities.close(imageCopy);
					boolean orientedCopy = false;
					try {
						if (ImageUtilities.applyExifOrientation(__, orientedImage)) {
							FileUtilities.close(fileInputStream);
							fileInputStream = new FileInputStream(orientedImage);
							__.setInput(fileInputStream);
							// Checks again on the oriented copy so that width and height are read
							// from it and not from the original.
							if (!__.check()) {
								log.warn("Unable to apply orientation tag for image at key:" + term.getFullTerm());
								B(term.getFullTerm(), "Unable to apply orientation tag for image", null, new String[] { "Check the image source" }, image
										.getParentSection());
							}
							orientedCopy = true;
						}
					} catch (ExifOrientationApplicationException ex) {
						log.warn("Unable to apply orientation tag for image at key:" + term.getFullTerm(), ex);
						B(term.getFullTerm(), "Unable to apply orientation tag for image", null, new String[] { "Check the image source" }, image
								.getParentSection());
					} finally {
						// On success the oriented copy replaces tempImage and the first copy is
						// deleted. Otherwise the oriented copy is discarded.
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
					int originalImageWidth = __.getWidth();
					int originalImageHeight = __.getHeight();
					if (originalImageHeight > 0 && originalImageWidth > 0) {
		
						float newWidthSmall = -1, newWidthLarge = -1, newHeightSmall = -1, newHeightLarge = -1;
						// Taking the smaller of the two ratios keeps the aspect ratio, so neither
						// side exceeds the template box.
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
				FileUtilities.close(fileInputStream); // release underlying file early to allow delete
			}
			InputStream tempStream = new FileInputStreamDeleteFileOnClose(tempImage);
			// For an unsupported type, closing tempStream deletes the copy. A new temp file is
			// registered in its place, and an error is reported.
			if (!__.allowed()) {
				tempStream.close();
				FileUtilities.FileCleanupOnFinalize badImage = new FileUtilities.FileCleanupOnFinalize(FileUtilities.createTempFile("dmpop", "imgclone"));
				tempStream = new FileInputStreamDeleteFileOnClose(badImage);
				log.warn("Image type not supported for image at key:" + term.getFullTerm());
				B(term.getFullTerm(), "Image type not supported", null, new String[] { "Use a different image format" }, image.getParentSection());
			}
			// should this image have a bookmark, and this bookmark isn't to be retained
			if (image.getBookmarkStartEndIdx() > 0 && !ă) {
				¤.skipTo(image.getBookmarkStartEndIdx() + 1);
			}

			// Sub-sections ending before the image tag are populated before the image is written.
			if (image.getSubSections() != null) {
				TemplateSection[] subSecs = image.getSubSections();
				Integer sttSecItIdx = null;
				Integer endSecItIdx = null;

				for (int i = 0; i < subSecs.length; i++) {
					if (subSecs[i].getEndIndex() < image.getImageTagStartIdx()) {
						if (sttSecItIdx == null) {
							sttSecItIdx = i;
						}
						endSecItIdx = i;
					}
					if (sttSecItIdx != null && endSecItIdx != null) {
						A( image.getSubSections() , context, sttSecItIdx.intValue(), endSecItIdx.intValue());
					}
				}
			}
			
			String anchorName = term.getLookupName();
			if (anchorName != null && tempStream != null) {
				_I[] slots = _I.A(image);
				String tombstoneImagePath = A(anchorName);
				String frameName = C(image.getFrameName());
				for (int i = 0; i < slots.length; i++) {
					// Slots with C equal to 0 are ignored. A slot that matches no replacement
					// keeps its original text.
					if (slots[i].C != 0) {
						¤.streamTo(slots[i].C);
						// workout what we are replacing
						if (slots[i].A()) {
							¤.write(tombstoneImagePath.toCharArray());
						} else if (slots[i].C() && frameName != null) {
							¤.write(frameName.toCharArray());
						} else if (calculatedWidth != null && slots[i].B()) {
							¤.write(calculatedWidth.toCharArray());
						} else if (calculatedHeight != null && slots[i].D()) {
							¤.write(calculatedHeight.toCharArray());
						} else {
							¤.streamTo(slots[i].B + 1);
						}
						¤.skipTo(slots[i].B + 1);
					}
				}
				// Ownership of tempStream passes to c. Closing it later deletes the temp file.
				c.addPicture(tombstoneImagePath, tempStream);
				wroteImage = true;
			}
		}
		
		// Sub-sections starting after the image tag are populated afterwards.
		if (image.getSubSections() != null) {
			TemplateSection[] subSecs = image.getSubSections();
			Integer sttSecItIdx = null;
			Integer endSecItIdx = null;
			for (int i = 0; i < subSecs.length; i++) {
				if (subSecs[i].getStartIndex() > image.getImageTagEndIdx()) {
					if (sttSecItIdx == null) {
						sttSecItIdx = i;
					}
					endSecItIdx = i;
				}
				if (sttSecItIdx != null && endSecItIdx != null) {
					A(image.getSubSections(), context, sttSecItIdx.intValue(), endSecItIdx.intValue());
				}
			}
		}

		// is there a bookmark end tag?
		if (image.getBookmarkEndEndIdx() > 0) {
			// copy stream up to the bookmark-end start tag
			// then skip bookmark end tag if required and copy the remainder 
			¤.streamTo(image.getBookmarkEndStartIdx());
			if (!ă) {
				¤.skipTo(image.getBookmarkEndEndIdx() + 1);
			} else {
				¤.streamTo(image.getBookmarkEndEndIdx() + 1);
			}
		} else {
			¤.streamTo(image.getEndIndex() + 1);
		}

		return wroteImage;
	}

	private String A(String anchorName) {
		StringBuffer buff = new StringBuffer(32);
		buff.append("Pictures/");
		// Picture paths are made unique from time, instance hash and a static short counter that
		// wraps from 32767 to -32768. For example, a sum of 1700000000123 and anchor "img" gives
		// "Pictures/1700000000123img".
		buff.append(System.currentTimeMillis() + (long) this.hashCode() + ContentStreamPopulatorObfImpl.ê++);
		buff.append(anchorName);
		String tombstoneImagePath = buff.toString();
		return tombstoneImagePath;
	}

	private String C(String frameNameRoot) {
		if (frameNameRoot == null) {
			return null;
		}
		StringBuffer buff = new StringBuffer(32);
		buff.append(frameNameRoot);
		buff.append("-DM-");
		// Adds a random letter A–Z and a per-instance counter, so "Image1" might become
		// "Image1-DM-Q0".
		buff.append((char) ('A' + Math.random() * 26));
		buff.append(û++);
		return buff.toString();
	}

	private boolean A(TemplateSection section, PopulationContext context) throws IOException {
		boolean imageHasBeenLinked = section instanceof SimpleImageLinkSection;
		// reject image links that are not http or https links
		if (imageHasBeenLinked) {
			ParsedField.NameTerm[] imageLinkNameTerms = section.getParsedFieldDetails().getTerms();
			Object imageLink = A(false, section, imageLinkNameTerms, context, Ú, 1, null);
			if (imageLink != null) {
				String linkAsText = String.valueOf(imageLink).trim();
				if (!linkAsText.isEmpty() && !(linkAsText.startsWith("http://") || linkAsText.startsWith("https://"))) {
					String message = "The Image link must be a http or https link";
					B(section.getParsedFieldDetails().getOriginalFieldText(), message, null, null, section);
					¤.streamTo(section.getEndIndex() + 1); // skip field text
					return false;
				}
			}

		}

		if (section instanceof TemplateField) {
			TemplateField field = (TemplateField) section;
			ParsedField details = field.getParsedFieldDetails();
			// Set-variable fields only update the context and write nothing.
			if (details.isSetVariable()) {
				A(details, context, context, false, section);
				return false;
			}
			ParsedField.NameTerm[] nameTerms = details.getTerms();

			// The link text is skipped before the field resolves, and 555 then moves past the end
			// of the section.
			if (imageHasBeenLinked) { // copy up to the link and skip it
				¤.streamTo(((SimpleImageLinkSection) section).getLinkStartIndex());
				¤.skipTo(((SimpleImageLinkSection) section).getLinkEndIndex() + 1);
			}

			// recursive call to resolve terms to manage a list of list etc
			Object obj = A(field.isContainer(), field, nameTerms, context, U, 0, null);

			if (imageHasBeenLinked) {  // fast forward past the link field
				¤.streamTo(((SimpleImageLinkSection) section).getEndIndex() + 1);
			}
			
			// True only when the resolver returned Boolean.TRUE.
			return Boolean.TRUE.equals(obj);

		} else if (section instanceof SimpleTemplateImage) {

			// image nameTerms can return null here
			ParsedField.NameTerm[] nameTerms = section.getParsedFieldDetails() == null ? null : section.getParsedFieldDetails().getTerms();
			Object obj = A(false, section, nameTerms, context, ß, 0, null);

			return Boolean.TRUE.equals(obj);
		}

		// write any plaintext
		else if (section instanceof SimpleTemplatePlainTextSection) {
			String text = ((SimpleTemplatePlainTextSection) section).getContent();
			¤.write(text.toCharArray());
		}
		return false;
	}

}
