package com.telvofen.ccxclientapi;

/**
 * This exception is thrown when a key or entity name is missing or invalid.
 * For example, this exception is thrown by the CcApiDocument.writeTo(Writer, String) method
 * if the entity name is null.
 */
public class CcApiBadKeyException
extends CcApiException {
  /**
   * CcApiBadKeyException() -- constructor
   */
  public CcApiBadKeyException() {
    // This message is a key into CcApiExceptionBundle, so it must match an entry there or
    // getMessage() fails.
    super("CcApiBadKeyException");
  }

  /**
   * CcApiBadKeyException() -- constructor which takes an exception as an argument.
   */
  public CcApiBadKeyException(Exception e) {
    super("CcApiBadKeyException", e);
  }
}
