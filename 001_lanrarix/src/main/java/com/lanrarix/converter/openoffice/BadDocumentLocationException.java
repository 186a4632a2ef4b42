/*
 * Checked exception, with a message and a cause, for a document whose location the office cannot
 * open.
 */
package com.lanrarix.converter.openoffice;

/**
 * The office cannot open a document at its location.
 */
public class BadDocumentLocationException extends Exception {

  private static final long serialVersionUID = 1L;

  public BadDocumentLocationException(String message, Throwable cause) {
    super(message, cause);
  }
}
