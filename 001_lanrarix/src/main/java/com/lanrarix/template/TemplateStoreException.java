/*
 * Every constructor passes through the three-argument one. Only that constructor can set the
 * analysis-corrupt flag; all the others leave it false.
 */
package com.lanrarix.template;

/**
 * A failure of a template store. When the stored analysis of a template can't be read back,
 * the exception is flagged as an analysis-corrupt error, so that the caller can store the
 * template again from its original.
 */
public class TemplateStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	private final boolean analysisCorruptError;

	public TemplateStoreException(String message) {
		this(message, null, false);
	}

	public TemplateStoreException(Throwable cause) {
		// The message is cause.toString(), which includes the cause's class name as well as its
		// message. A null cause gives a null message.
		this(cause == null ? null : cause.toString(), cause, false);
	}

	public TemplateStoreException(String message, Throwable cause) {
		this(message, cause, false);
	}

	public TemplateStoreException(String message, Throwable cause, boolean analysisCorruptError) {
		super(message, cause);
		this.analysisCorruptError = analysisCorruptError;
	}

	/**
	 * @return true when the stored analysis of the template could not be read
	 */
	public boolean isAnalysisCorruptError() {
		return analysisCorruptError;
	}
}
