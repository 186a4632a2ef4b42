/*
 * Checked exception for an office engine that failed or cannot be reached, with or without a
 * cause.
 */
package com.lanrarix.converter.openoffice;

/**
 * The office engine failed or cannot be reached.
 */
public class ServiceUnavailableException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServiceUnavailableException(String message) {
    super(message);
  }

  public ServiceUnavailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
