/*
 * Checked exception, with a message and a cause, for output the office cannot write in the
 * requested format.
 */
package com.lanrarix.converter.openoffice;

/**
 * The office cannot write a document in the asked format.
 */
public class BadFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  public BadFormatException(String message, Throwable cause) {
    super(message, cause);
  }
}
