/*
 * Extends the identifier, so details can be passed wherever an identifier is expected. The
 * constructor copies the name and context out of the given id and does not keep the id itself. The
 * original and the working copy each keep their own size and last-modified time.
 */
package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;

import java.io.File;

/**
 * What a store knows about a stored template: its identifier, the size and time of the original
 * and of the working copy, its analysis and its thumbnail file.
 */
public class TemplateDetails extends TemplateIdentifier {

	private static final long serialVersionUID = 1L;

	private final long originalSize;
	private final long originalLastModified;
	private final long workingSize;
	private final long workingLastModified;
	private final TemplateAnalysis analysis;
	private final File thumbnail;

	public TemplateDetails(TemplateIdentifier id, long originalSize, long originalLastModified,
			long workingSize, long workingLastModified, TemplateAnalysis analysis, File thumbnail) {
		// id must not be null; its name and context become this object's identity.
		super(id.getName(), id.getContext());
		this.originalSize = originalSize;
		this.originalLastModified = originalLastModified;
		this.workingSize = workingSize;
		this.workingLastModified = workingLastModified;
		this.analysis = analysis;
		this.thumbnail = thumbnail;
	}

	public long getOriginalLastModified() {
		return originalLastModified;
	}
}
