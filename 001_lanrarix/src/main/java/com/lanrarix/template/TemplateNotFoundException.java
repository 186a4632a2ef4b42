/*
 * A TemplateStoreException subtype that is never flagged analysis-corrupt, because both
 * constructors reach the parent's forms that pass false. The two-argument form keeps the
 * underlying failure as its cause.
 */
package com.lanrarix.template;

/**
 * The store holds no template under the given identifier.
 */
public class TemplateNotFoundException extends TemplateStoreException {

	private static final long serialVersionUID = 1L;

	public TemplateNotFoundException(String message) {
		super(message);
	}

	public TemplateNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
