/*
 * Checked exception, with a message and a cause, for a document whose content cannot be read.
 */
package com.lanrarix.converter.openoffice;

/**
 * The office cannot read a document.
 */
public class BadDocumentException extends Exception {

  private static final long serialVersionUID = 1L;

  public BadDocumentException(String message, Throwable cause) {
    super(message, cause);
  }
}
