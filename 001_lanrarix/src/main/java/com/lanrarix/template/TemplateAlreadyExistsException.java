/*
 * A subtype of TemplateStoreException, so handlers of general store failures also catch it. It
 * carries only a message.
 */
package com.lanrarix.template;

/**
 * A template is already stored under the identifier, and overwriting was not asked for.
 */
public class TemplateAlreadyExistsException extends TemplateStoreException {

	private static final long serialVersionUID = 1L;

	public TemplateAlreadyExistsException(String message) {
		super(message);
	}
}
