/*
 * Entry points for storing a template file or stream; every overload ends in the stream version.
 * That version copies the input to a temp file, detects the format from its content, converts
 * anything that is neither ODT nor PDF to ODT, and passes the original and working streams to the
 * store. Streams and temp files are released in finally whether the store succeeds or fails.
 * validateTemplate runs the same detection without storing anything.
 */
package com.lanrarix.template.store;

import com.lanrarix.document.ExternalResourcePermissions;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.TemplateValidationResult;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stores templates: an ODT (or OTT) is stored as it is, a static PDF as a PDF, and a DOC, DOCX or
 * RTF is first turned into ODT by the converter. The original is always stored beside the working
 * form. The format is found from the content, not from the file name.
 */
public final class StoreHelper {

	private static final String ODF_TEXT_MIMETYPE = "application/vnd.oasis.opendocument.text";

	private StoreHelper() {
	}

	public static TemplateDetails storeTemplate(String name, File template, TemplateStore store)
			throws IOException, TemplateStoreException, ConversionException, NoConvertersRunningException {
		// A plain name is stored at the root context.
		return storeTemplate(new TemplateIdentifier(name), template, store);
	}

	public static TemplateDetails storeTemplate(TemplateIdentifier id, File template, TemplateStore store)
			throws IOException, TemplateStoreException, ConversionException, NoConvertersRunningException {
		return storeTemplate(id, template, store, null);
	}

	public static TemplateDetails storeTemplate(TemplateIdentifier id, File template, TemplateStore store,
			ExternalResourcePermissions permissions)
			throws IOException, TemplateStoreException, ConversionException, NoConvertersRunningException {
		InputStream in = new FileInputStream(template);
		try {
			// Overwrite is always true here, whether template errors are fatal follows the factory
			// setting, and the file's modification time is kept with the original.
			return storeTemplate(id, in, Long.valueOf(template.lastModified()), true,
					TemplateStoreFactory.isTemplateErrorsFatal(), store, permissions);
		} finally {
			FileUtilities.close(in);
		}
	}

	public static TemplateDetails storeTemplate(TemplateIdentifier id, File template, boolean overwrite,
			boolean templateErrorsFatal, TemplateStore store, ExternalResourcePermissions permissions)
			throws IOException, ConversionException, ConverterPoolException, TemplateStoreException,
			NoConvertersRunningException {
		InputStream in = new FileInputStream(template);
		try {
			return storeTemplate(id, in, Long.valueOf(template.lastModified()), overwrite, templateErrorsFatal, store,
					permissions);
		} finally {
			FileUtilities.close(in);
		}
	}

	/**
	 * Stores the template read from the stream.
	 *
	 * @param lastModified the time of the original, kept with it; may be null
	 */
	public static TemplateDetails storeTemplate(TemplateIdentifier id, InputStream template, Long lastModified,
			boolean overwrite, boolean templateErrorsFatal, TemplateStore store,
			ExternalResourcePermissions permissions)
			throws IOException, TemplateStoreException, ConversionException, NoConvertersRunningException {
		// The input is copied to a temp file because detection may read it twice and the store
		// reads it again as the original.
		File copy = FileUtilities.createTempFile("store", ".tmp");
		File converted = null;
		InputStream original = null;
		InputStream working = null;
		try {
			FileUtilities.storeToFile(template, copy);
			ODFTemplateAnalysis sourceAnalysis = new ODFTemplateAnalysis();
			Format format = detect(copy);
			File workingFile;
			// A PDF has no working form: only the original is stored, and the analysis is flagged
			// as PDF.
			if (format == Format.PDF) {
				sourceAnalysis.setIsPdf(true);
				workingFile = null;
			} else if (format == Format.ODT) {
				// An ODT or OTT is its own working form, so the same temp file is opened twice,
				// once as the original and once as the working form.
				workingFile = copy;
			} else {
				// Only DOCX, DOC and RTF reach here; the extension tells the converter which
				// format it is given.
				converted = TemplateConverter.toODT(copy, format.extension, permissions, sourceAnalysis);
				workingFile = converted;
			}
			original = new FileInputStream(copy);
			working = workingFile == null ? null : new FileInputStream(workingFile);
			// The thumbnail and property overrides are always null from here, and the field marker
			// settings come from the factory.
			return store.storeTemplate(id, original, lastModified, working, sourceAnalysis, null, overwrite,
					templateErrorsFatal, TemplateStoreFactory.getPlainTextFieldPrefix(),
					TemplateStoreFactory.getPlainTextFieldSuffix(), TemplateStoreFactory.getAllowPaddedFields(), null);
		} finally {
			// Streams are closed before their files are deleted.
			FileUtilities.close(original);
			FileUtilities.close(working);
			FileUtilities.delete(copy);
			FileUtilities.delete(converted);
		}
	}

	/**
	 * Checks that the template can be stored: its format is known.
	 */
	public static TemplateValidationResult validateTemplate(InputStream template,
			ExternalResourcePermissions permissions) throws TemplateStoreException {
		File copy = null;
		try {
			copy = FileUtilities.createTempFile("validate", ".tmp");
			FileUtilities.storeToFile(template, copy);
			// An unsupported format also comes out of detect as an IOException and is reported as
			// a TemplateStoreException.
			detect(copy);
			return new TemplateValidationResult();
		} catch (IOException e) {
			throw new TemplateStoreException("Unable to read the template", e);
		} finally {
			FileUtilities.delete(copy);
		}
	}

	/**
	 * The formats a template may come in.
	 */
	enum Format {
		ODT("odt"), PDF("pdf"), DOCX("docx"), DOC("doc"), RTF("rtf");

		final String extension;

		Format(String extension) {
			this.extension = extension;
		}
	}

	/**
	 * Finds the format from the first bytes (and, for zip files, the entries).
	 */
	static Format detect(File file) throws IOException {
		// At most eight leading bytes are read, and each check tests the length first, so a short
		// or empty file falls through to the error.
		byte[] head = FileUtilities.readPartial(file, 8);
		if (head.length >= 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') {
			return Format.PDF;
		}
		if (head.length >= 5 && head[0] == '{' && head[1] == '\\' && head[2] == 'r' && head[3] == 't' && head[4] == 'f') {
			return Format.RTF;
		}
		// These four leading bytes mark a DOC file.
		if (head.length >= 4 && (head[0] & 0xff) == 0xD0 && (head[1] & 0xff) == 0xCF && (head[2] & 0xff) == 0x11 && (head[3] & 0xff) == 0xE0) {
			return Format.DOC;
		}
		// A leading PK marks a zip. Its entries are walked until one of them decides the format,
		// so whichever of the two deciding entries comes first wins.
		if (head.length >= 2 && head[0] == 'P' && head[1] == 'K') {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					if ("mimetype".equals(entry.getName())) {
						String mime = new String(zip.readAllBytes(), "US-ASCII").trim();
						// startsWith also accepts a longer mimetype such as
						// application/vnd.oasis.opendocument.text-template (OTT); other ODF
						// mimetypes don't match, and the walk goes on.
						if (mime.startsWith(ODF_TEXT_MIMETYPE)) {
							return Format.ODT;
						}
					} else if ("word/document.xml".equals(entry.getName())) {
						return Format.DOCX;
					}
				}
			} finally {
				FileUtilities.close(zip);
			}
		}
		// Reached for any unknown head, and for a zip with neither deciding entry.
		throw new IOException("Unsupported template format: only odt, docx, doc, rtf and pdf templates can be stored");
	}
}
