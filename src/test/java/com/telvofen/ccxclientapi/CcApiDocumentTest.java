/*
 * Checks CcApiDocument without a network: typed fields, key and value checks, and record order. It
 * also covers text and XML output, exception messages, release(), the seeding of its static SSL
 * random, and equality by value. Each test builds its own document. Only the seed test touches
 * global state, a system property that it clears again.
 */
package com.telvofen.ccxclientapi;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

import org.junit.Test;

public class CcApiDocumentTest {

  @Test
  public void typedFieldsReadBackUnderTheirOwnTypeOnly() throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.setFieldString("name", "Ann");
    doc.setFieldS32("s32", -7);
    doc.setFieldS64("s64", 5000000000L);
    doc.setFieldU32("u32", -1);
    doc.setFieldMoney("money", new CcApiMoney("12.50", "EUR"));
    doc.setFieldNumeric("numeric", new CcApiNumeric("3.14", "2"));
    doc.setFieldDateTime("when", "2026-12-10 12:00:00");
    doc.setFieldExpirationDate("expires", "12/28");
    doc.setFieldStartDate("starts", "01/26");

    assertEquals("Ann", doc.getFieldString("name"));
    assertEquals(Integer.valueOf(-7), doc.getFieldS32("s32"));
    assertEquals(Long.valueOf(5000000000L), doc.getFieldS64("s64"));
    assertEquals(Integer.valueOf(-1), doc.getFieldU32("u32"));
    assertEquals(new CcApiMoney("12.50", "EUR"), doc.getFieldMoney("money"));
    assertEquals(new CcApiNumeric("3.14", "2"), doc.getFieldNumeric("numeric"));
    assertEquals("2026-12-10 12:00:00", doc.getFieldDateTime("when"));
    assertEquals("12/28", doc.getFieldExpirationDate("expires"));
    assertEquals("01/26", doc.getFieldStartDate("starts"));

    // A field read under another type gives null, not a converted value; a missing key gives null
    // too.
    assertNull(doc.getFieldString("s32"));
    assertNull(doc.getFieldS64("s32"));
    assertNull(doc.getFieldDateTime("expires"));
    assertNull(doc.getFieldString("missing"));
  }

  @Test
  public void badKeysAndValuesAreRefused() throws Exception {
    CcApiDocument doc = new CcApiDocument();
    try {
      doc.setFieldString(null, "x");
      fail();
    } catch (CcApiBadKeyException expected) {
    }
    try {
      // The empty key is refused on a read as well as on a write.
      doc.getFieldS32("");
      fail();
    } catch (CcApiBadKeyException expected) {
    }
    try {
      doc.setFieldString("k", null);
      fail();
    } catch (CcApiBadValueException expected) {
    }
    try {
      // An empty CcApiMoney counts as a bad value.
      doc.setFieldMoney("k", new CcApiMoney());
      fail();
    } catch (CcApiBadValueException expected) {
    }
  }

  @Test
  public void nestedRecordsComeBackInOrder() throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.addRecord("item").setFieldString("sku", "A");
    doc.addRecord("item").setFieldString("sku", "B");

    // getFirstRecord returns the first record with that key, getNextRecord returns the one after
    // it, and null follows the last one.
    assertEquals("A", doc.getFirstRecord("item").getFieldString("sku"));
    assertEquals("B", doc.getNextRecord("item").getFieldString("sku"));
    assertNull(doc.getNextRecord("item"));

    Enumeration records = doc.getRecords("item");
    assertEquals("A", ((CcApiRecord) records.nextElement()).getFieldString("sku"));
    assertEquals("B", ((CcApiRecord) records.nextElement()).getFieldString("sku"));
    assertFalse(records.hasMoreElements());

    // A field and a record can share the key "note" without hiding each other.
    doc.setFieldString("note", "x");
    doc.addRecord("note").setFieldString("sku", "C");
    assertEquals("C", doc.getFirstRecord("note").getFieldString("sku"));
  }

  @Test
  public void writesAsText() throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.setFieldString("note", "a<b>\"c\"&d");
    doc.setFieldS32("count", 2);
    doc.setFieldMoney("total", new CcApiMoney("9.99", "USD"));
    doc.addRecord("item").setFieldS64("id", 5000000000L);

    StringWriter out = new StringWriter();
    doc.writeTo(out);
    String nl = System.lineSeparator();
    // Attributes come out sorted by key (count, note, total), not in the order they were set. <
    // and > become [ and ], double quotes become single quotes, and & becomes &amp;. Money shows
    // only its amount, and records are child elements indented by two spaces.
    assertEquals("<CcApiDocument count=\"2\" note=\"a[b]'c'&amp;d\" total=\"9.99\">" + nl
        + "  <item id=\"5000000000\"/>" + nl
        + "</CcApiDocument>" + nl, out.toString());

    out = new StringWriter();
    // The second argument replaces the root element's name.
    doc.writeTo(out, "Order");
    assertTrue(out.toString().startsWith("<Order count=\"2\""));
    assertTrue(out.toString().endsWith("</Order>" + nl));

    // Fields and records are ordered together by key. Typed values carry a DataType attribute,
    // strings carry none, and Money adds its Currency. The same escaping holds, with no line
    // breaks.
    assertEquals("<Order><count DataType=\"S32\">2</count><item><id DataType=\"S64\">5000000000</id></item>"
        + "<note>a[b]'c'&amp;d</note><total DataType=\"Money\" Currency=\"USD\">9.99</total></Order>",
        doc.toXmlString(doc, "Order"));

    try {
      // A null root name is refused like a bad key.
      doc.writeTo(new StringWriter(), null);
      fail();
    } catch (CcApiBadKeyException expected) {
    }
  }

  @Test
  public void exceptionMessagesComeFromTheBundle() {
    try {
      new CcApiDocument().setPort((short) 0);
      fail();
    } catch (CcApiBadPortException e) {
      String text = "The port of the TelvoFen API server is set to an invalid value (0).";
      assertEquals(text, e.getMessage());
      // Asking for French returns the same text as getMessage().
      assertEquals(text, e.getLocalizedMessage(Locale.FRENCH));
    }
  }

  @Test
  public void releaseEmptiesTheRecord() throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.setFieldString("name", "Ann");
    doc.addRecord("item").setFieldS32("n", 1);
    doc.release();

    StringWriter out = new StringWriter();
    doc.writeTo(out);
    // After release() the document writes as an empty root element, yet getVersion() still
    // answers.
    assertEquals("<CcApiDocument/>" + System.lineSeparator(), out.toString());
    assertEquals("4.2.0.0", doc.getVersion());
  }

  @Test
  public void seedFlagDoesNotLeaveTheSslRandomToTheClock() throws Exception {
    // The property has to be set before the class initializes, because "random" is static.
    System.setProperty("com.telvofen.ccxclientapi.seedrandom", "true");
    long before = System.currentTimeMillis();
    Class<?> loaded;
    // A loader with a null parent loads and initializes CcApiDocument afresh, even though this
    // test's loader has already initialized its own copy.
    try (URLClassLoader loader = new URLClassLoader(
        new URL[] {CcApiDocument.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
      loaded = Class.forName(CcApiDocument.class.getName(), true, loader);
    } finally {
      System.clearProperty("com.telvofen.ccxclientapi.seedrandom");
    }
    long after = System.currentTimeMillis();
    Field field = loaded.getDeclaredField("random");
    field.setAccessible(true);
    byte[] drawn = new byte[16];
    ((SecureRandom) field.get(null)).nextBytes(drawn);

    // For each millisecond in the loading window, paired with itself and the next one, a SHA1PRNG
    // is seeded only from the product of the two times. Its first 16 bytes must differ from those
    // drawn from the loaded class's random.
    for (long millis = before; millis <= after; millis++) {
      for (long next = millis; next <= millis + 1; next++) {
        long seedVal = millis * next;
        byte[] seed = new byte[64];
        for (int i = seed.length - 1; i >= 0; i--, seedVal >>= 1) {
          seed[i] = (byte) seedVal;
        }
        SecureRandom clockOnly = SecureRandom.getInstance("SHA1PRNG", "SUN");
        clockOnly.setSeed(seed);
        byte[] fromClock = new byte[16];
        clockOnly.nextBytes(fromClock);
        assertFalse(Arrays.equals(fromClock, drawn));
      }
    }
  }

  @Test
  public void documentsWithNestedRecordsCompareByValue() throws Exception {
    CcApiDocument one = order("A");
    // Equal top-level fields and records compare equal; changing only the second record's sku
    // breaks equality.
    assertEquals(order("A"), one);
    assertFalse(order("B").equals(one));
  }

  private static CcApiDocument order(String sku) throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.setFieldString("name", "Ann");
    doc.setFieldS32("count", 2);
    doc.setFieldMoney("total", new CcApiMoney("9.99", "USD"));
    doc.setFieldNumeric("rate", new CcApiNumeric("1.5", "1"));
    doc.addRecord("item").setFieldString("sku", "X");
    doc.addRecord("item").setFieldString("sku", sku);
    return doc;
  }
}
