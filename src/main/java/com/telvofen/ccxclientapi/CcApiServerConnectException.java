/*
 * A CcApiException subclass that always carries the message "CcApiServerConnectException",
 * optionally with a passed-in exception.
 */
package com.telvofen.ccxclientapi;

public class CcApiServerConnectException extends CcApiException
{
    public CcApiServerConnectException() {
        super("CcApiServerConnectException");
    }
    public CcApiServerConnectException(Exception except) {
        super("CcApiServerConnectException",except);
    }
}
