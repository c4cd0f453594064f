package com.telvofen.ccxclientapi;

/**
 * <p>
 * This exception is thrown when an attempt is made to set an invalid value,
 * for example a null amount, currency or precision in CcApiMoney or CcApiNumeric.
 * </p>
 *
 * @see         CcApiMoney#setValue
 * @see         CcApiNumeric#setValue
 */

public class CcApiBadValueException
extends CcApiException {
  /**
   * CcApiBadValueException() -- constructor
   */
  public CcApiBadValueException() {
    super("CcApiBadValueException");
  }
  /**
   * CcApiBadValueException() -- constructor which takes an exception as an argument.
   */
  public CcApiBadValueException(Exception e) {
    // The wrapped exception is kept for getCaughtException(); the message stays the bundle key,
    // not the cause's text.
    super("CcApiBadValueException", e);
  }
}
