/*
 * A stand-in for the TelvoFen API server, the payment engine that can't be had here.
 * It processes nothing: it answers each document with the document as it received it,
 * over the same protocol, clear or SSL. Its SSL key is the self-signed RSA key in
 * stubs/ccapiserver.p12. Run it from the project's root:
 *   java stubs/CcApiServer.java PORT
 */
package stubs;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class CcApiServer {
  private static final char[] PASSWORD = "ccapiserver".toCharArray();

  public static void main(String[] args) throws Exception {
    serve(new ServerSocket(Integer.parseInt(args[0])));
  }

  /**
   * serve() -- answers the connections of the server socket one after another, until it closes.
   */
  public static void serve(ServerSocket server) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/ccapiserver.p12")) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    while (true) {
      Socket socket = server.accept();
      try (socket) {
        answer(socket, context);
      }
      catch (IOException e) {
        System.err.println("CcApiServer: " + e);
      }
    }
  }

  /**
   * answer() -- reads the 16-byte header in clear, then the body (over TLS when the
   * header's protocol byte is 0), and writes back the same header and body the same way.
   */
  private static void answer(Socket socket, SSLContext context) throws IOException {
    byte[] header = new byte[16];
    new DataInputStream(socket.getInputStream()).readFully(header);
    Socket body = socket;
    if (header[12] == 0) {
      SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
      ssl.setUseClientMode(false);
      body = ssl;
    }
    byte[] message = new byte[ByteBuffer.wrap(header).getInt(8)];
    new DataInputStream(body.getInputStream()).readFully(message);
    socket.getOutputStream().write(header);
    body.getOutputStream().write(message);
  }
}
