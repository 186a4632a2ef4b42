/*
 * Checks a template's exploded parts before analysis and changes none of them. Too few parts
 * raises a TemplateParseException with advice to save the template again, and a part missing on
 * disk raises an IOException.
 */
package com.lanrarix.template.store.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * The step before analysis in which the exploded parts of a template may be rewritten. The parts
 * written by the converter are taken as they are; this checks that the parts the analysis reads
 * (content, styles and manifest, in that order) are all present.
 */
public class TemplatePreProcessor {

	private static final Logger LOG = LogManager.getLogger(TemplatePreProcessor.class);

	private static final int PARTS_ANALYSED = 3;

	public TemplatePreProcessor() {
	}

	public void preProcess(ODFAnalyzingStore.ExplodedFileSet files) throws IOException, TemplateParseException {
		File[] parts = files.getFiles();
		// the zip of remaining entries is always last
		if (parts.length - 1 < PARTS_ANALYSED) {
			throw new TemplateParseException("The template is not a complete ODF document (content, styles and manifest are needed)",
					new String[]{"Save the template again as a text document (odt, docx or doc)"});
		}
		// Every entry is checked, the zip included. A null entry shows as "null" in the message.
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null || !parts[i].isFile()) {
				throw new IOException("Template part missing: " + parts[i]);
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Template parts ready for analysis: " + parts.length);
		}
	}
}
