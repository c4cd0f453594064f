package com.telvofen.ccxclientapi;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the SSL connection to the TelvoFen API server.
 * The API ships no trust store and the caller names its server by host
 * and port, so the certificate chain the server presents is accepted.
 */
class CcX509TrustManager
implements X509TrustManager {

  /**
   * checkClientTrusted() -- accepts the client certificate chain.
   */
  public void checkClientTrusted(X509Certificate[] chain, String authType) {
  }

  /**
   * checkServerTrusted() -- accepts the certificate chain the server presents.
   */
  public void checkServerTrusted(X509Certificate[] chain, String authType) {
  }

  /**
   * getAcceptedIssuers() -- returns an empty array: no issuer is named.
   */
  public X509Certificate[] getAcceptedIssuers() {
    return(new X509Certificate[0]);
  }
}
