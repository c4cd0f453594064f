package com.telvofen.ccxclientapi;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This is the TelvoFen Java API exception class.
 * <p>
 * <strong>Note:</strong> A TelvoFen Java API user would never construct this
 * exception itself, but would handle TelvoFen Java API exceptions if and when they
 * occur in use of the API.
 * </p>
 * <p>
 * This class defines a TelvoFen-specific exception.
 * This class is used as a superclass of TelvoFen Java API exceptions.
 * <strong>A user may choose to handle all
 * TelvoFen API exceptions using this single class.</strong>
 * For example, a user may construct a <code>try</code>-<code>catch</code>
 * block for CcApiExceptions as follows:
 * </p>
 * <pre>
 * try {
 *   [user code segment]
 * } catch(CcApiException e) {
 *   String message = e.getLocalizedMessage();
 * }
 * </pre>
 * <p>
 * Refer to java.util.ResourceBundle for more information about localization and
 * internationalization.
 * </p>
 *
 * @see         CcApiServerConnectException
 * @see         CcApiInvalidDocumentException
 * @see         CcApiProcessException
 * @see         CcApiBadPortException
 * @see         CcApiBadHostException
 * @see         CcApiBadKeyException
 * @see         CcApiBadValueException
 * @see         CcApiWriterException
 * @see         java.util.ResourceBundle
 */

public class CcApiException
extends Exception {

  /**
   * Kept here rather than passed to Exception, so the cause is read through getCaughtException(),
   * not getCause().
   */
  private Exception cause = null;

  /**
   * CcApiException() -- constructor which takes a String, which it passes to super.
   */
  public CcApiException(String arg) {
    super(arg);
  }

  /**
   * CcApiException() -- constructor which takes a message and the Exception that caused this one.
   */
  public CcApiException(String msg, Exception e) {
    super(msg);
    cause = e;
  }

  /**
   * getCaughtException() -- returns the exception that caused this one.
   * @return an Exception; the exception that was responsible for this
   */
  public Exception getCaughtException() {
    return(cause);
  }

  /**
   * getLocalizedMessage() -- looks up the message in the CcApiExceptionBundle for the given locale.
   */
  public String getLocalizedMessage(Locale locale) {
    ResourceBundle messages = ResourceBundle.getBundle
      ("CcApiExceptionBundle", locale);
    // The constructor's message is the lookup key. super.getMessage() avoids recursing into the
    // overridden getMessage(). A missing bundle or key throws MissingResourceException.
    return(messages.getString(super.getMessage()));
  }

  /**
   * getMessage() -- returns the message localized for the default locale.
   */
  public String getMessage() {
    // Every message, including the one shown by toString() and stack traces, goes through the
    // bundle for the default locale.
    return(this.getLocalizedMessage(Locale.getDefault()));
  }

}
