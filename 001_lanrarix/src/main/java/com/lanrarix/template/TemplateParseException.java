package com.lanrarix.template;

/**
 * A template could not be understood: a field is malformed, sections do not match, and so on.
 * It carries suggestions for the template author and, where known, the position in the template
 * where the error should be reported.
 */
public class TemplateParseException extends Exception {

	private final String[] suggestions;
	private final long errorInsertionIndex;
	private final boolean outsideParagraph;

	public TemplateParseException(String message) {
		this(message, null, 0, false);
	}

	public TemplateParseException(String message, String[] suggestions) {
		this(message, suggestions, 0, false);
	}

	public TemplateParseException(String message, String[] suggestions, long errorInsertionIndex) {
		this(message, suggestions, errorInsertionIndex, false);
	}

	public TemplateParseException(String message, String[] suggestions, long errorInsertionIndex, boolean outsideParagraph) {
		super(message);
		this.suggestions = suggestions;
		this.errorInsertionIndex = errorInsertionIndex;
		this.outsideParagraph = outsideParagraph;
	}

	public TemplateParseException(Throwable cause) {
		this(cause == null ? null : cause.getMessage(), cause);
	}

	public TemplateParseException(String message, Throwable cause) {
		super(message, cause);
		this.suggestions = null;
		this.errorInsertionIndex = 0;
		this.outsideParagraph = false;
	}

	public String[] getSuggestions() {
		return suggestions;
	}

	/**
	 * The template position where the error belongs; 0 when not known.
	 */
	public long getErrorInsertionIndex() {
		return errorInsertionIndex;
	}

	public boolean isOutsideParagraph() {
		return outsideParagraph;
	}
}
