package com.lanrarix.webserver.launch;

/** Exception thrown if error in parameters, including those from command line. */
public class TornadoParamsException extends Exception {

  /**
   * Carries only a message, with no chained cause.
   */
  public TornadoParamsException(String message) {
    super(message);
  }
}
