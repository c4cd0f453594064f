package com.telvofen.ccxclientapi;

/**
 * This exception is thrown by the CcApiDocument.setPort() and CcApiDocument.process()
 * methods when the port is set to an invalid value (0).
 */

public class CcApiBadPortException
extends CcApiException {
  /**
   * CcApiBadPortException() -- constructor
   */
  public CcApiBadPortException() {
    // Port 0 is the unset default, so process() raises this until setPort() is given a nonzero
    // port.
    super("CcApiBadPortException");
  }
  /**
   * CcApiBadPortException() -- constructor which takes an exception as an argument.
   */
  public CcApiBadPortException(Exception e) {
    super("CcApiBadPortException", e);
  }
}
