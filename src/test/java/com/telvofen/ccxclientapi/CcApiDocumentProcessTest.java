/*
 * Runs CcApiDocument.process() against a server on a loopback port and checks each way a call can
 * end. The class starts CcApiServer from stubs once, on a daemon thread, and every test sends to
 * that shared socket. The SSL test changes the JVM's trust-store properties and clears them again,
 * so the other tests see the default store. The failure test opens its own short-lived listeners
 * instead.
 */
package com.telvofen.ccxclientapi;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CcApiServer;

public class CcApiDocumentProcessTest {
  private static ServerSocket server;

  @BeforeClass
  public static void startServer() throws IOException {
    // The listener is bound before serve() starts, so each test can read getLocalPort() without
    // waiting for the server thread.
    server = listen();
    start(() -> CcApiServer.serve(server));
  }

  @AfterClass
  public static void stopServer() throws IOException {
    // Closing the socket makes accept() in serve() throw, which ends its loop and its thread.
    server.close();
  }

  @Test
  public void clearRoundTripKeepsValuesAndRecords() throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.setFieldString("name", "José");
    doc.setFieldS32("s32", -7);
    doc.setFieldS64("s64", 5000000000L);
    // The U32 setter takes an int, so -1 goes in and is expected back as the same -1.
    doc.setFieldU32("u32", -1);
    doc.setFieldMoney("total", new CcApiMoney("9.99", "USD"));
    doc.setFieldNumeric("rate", new CcApiNumeric("1.5", "1"));
    doc.setFieldExpirationDate("expires", "12/28");
    doc.addRecord("item").setFieldString("sku", "A");
    doc.addRecord("item").setFieldS32("qty", 3);
    // process() with no arguments uses the host and port from setHost and setPort.
    doc.useCLR();
    doc.setHost("localhost");
    doc.setPort((short) server.getLocalPort());

    CcApiDocument answer = doc.process();

    assertEquals("José", answer.getFieldString("name"));
    assertEquals(Integer.valueOf(-7), answer.getFieldS32("s32"));
    assertEquals(Long.valueOf(5000000000L), answer.getFieldS64("s64"));
    assertEquals(Integer.valueOf(-1), answer.getFieldU32("u32"));
    assertEquals(new CcApiMoney("9.99", "USD"), answer.getFieldMoney("total"));
    assertEquals(new CcApiNumeric("1.5", "1"), answer.getFieldNumeric("rate"));
    assertEquals("12/28", answer.getFieldExpirationDate("expires"));
    assertEquals("A", answer.getFirstRecord("item").getFieldString("sku"));
    assertEquals(Integer.valueOf(3), answer.getNextRecord("item").getFieldS32("qty"));
    assertNull(answer.getNextRecord("item"));
  }

  @Test
  public void sslRoundTripTrustsOnlyTheTrustStore() throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.setFieldString("card", "4111111111111111");
    doc.setFieldMoney("total", new CcApiMoney("9.99", "USD"));

    // No trust-store property is set yet, and the stub's key is self-signed, so the handshake is
    // expected to fail with CcApiServerConnectException.
    try {
      doc.process("localhost", (short) server.getLocalPort(), true);
      fail();
    } catch (CcApiServerConnectException untrusted) {
    }

    // CcX509TrustManager builds a new TrustManagerFactory on every check, so these properties take
    // effect on the next connection without a restart.
    System.setProperty("javax.net.ssl.trustStore", "stubs/ccapiserver.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "ccapiserver");
    try {
      CcApiDocument answer = doc.process("localhost", (short) server.getLocalPort(), true);

      assertEquals("4111111111111111", answer.getFieldString("card"));
      assertEquals(new CcApiMoney("9.99", "USD"), answer.getFieldMoney("total"));
    } finally {
      // Cleared in finally so that a failed assertion does not leave the stub's store in place for
      // later tests.
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
  }

  @Test
  public void connectionFailuresEndInExceptions() throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.useCLR();
    try {
      // A null host is refused when it is set, not later when process() is called.
      doc.setHost(null);
      fail();
    } catch (CcApiBadHostException expected) {
    }
    doc.setHost("localhost");

    // Binding a port and then closing it gives a port with no listener, so the connect is refused.
    ServerSocket closed = listen();
    doc.setPort((short) closed.getLocalPort());
    closed.close();
    try {
      doc.process();
      fail();
    } catch (CcApiServerConnectException expected) {
    }

    try (ServerSocket hangsUp = listen()) {
      // The peer accepts and hangs up at once, so the connect succeeds but reading the answer
      // fails.
      start(() -> hangsUp.accept().close());
      doc.setPort((short) hangsUp.getLocalPort());
      try {
        doc.process();
        fail();
      } catch (CcApiProcessException expected) {
      }
    }

    try (ServerSocket silent = listen()) {
      // The one-element array lets the lambda store the accepted socket. The socket stays open and
      // nothing is written to it, so only the timeout can end the read.
      Socket[] kept = new Socket[1];
      start(() -> kept[0] = silent.accept());
      doc.setPort((short) silent.getLocalPort());
      doc.setTimeout(100);
      try {
        doc.process();
        fail();
      } catch (CcApiProcessException expected) {
        // The wrapped cause must be the socket's own timeout, not some other I/O failure.
        assertTrue(expected.getCaughtException() instanceof java.net.SocketTimeoutException);
      }
    }
  }

  private interface Job {
    void run() throws Exception;
  }

  private static void start(Job job) {
    Thread thread = new Thread(() -> {
      try {
        job.run();
      } catch (Exception e) {
        // the socket was closed
      }
    });
    // As a daemon the thread does not keep the JVM alive after the tests finish.
    thread.setDaemon(true);
    thread.start();
  }

  /** Listens on loopback at a port below 32768, since setPort takes a short. */
  private static ServerSocket listen() throws IOException {
    // If a port is in use, the next one is tried, so 20000 taken leads to 20001. The search stops
    // at Short.MAX_VALUE, 32767, and rethrows the last failure there.
    for (int port = 20000; ; port++) {
      try {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      } catch (IOException inUse) {
        if (port == Short.MAX_VALUE) {
          throw inUse;
        }
      }
    }
  }
}
