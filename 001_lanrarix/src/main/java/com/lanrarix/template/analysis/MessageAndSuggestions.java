package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * An error message with the suggestions that go with it.
 */
public class MessageAndSuggestions implements Serializable {

	private final String message;
	private final String[] suggestions;

	public MessageAndSuggestions(String message, String[] suggestions) {
		this.message = message;
		this.suggestions = suggestions;
	}

	public String getMessage() {
		return message;
	}
}
