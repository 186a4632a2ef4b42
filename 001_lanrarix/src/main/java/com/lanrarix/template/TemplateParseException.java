/*
 * Checked exception with two families of constructors. The suggestion forms set suggestions, an
 * insertion index and an outside-paragraph flag. The assertion and cause forms leave those at
 * null, 0 and false. The assertion flag can be set only through the (String, boolean) constructor.
 */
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
	private final boolean assertionFailure;

	public TemplateParseException(String message) {
		this(message, null, 0, false);
	}

	public TemplateParseException(String message, String[] suggestions) {
		this(message, suggestions, 0, false);
	}

	public TemplateParseException(String message, String[] suggestions, long errorInsertionIndex) {
		this(message, suggestions, errorInsertionIndex, false);
	}

	/**
	 * The full suggestion form, which every shorter suggestion constructor calls; assertionFailure
	 * is false on this path.
	 */
	public TemplateParseException(String message, String[] suggestions, long errorInsertionIndex, boolean outsideParagraph) {
		super(message);
		this.suggestions = suggestions;
		this.errorInsertionIndex = errorInsertionIndex;
		this.outsideParagraph = outsideParagraph;
		this.assertionFailure = false;
	}

	/**
	 * @param assertionFailure true when the template's own assertion (an expression) failed, so
	 *            the message is the template author's
	 */
	public TemplateParseException(String message, boolean assertionFailure) {
		super(message);
		this.suggestions = null;
		this.errorInsertionIndex = 0;
		this.outsideParagraph = false;
		this.assertionFailure = assertionFailure;
	}

	/**
	 * Takes the cause's message as its own, or null when cause is null. The cause itself is kept
	 * through super(message, cause).
	 */
	public TemplateParseException(Throwable cause) {
		this(cause == null ? null : cause.getMessage(), cause);
	}

	public TemplateParseException(String message, Throwable cause) {
		super(message, cause);
		this.suggestions = null;
		this.errorInsertionIndex = 0;
		this.outsideParagraph = false;
		this.assertionFailure = false;
	}

	/**
	 * Returns the stored array itself, not a copy. It is null for constructors that take no
	 * suggestions.
	 */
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

	public boolean isAssertionFailure() {
		return assertionFailure;
	}
}
