package com.telvofen.ccxclientapi;

/**
 * This exception is thrown by the CcApiDocument.process()
 * method if there is an error writing to or reading from the server connection.
 */
public class CcApiProcessException
extends CcApiException {
  /**
   * CcApiProcessException() -- constructor
   */
  public CcApiProcessException() {
    super("CcApiProcessException");
  }
  /**
   * CcApiProcessException() -- constructor which takes an Exception as a parameter
   */
  public CcApiProcessException(Exception e) {
    // Wraps IO errors on the header or body exchange; the original is returned by
    // getCaughtException().
    super("CcApiProcessException", e);
  }
}
