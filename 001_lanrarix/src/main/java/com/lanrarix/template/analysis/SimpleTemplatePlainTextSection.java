/*
 * Holds fixed text and an insertion flag; the one-argument constructor sets insertion to true.
 */
package com.lanrarix.template.analysis;

/**
 * Text written into the output at this section's start.
 */
public class SimpleTemplatePlainTextSection extends SimpleTemplateSection {

	private final String content;
	/**
	 * Only content has a getter; the insertion flag is not read anywhere in this class.
	 */
	private final boolean insertion;

	public SimpleTemplatePlainTextSection(String content) {
		this(content, true);
	}

	/**
	 * @param insertion true when the text is written at an empty insertion point rather than in
	 *            place of the template text
	 */
	public SimpleTemplatePlainTextSection(String content, boolean insertion) {
		this.content = content;
		this.insertion = insertion;
	}

	public String getContent() {
		return content;
	}
}
