package com.telvofen.ccxclientapi;

/**
 *  This exception is thrown by the CcApiDocument.setHost(),
 *  CcApiDocument.process() and CcApiDocument.process(String, short, boolean)
 *  methods when the host string is null.
 */

public class CcApiBadHostException
extends CcApiException {
  /**
   * CcApiBadHostException() -- default constructor
   */
  public CcApiBadHostException() {
    // The class name doubles as the resource key that CcApiException looks up for the message
    // text.
    super("CcApiBadHostException");
  }
  /**
   * CcApiBadHostException() -- constructor which takes an exception as an argument.
   * @param e the exception that caused this one.
   */
  public CcApiBadHostException(Exception e) {
    super("CcApiBadHostException", e);
  }
}
