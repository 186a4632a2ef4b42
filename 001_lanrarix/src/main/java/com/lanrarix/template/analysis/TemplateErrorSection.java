/*
 * Holds one error as a section whose start and end index are the insertion span given to the
 * constructor; the message, phase and suggestions are fixed there too. getDocText turns a null doc
 * text into an empty string, so callers need no null check.
 */
package com.lanrarix.template.analysis;

/**
 * An error found in the template, with suggestions, placed where the error message is to be
 * written into the output.
 */
public class TemplateErrorSection extends SimpleTemplateSection {

	private final String message;
	private final String phase;
	private final String[] suggestions;
	private final boolean outsideParagraph;
	private String docText;

	public TemplateErrorSection(String message, String phase, String[] suggestions, long insertIdx, long insertEndIdx, boolean outsideParagraph) {
		this.message = message;
		this.phase = phase;
		this.suggestions = suggestions;
		this.outsideParagraph = outsideParagraph;
		setStartIndex(insertIdx);
		setEndIndex(insertEndIdx);
	}

	/**
	 * The template text the error is about (such as the field), or an empty string.
	 */
	public String getDocText() {
		return docText == null ? "" : docText;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Returns the array as given to the constructor, which may be null.
	 */
	public String[] getSuggestions() {
		return suggestions;
	}

	/**
	 * True when the insertion point is not inside a paragraph, so the message needs one.
	 */
	public boolean isOutsideParagraph() {
		return outsideParagraph;
	}
}
