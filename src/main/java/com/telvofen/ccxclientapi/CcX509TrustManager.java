package com.telvofen.ccxclientapi;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the SSL connection to the TelvoFen API server.
 * The server's certificate chain is checked against the JVM's trust store:
 * its default one, or the one that javax.net.ssl.trustStore names.
 */
class CcX509TrustManager
implements X509TrustManager {

  /**
   * checkClientTrusted() -- accepts the client certificate chain.
   */
  public void checkClientTrusted(X509Certificate[] chain, String authType) {
  }

  /**
   * checkServerTrusted() -- checks the certificate chain the server presents against the trust store.
   */
  public void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException {
    try {
      // The factory is built on every check, so a trust store named by system properties after an
      // earlier connection still takes effect.
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore loads the JVM's default trust store, or the one that
      // javax.net.ssl.trustStore names.
      factory.init((KeyStore)null);
      ((X509TrustManager)factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
    }
    catch (NoSuchAlgorithmException exception) {
      // Only CertificateException may leave this method, so setup failures are wrapped and the
      // handshake fails.
      throw new CertificateException(exception);
    }
    catch (KeyStoreException exception) {
      throw new CertificateException(exception);
    }
  }

  /**
   * getAcceptedIssuers() -- returns an empty array: no issuer is named.
   */
  public X509Certificate[] getAcceptedIssuers() {
    return(new X509Certificate[0]);
  }
}
