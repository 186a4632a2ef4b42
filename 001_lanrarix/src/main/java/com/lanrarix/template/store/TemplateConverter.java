package com.lanrarix.template.store;

import com.lanrarix.document.ExternalResourcePermissions;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;

import java.io.File;
import java.io.IOException;

/**
 * Turns a DOC, DOCX or RTF template into ODT through the converter pool before it is stored.
 */
final class TemplateConverter {

	private TemplateConverter() {
	}

	/**
	 * Converts the file (of the given format, named by its extension) to a new ODT file, which the
	 * caller deletes. What the conversion learns of the template goes into the source analysis.
	 */
	static File toODT(File template, String extension, ExternalResourcePermissions permissions, ODFTemplateAnalysis sourceAnalysis)
			throws IOException, ConversionException, NoConvertersRunningException {
		// the converter pool comes with the conversion step; until then no converter is running
		throw new NoConvertersRunningException();
	}
}
