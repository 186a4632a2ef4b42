package com.lanrarix.template.store;

import com.lanrarix.document.ExternalResourcePermissions;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.TemplateValidationResult;
import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Placeholder for the analysis step (step 4), which converts a template to ODT before it stores
 * it: until then the original is stored as its own working form, unconverted.
 */
public final class StoreHelper {

	private StoreHelper() {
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

	public static TemplateDetails storeTemplate(TemplateIdentifier id, InputStream template, Long lastModified,
			boolean overwrite, boolean templateErrorsFatal, TemplateStore store,
			ExternalResourcePermissions permissions)
			throws IOException, TemplateStoreException, ConversionException, NoConvertersRunningException {
		File copy = FileUtilities.createTempFile("store", ".tmp");
		InputStream original = null;
		InputStream working = null;
		try {
			FileUtilities.storeToFile(template, copy);
			original = new FileInputStream(copy);
			working = new FileInputStream(copy);
			return store.storeTemplate(id, original, lastModified, working, null, null, overwrite,
					templateErrorsFatal, null, null, true, null);
		} finally {
			FileUtilities.close(original);
			FileUtilities.close(working);
			FileUtilities.delete(copy);
		}
	}

	public static TemplateValidationResult validateTemplate(InputStream template,
			ExternalResourcePermissions permissions) throws TemplateStoreException {
		throw new TemplateStoreException("Template validation comes with the analysis step");
	}
}
