/*
 * Runs one convert-only job through the converter pool to turn a DOC, DOCX or RTF file into ODT.
 * It then copies the result's font, sensitivity-label and external-converter facts into the
 * analysis the caller passes in.
 */
package com.lanrarix.template.store;

import com.lanrarix.document.ExternalResourcePermissions;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConversionSettingsHelper;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.FileUtilities;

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
		// the office is told the format by the file's extension too
		File named = FileUtilities.createTempFile("dmt", "." + extension);
		// The collection holds the single input file for the pool and is cleaned up in finally
		// along with the named copy; the returned ODT file is left for the caller.
		PopulatedFilesCollection files = new PopulatedFilesCollection();
		try {
			FileUtilities.copyFile(template, named);
			files.add(null, named, false, true, null, null, null, null);
			ConversionInstruction ci = new ConversionInstruction();
			ci.setConversionFormats(new ConversionFormat[] { ConversionFormat.FORMAT_ODT });
			ci.setConvertOnly(true);
			// The default conversion settings are used, not settings for this template.
			BasicDocument odt = ConverterPool.convert(files, ci, ConversionSettingsHelper.getDefaultConversionSettings());
			sourceAnalysis.setFontInfo(odt.getFontInfo());
			sourceAnalysis.setSensitivityLabelInfo(odt.getSensitivityLabelInfo());
			sourceAnalysis.setProcessedWithExternalConverter(odt.isProcessedByExternalConverter());
			return odt.getFile();
		} finally {
			files.cleanup();
			FileUtilities.delete(named);
		}
	}
}
