/*
 * Runs ODataService.executeBatch against one ODataStandIn shared by the class and checks the rows
 * it outputs, plus setLink being refused. Each call gets a fresh OperationContext from context,
 * with Url set to that server, so outputs never carry over between calls. batch writes the
 * multipart body by hand into the postdata value and reads the result from getOutputs.
 */
package NorsaRa;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import org.junit.*;
import standin.ODataStandIn;

/** ODataService.executeBatch and setLink as the README calls them. */
public class BatchTest {
  static ODataStandIn odata;

  @BeforeClass public static void start() throws Exception {
    odata = ODataStandIn.start(0);
  }

  @AfterClass public static void stop() throws Exception {
    odata.stop();
  }

  static OperationContext context() throws Exception {
    ConnectionSettings settings = new ConnectionSettings("test");
    settings.set("Url", odata.url());
    return new OperationContext(settings);
  }

  /** A batch of GET Products(id) and a changeset with one MERGE; its rows. */
  static List<Map<String, String>> batch(int id, boolean continueOnError) throws Exception {
    // Headers every part needs; the empty CRLF line ends them before the request line.
    String part = "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n";
    OperationContext ctx = context();
    ctx.set("batchid", "b1");
    // The boundary batch_b1 must agree with batchid "b1", and changeset_c1 with the boundary
    // parameter of the changeset part. The GET is a top-level part, and the MERGE sits inside the
    // changeset.
    ctx.set("postdata", "--batch_b1\r\n" + part + "GET Products(" + id + ") HTTP/1.1\r\n\r\n\r\n"
        + "--batch_b1\r\nContent-Type: multipart/mixed; boundary=changeset_c1\r\n\r\n--changeset_c1\r\n" + part
        + "MERGE Products(2) HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"Price\":\"20\"}\r\n"
        + "--changeset_c1--\r\n\r\n--batch_b1--\r\n");
    // Without continueonerror, a failing part makes executeBatch throw instead of giving a row.
    if (continueOnError) ctx.set("continueonerror", "true");
    new ODataService(ctx).executeBatch();
    return ctx.getOutputs();
  }

  @Test public void executeBatch() throws Exception {
    List<Map<String, String>> rows = batch(1, false);
    // One row per top-level part: the entry from the GET, then {success=true} for the changeset.
    assertEquals(2, rows.size());
    assertEquals(odata.url() + "Products(1)", rows.get(0).get("entry:id"));
    assertEquals("Chai", rows.get(0).get("properties:Name"));
    assertEquals(Map.of("success", "true"), rows.get(1));
  }

  @Test public void continueOnError() throws Exception {
    String error = "Server reported error: Requested entity could not be found.";
    assertEquals(error, assertThrows(OperationException.class, () -> batch(999, false)).getMessage());
    // With continueonerror the GET of Products(999) becomes an error_message row with the same
    // text as the exception, and the changeset after it still runs.
    assertEquals(List.of(Map.of("error_message", error), Map.of("success", "true")), batch(999, true));
  }

  /** The stand-in refuses the PUT on Products(3)/$links/Categories(1) with its empty body. */
  @Test public void setLink() throws Exception {
    OperationContext ctx = context();
    String url = odata.url();
    assertEquals("HTTP 400 Bad Request", assertThrows(ScriptException.class,
        () -> new ODataService(ctx).setLink(url + "Products(3)", url + "Categories(1)")).getMessage());
    // The refusal adds no rows.
    assertEquals(List.of(), ctx.getOutputs());
  }
}
