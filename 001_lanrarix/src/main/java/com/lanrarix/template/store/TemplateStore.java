/*
 * Contract that every template store implements, keyed by TemplateIdentifier and grouped by
 * TemplateContext. The caching and compressing stores each take another TemplateStore and forward
 * calls to it, so they can be stacked in front of a store that does the keeping. A template is
 * fetched with an open stream that the caller releases, while the analysis, stored time and
 * original can be fetched on their own without opening the working form.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps templates by identifier: each one's original, its working form, its analysis and its
 * thumbnail.
 */
public interface TemplateStore {

	/**
	 * @return the template with an open stream on its working form; the caller must clean it up
	 */
	Template getTemplate(TemplateIdentifier templateId)
			throws IOException, TemplateNotFoundException, TemplateStoreException;

	/**
	 * Stores a template.
	 *
	 * @param origTemplateSource the original file's bytes
	 * @param origTemplateLastModified the original's time (epoch ms), or null
	 * @param workingTemplateSource the working form; null when the original itself is worked
	 *            with (a static PDF)
	 * @param analysis the template's analysis, kept and handed back
	 * @param thumbnail a PNG image, or null
	 * @param overwrite replace a template stored under the identifier, else refuse with
	 *            {@link TemplateAlreadyExistsException}
	 * @param templateErrorsFatal refuse a template whose analysis finds errors
	 * @param plainTextFieldPrefix the marker opening a plain-text field (null: none)
	 * @param plainTextFieldSuffix the marker closing a plain-text field (null: none)
	 * @param allowPaddedFields accept field names padded with spaces
	 * @param propertyOverrides settings that override the engine's for this template (null: none)
	 */
	TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
			Long origTemplateLastModified, InputStream workingTemplateSource, TemplateAnalysis analysis,
			InputStream thumbnail, boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix,
			String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertyOverrides)
			throws IOException, TemplateAlreadyExistsException, TemplateStoreException;

	/**
	 * Both wrapping stores pass this straight through, so the details come from the innermost
	 * store.
	 */
	TemplateDetails[] findByContext(TemplateContext context, boolean includeSubContexts)
			throws IOException, TemplateStoreException;

	/**
	 * @return a stream on the original as stored; the caller must close it
	 */
	InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException;

	/**
	 * @return the stored analysis, or null when none was stored
	 */
	TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId)
			throws IOException, TemplateNotFoundException, TemplateStoreException;

	/**
	 * @return when the template was stored, or -1 when the store has no such template
	 */
	long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException;

	/**
	 * CachingTemplateStore drops its entry for the identifier before forwarding the delete.
	 */
	void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException;

	/**
	 * CachingTemplateStore clears its whole cache before forwarding this, whatever the context.
	 */
	void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException;

	/**
	 * CachingTemplateStore also clears its whole cache before forwarding this.
	 */
	void deleteAll() throws TemplateStoreException;
}
