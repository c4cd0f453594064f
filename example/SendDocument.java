import java.io.OutputStreamWriter;
import java.io.Writer;

import com.telvofen.ccxclientapi.CcApiDocument;
import com.telvofen.ccxclientapi.CcApiMoney;
import com.telvofen.ccxclientapi.CcApiRecord;

/**
 * Builds a document, prints it, sends it over SSL to the server named by
 * the arguments (host and port) and prints the server's answer.
 */
public class SendDocument {
  public static void main(String[] args) throws Exception {
    CcApiDocument doc = new CcApiDocument();
    doc.setFieldString("OrderId", "A-1001");
    doc.setFieldMoney("Total", new CcApiMoney("25.00", "USD"));
    doc.setFieldExpirationDate("Expires", "12/28");
    CcApiRecord item = doc.addRecord("Item");
    item.setFieldString("Sku", "BOOK-7");
    item.setFieldS32("Quantity", 2);

    Writer out = new OutputStreamWriter(System.out);
    System.out.println("Sent:");
    doc.writeTo(out);

    // The port must fit a short, so one above 32767 makes parseShort throw. Passing true sends
    // over SSL, checked against the JVM's trust store.
    CcApiDocument answer = doc.process(args[0], Short.parseShort(args[1]), true);
    System.out.println("Answer:");
    answer.writeTo(out);
  }
}
