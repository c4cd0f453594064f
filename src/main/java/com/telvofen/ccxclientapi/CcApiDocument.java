package com.telvofen.ccxclientapi;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class represents a TelvoFen API document that can be sent
 * to a TelvoFen API server for processing.
 */
public class CcApiDocument
extends CcApiRecord {
  /**
   * setHost() rejects only null, and process() checks null again before connecting.
   */
  private String    host       = "";
  /**
   * 0 means unset. setPort() refuses it, and process() throws CcApiBadPortException while it
   * remains.
   */
  private short     port       = 0;
  /**
   * Documents use the SSL protocol unless useCLR() or process(host, port, false) turns it off.
   */
  private boolean   useSsl     = true;
  // TLS 1.2 suites: the response header is read in clear beneath the SSL socket,
  // where the messages a TLS 1.3 server sends after the handshake would arrive first
  private String[]  cipherSuites= new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                                                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};
  /**
   * Read timeout in milliseconds. 0 leaves reads on the socket blocking without limit.
   */
  private int       timeout    = 0;
  /**
   * Stays null if the SHA1PRNG generator cannot be built; SSLContext.init() then uses its default
   * source of randomness.
   */
  private static SecureRandom random = null;
  private static TrustManager [] trustManagers = null;
  static {

    boolean seedFlag = false;

    // set the trust manager
    trustManagers = new TrustManager[1];
    // One shared trust manager array serves every SSL connection made by this class.
    trustManagers[0] = new CcX509TrustManager();
    
    // retrieve the seed flag
    try {
      // Clock seeding happens only when this system property is exactly "true".
      String seedProp = System.getProperty("com.telvofen.ccxclientapi.seedrandom");
      if (seedProp!=null && seedProp.equals("true")) {
        seedFlag = true;
      }
    }
    catch(SecurityException se) {
      // A security manager refusing the property read means no extra seeding rather than a failed
      // class load.
      seedFlag = false;
    }

    // construct the SecureRandom used for the SSL connection
    try {
      random = SecureRandom.getInstance("SHA1PRNG","SUN");
      if (seedFlag) {
        // draw once first, so that the generator seeds itself and the clock seed only adds to it
        random.nextBytes(new byte[1]);
        // The product may overflow the long and wrap; only its bits matter for the seed.
        long seedVal = System.currentTimeMillis() * System.currentTimeMillis();
        byte [] seed = new byte[64];
        int i = seed.length;
        // fill the seed from the last byte down, shifting the value by one bit each time
        while (--i >= 0) {
          // Each byte takes the low eight bits of the shifted value: with seedVal 0x1FF, seed[63]
          // and seed[62] are 0xFF and seed[61] is 0x7F.
          seed[i] = (byte)seedVal;
          seedVal >>= 1;
        }
        random.setSeed(seed);
      }
    }
    catch(Exception e) {
      // Any failure here, including a missing SUN provider, leaves random null instead of stopping
      // class initialization.
      random = null;
    }
  }
  /**
   * CcApiDocument() -- constructor
   */
  public CcApiDocument() {
  }

  /**
   * equals() -- compares this document with another object of the same class.
   */
  public boolean equals(Object object) {
    if (this == object) {
      return(true);
    }
    if (object != null) {
      // Equality also requires the same runtime class, so a subclass instance never equals a plain
      // CcApiDocument.
      if (getClass() == object.getClass()) {
        if (super.equals(object)) {
          return(true);
        }
      }
    }
    return(false);
  }

  /**
   * getHost() -- returns the server host name.
   */
  public String getHost() {
    return(host);
  }

  /**
   * getPort() -- returns the server port number.
   */
  public short getPort() {
    return(port);
  }
  /**
   * getVersion() -- get the version
   */
  public String getVersion() {
    byte [] versionBytes;
    MessageHeader messageHeader;
    String versionString;

    messageHeader  = new MessageHeader();
    versionBytes = messageHeader.getVersion();

    versionString  = (char)versionBytes[0] + "." ;
    versionString += (char)versionBytes[1] + "." ;
    versionString += (char)versionBytes[2] + "." ;
    versionString += (char)versionBytes[3];

    return(versionString);
  }

  /**
   * isCLR() -- returns true if the clear protocol is used.
   */
  public boolean isCLR() {
    return(!useSsl);
  }

  /**
   * isCRYPTO() -- returns true if the SSL protocol is used.
   */
  public boolean isCRYPTO() {
    return(useSsl);
  }

  /**
   * <p>
   * Processes a TelvoFen API document.
   * In order for a TelvoFen API document to be processed,
   * the API must have the following attributes set.
   * </p>
   * <ul>
   *   <li>
   *     A server host name
   *   </li>
   *   <li>
   *     A port number
   *   </li>
   *   <li>
   *     A protocol -- a protocol is either
   *     <b>clear</b> (CLR protocol) or
   *     <b>secure socket layer</b> (CRYPTO protocol).
   *   </li>
   * </ul>
   * 
   * <p>
   * @return a CcApiDocument with the processing results.
   * </p>
   *
   * @throws CcApiBadHostException
   * @throws CcApiBadPortException
   * @throws CcApiServerConnectException
   * @throws CcApiProcessException
   * @throws CcApiInvalidDocumentException
   */

  public CcApiDocument process()
    throws CcApiServerConnectException,
           CcApiProcessException,
           CcApiInvalidDocumentException,
           CcApiBadHostException,
           CcApiBadPortException {

    SSLSocket sslSocket = null;
    Socket clearSocket = null;

    MessageHeader messageHeader = null;
    MessageBuffer messageBuffer = null;

    OutputStream ostream = null;
    InputStream  istream = null;

    CcApiDocument response = null;

    try {
      // Checked before any buffer is built or connection opened, so bad settings fail without
      // network activity.
      if (host==null) {
        throw new CcApiBadHostException();
      }
      if (port==0) {
        throw new CcApiBadPortException();
      }

      if (messageBuffer==null) {
        messageBuffer = new MessageBuffer();
      }
      // Convert the CcApiDocument to a MessageBuffer
      convertDocumentToMessageBuffer(messageBuffer);

      // Create a message header
      if (messageHeader == null) {
        messageHeader = new MessageHeader();
      }

      // Set the Size
      messageHeader.setMessageLength(messageBuffer.getSize());

      // Set the protocol
      if (useSsl) {
        messageHeader.UseSslProtocol();
      }
      else {
        messageHeader.UseClearProtocol();
      }

      // Make the socket

      try {
        // The header is always sent on this plain socket, even for SSL; the SSL layer is added
        // afterwards on the same connection.
        clearSocket = new Socket(host, port);
        if(timeout > 0) {
          // Only a positive timeout is applied, so 0 keeps reads blocking.
          clearSocket.setSoTimeout(timeout);
        }

      }
      catch (IOException e) {
        throw new CcApiServerConnectException(e);
      }

      // Write a message header to the server

      try {
        ostream = clearSocket.getOutputStream();
        messageHeader.write(ostream);
        // a fresh header is used for the response
        messageHeader = null;
      }
      catch (IOException exception) {
        throw new CcApiProcessException(exception);
      }
      catch (NullPointerException exception) {
        throw new CcApiProcessException(exception);
      }

      if (useSsl) {
        try {
          SSLContext sslContext = SSLContext.getInstance("TLS");
        
          sslContext.init(null, trustManagers, random);
          SSLSocketFactory sslFactory = sslContext.getSocketFactory();
          // autoClose is false, so closing the SSL socket leaves the clear socket open; the
          // finally block closes both.
          sslSocket = (SSLSocket)sslFactory.createSocket (clearSocket, host, port, false);
          // Throws IllegalArgumentException if these suites are not supported, which is reported
          // below as a connect failure.
          sslSocket.setEnabledCipherSuites(cipherSuites);
          sslSocket.startHandshake();
          // From here the body goes through the SSL socket; on a clear connection ostream is still
          // the plain stream.
          ostream = sslSocket.getOutputStream();
        }
        catch (IOException exception) {
          throw new CcApiServerConnectException(exception);
        }
        catch (NoSuchAlgorithmException exception) {
          throw new CcApiServerConnectException(exception);
        }
        catch (IllegalArgumentException exception) {
          throw new CcApiServerConnectException(exception);
        }
        catch (KeyManagementException exception) {
          throw new CcApiServerConnectException(exception);
        }
      }

      // Write the message

      try {
        messageBuffer.writeToStream(ostream);
      }
      catch (IOException exception) {
        throw new CcApiProcessException(exception);
      }
      finally {
        ostream = null;
      }

      // Read the response header from the server

      try {
        // The response header is read from the clear socket in both modes, matching how the
        // request header was sent.
        istream = clearSocket.getInputStream();
        if(messageHeader == null) {
          messageHeader = new MessageHeader();
        }
        messageHeader.read(istream);
      }
      catch (IOException exception) {
        throw new CcApiProcessException(exception);
      }

      // Read the response MessageBuffer

      if (useSsl) {
        try {
          // Only the body after the header is read through the SSL layer.
          istream = sslSocket.getInputStream();
        }
        catch (IOException exception) {
          throw new CcApiProcessException(exception);
        }
      }

      messageBuffer = new MessageBuffer();
      try {
        // Exactly the length announced in the response header is read; a failed read means an
        // invalid document.
        messageBuffer.readFromStream(istream, messageHeader.getMessageLength());
      }
      catch (IOException exception) {
        throw new CcApiInvalidDocumentException(exception);
      }

      // Convert the result and return it

      response = new CcApiDocument();
      try {
        // Bad keys or values in the reply become CcApiInvalidDocumentException, so callers see one
        // exception for any malformed response.
        response.convertMessageBufferToDocument(messageBuffer);
      }
      catch (CcApiBadKeyException exception) {
        throw new CcApiInvalidDocumentException(exception);
      }
      catch (CcApiBadValueException exception) {
        throw new CcApiInvalidDocumentException(exception);
      }
    }
    finally {
      try {
        // Close failures are ignored so they never replace an exception already thrown from the
        // try block.
        if(sslSocket != null) {
          sslSocket.close();
        }
      }
      catch(IOException Ex) { // this exception can be ignored
      }
      try {
        if(clearSocket != null) {
          clearSocket.close();
        }
      }
      catch(IOException Ex) { // this exception can be ignored
      }
      sslSocket = null;
      clearSocket = null;
      messageBuffer = null;
      messageHeader = null;
    }
    return(response);
  }


/**
 *  <p>
 *  Attempts to process a TelvoFen API document,
 *  setting the host, port, and protocol for the connection.
 *  </p>
 * 
 *  <p>
 *  Note: This method behaves like the CcApiDocument.process() method,
 *  except that it allows you to reset the values of the host, port,
 *  and protocol before sending the document.
 *  </p>
 *
 * @param host
 * @param port
 * @param useSsl
 * @return a CcApiDocument with the processing results.
 *
 * @see         CcApiDocument#process()
 * @see         CcApiDocument#setHost(String)
 * @see         CcApiDocument#useCRYPTO()
 * @see         CcApiDocument#setPort(short)
 */

  public CcApiDocument process(String host, short port, boolean useSsl)
    throws CcApiServerConnectException,
           CcApiProcessException,
           CcApiInvalidDocumentException,
           CcApiBadHostException,
           CcApiBadPortException {

    // setHost() and setPort() may throw before useSsl is assigned; a rejected port still leaves
    // the new host stored.
    setHost(host);
    setPort(port);
    this.useSsl=useSsl;
    return(process());
  }

  /**
   *  setHost() -- set the host name for the TelvoFen server.
   * 
   *  This is the hostname of the machine running the TelvoFen API server.
   * 
   * @throws CcApiBadHostException
   */

  public void setHost(String host) throws CcApiBadHostException {
    if (host==null) {
      throw new CcApiBadHostException();
    }
    this.host = host;
  }


 /**
  *  <p>
  *  setPort() -- sets the TelvoFen server port number.
  *  </p>
  *
  *  <p>
  *  The port number at which the CcApiServer is running on the server machine.
  *  </p>
  * 
  *  <p>
  *  This is the port number for your CRYPTO and/or CLR connection to the server.
  *  </p>
  * 
  *  <p>
  *  If you set the port to 0, then 
  *  this method throws a CcApiBadPortException.
  *  </p>
  *
  * @throws CcApiBadPortException
  */

  public void setPort(short port) throws CcApiBadPortException {
    if (port==0) {
      throw new CcApiBadPortException();
    }
    this.port = port;
  }

  /**
   * setTimeout() -- sets the socket read timeout in milliseconds; 0 or less disables it.
   */
  public void setTimeout(int millis) {
    // Negative values are clamped, e.g. -5 becomes 0, which disables the timeout.
    timeout = (millis > 0) ? millis : 0;
  }

  /**
   *  Causes the process() method to send the document on a clear connection.
   * 
   *  A clear connection does not use an available secure socket layer (SSL).
   */
  public void useCLR() {
    useSsl = false;
  }

  /**
   *  useCRYPTO() -- Causes the process method to send the document on
   *  a connection encrypted using secure socket layer (SSL).
   */

  public void useCRYPTO() {
    useSsl = true;
  }

  /**
   * writeTo(Writer) -- writes this document to the specified writer under the name "CcApiDocument".
   */
  public void writeTo(Writer iosOutput)
    throws CcApiWriterException {
    String name = "CcApiDocument";
    int    depth = 0;
    PrintWriter os = null;

    // A null writer is rejected without a cause; any failure during serialization, runtime ones
    // included, is wrapped with its cause.
    if (iosOutput==null) {
      throw new CcApiWriterException();
    }
    try {
      os = new PrintWriter(iosOutput);
      // Depth 0 starts the serialization at the top level under this fixed name.
      super.writeTo(os, name, depth, true);
    }
    catch (Exception e) {
      throw new CcApiWriterException(e);
    }
  }

  /**
   *  writeTo(Writer, String) -- writes this document to the specified writer starting with a given node name (provided as a String).
   * 
   *  This method serializes the document to the specified writer, beginning with the specified entity name.
   * 
   * @param iosOutput a java.io.Writer object.
   * @param name      the name of the first entity for the serialized document.
   * @throws CcApiWriterException
   * @throws CcApiBadKeyException
   */

  public void writeTo(Writer iosOutput, String name)
    throws CcApiWriterException, CcApiBadKeyException {
    int depth = 0;
    PrintWriter os = null;

    // The name is checked first, so when both arguments are null the exception is
    // CcApiBadKeyException.
    if (name==null) {
      throw new CcApiBadKeyException();
    }
    else if (iosOutput==null) {
      throw new CcApiWriterException();
    }
    try {
      os = new PrintWriter(iosOutput);
      super.writeTo(os, name, depth, true);
    }
    catch (Exception e) {
      throw new CcApiWriterException(e);
    }
  }

}
