/*
 * A CcApiException subclass carrying the fixed message "CcApiWriterException", with or without a
 * wrapped exception; the writeTo methods raise it.
 */
package com.telvofen.ccxclientapi;

public class CcApiWriterException extends CcApiException
{
    public CcApiWriterException() {
        super("CcApiWriterException");
    }
    public CcApiWriterException(Exception except) {
        super("CcApiWriterException",except);
    }
}
