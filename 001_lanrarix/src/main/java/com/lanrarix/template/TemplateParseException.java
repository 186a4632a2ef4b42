package com.lanrarix.template;

/**
 * A template's content could not be parsed.
 */
public class TemplateParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
