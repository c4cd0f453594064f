package com.telvofen.ccxclientapi;

/**
 * This exception is thrown by the CcApiDocument.process
 * method if the document received from the
 * TelvoFen API server is invalid. This
 * can occur if the connection to the
 * TelvoFen API server fails, the returned
 * document is otherwise corrupt, or the
 * socket read times out.
 */

public class CcApiInvalidDocumentException
extends CcApiException {
  /**
   * CcApiInvalidDocumentException() -- constructor
   */
  public CcApiInvalidDocumentException() {
    super("CcApiInvalidDocumentException");
  }

  /**
   * CcApiInvalidDocumentException() -- constructor which takes an exception as an argument.
   */
  public CcApiInvalidDocumentException(Exception e) {
    // Read failures and conversion errors from the response both arrive here; the underlying
    // exception is available from getCaughtException().
    super("CcApiInvalidDocumentException", e);
  }
}
