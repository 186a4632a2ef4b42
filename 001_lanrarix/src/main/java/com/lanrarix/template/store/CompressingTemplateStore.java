/*
 * Wraps another TemplateStore, gzipping only the working form on the way in and inflating it on
 * the way out. Originals, thumbnails, analyses and every other call pass straight through. Storing
 * holds the whole compressed working form in memory before handing it on. Fetching peeks at the
 * first two bytes, so a working form stored without compression is still read.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.SimpleTemplate;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps the working form of each template compressed (gzip) in the store it wraps, and inflates
 * it again when the template is fetched. Originals, and a template stored without a working form
 * (a static PDF), are kept as given; a fetched working form that isn't gzip data is handed back
 * as it is. Every other call passes through.
 */
public class CompressingTemplateStore implements TemplateStore {

	private final TemplateStore delegate;

	public CompressingTemplateStore(TemplateStore delegate) {
		this.delegate = delegate;
	}

	public Template getTemplate(TemplateIdentifier templateId)
			throws IOException, TemplateNotFoundException, TemplateStoreException {
		// The returned template copies the id, analysis and details of the fetched one and
		// replaces only its stream.
		Template t = delegate.getTemplate(templateId);
		SimpleTemplate inflated = new SimpleTemplate();
		inflated.setId(t.getId());
		inflated.setAnalysis(t.getAnalysis());
		inflated.setDetails(t.getDetails());
		// On success the fetched template stays open, because the returned stream reads from its
		// stream; on failure it is cleaned up here, since nothing else holds it.
		boolean ok = false;
		try {
			inflated.setInputStream(inflate(t.getInputStream()));
			ok = true;
		} finally {
			if (!ok) {
				t.cleanup();
			}
		}
		return inflated;
	}

	/**
	 * @return the stream inflated when it starts with the gzip magic number, else as it is
	 */
	private static InputStream inflate(InputStream in) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(in);
		// The mark lets reset push the two peeked bytes back, so the returned stream still starts
		// at the first byte.
		bin.mark(2);
		int b1 = bin.read();
		int b2 = bin.read();
		bin.reset();
		// Gzip data begins with 0x1f then 0x8b, the low and high bytes of GZIP_MAGIC. A stream
		// shorter than two bytes makes read return -1 and is returned as it is.
		if (b1 == (GZIPInputStream.GZIP_MAGIC & 0xff) && b2 == (GZIPInputStream.GZIP_MAGIC >> 8)) {
			return new GZIPInputStream(bin);
		}
		return bin;
	}

	public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
			Long origTemplateLastModified, InputStream workingTemplateSource, TemplateAnalysis analysis,
			InputStream thumbnail, boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix,
			String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertyOverrides)
			throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
		InputStream working = workingTemplateSource;
		// A null working form, as for a static PDF, is passed on as null and is not compressed.
		if (working != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bytes);
			FileUtilities.streamOut(workingTemplateSource, gz, new byte[8192]);
			// Closing the gzip stream writes its trailer; without that the stored bytes would not
			// inflate completely.
			gz.close();
			working = new ByteArrayInputStream(bytes.toByteArray());
		}
		return delegate.storeTemplate(templateId, origTemplateSource, origTemplateLastModified, working, analysis,
				thumbnail, overwrite, templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix,
				allowPaddedFields, propertyOverrides);
	}

	public TemplateDetails[] findByContext(TemplateContext context, boolean includeSubContexts)
			throws IOException, TemplateStoreException {
		return delegate.findByContext(context, includeSubContexts);
	}

	public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException {
		return delegate.getOriginalTemplate(templateId);
	}

	public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId)
			throws IOException, TemplateNotFoundException, TemplateStoreException {
		return delegate.getTemplateAnalysis(templateId);
	}

	public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException {
		return delegate.getTemplateStoredTime(templateId);
	}

	public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
		delegate.deleteTemplate(templateId);
	}

	public void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException {
		delegate.deleteTemplates(context, includeSubContexts);
	}

	public void deleteAll() throws TemplateStoreException {
		delegate.deleteAll();
	}
}
