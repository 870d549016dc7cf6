/*
 * Reads the driver's system tables (sys_tables, sys_tablecolumns, sys_connect, sys_views) through
 * a new connection per query to an ODataStandIn started for the class. query binds string
 * parameters and returns all rows, and dead gives a Url with nothing listening, to show what works
 * without a server. runnerRules drives ScriptRunner directly with one script that uses each tag
 * rule and compares every pushed item in order.
 */
package NorsaRa;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.ODataStandIn;

public class SystemTablesTest {
  static ODataStandIn s;

  @BeforeClass public static void start() throws Exception { s = ODataStandIn.start(0); }

  @AfterClass public static void stop() throws Exception { s.stop(); }

  static List<Map<String, String>> query(String cs, String sql, String... ps) throws Exception {
    try (Connection c = Fixtures.connect(cs); PreparedStatement st = c.prepareStatement(sql)) {
      for (int i = 0; i < ps.length; i++) st.setString(i + 1, ps[i]);
      return Fixtures.rows(st.executeQuery());
    }
  }

  /** A Url where nothing listens. */
  static String dead() throws Exception {
    // The ServerSocket only reserves a free port and closes on leaving the try, so nothing is
    // listening there when the Url is used.
    try (ServerSocket ss = new ServerSocket(0)) { return "Url=http://127.0.0.1:" + ss.getLocalPort() + "/svc/"; }
  }

  @Test public void sysTables() throws Exception {
    List<Map<String, String>> want = Stream.of("Categories", "Products")
        .map(t -> Map.of("TableName", t, "TableHref", s.url() + t, "TableKind", "EntitySet")).toList();
    // An empty format is the default ATOM; JSON asks for the JSON service document, and both must
    // give the same rows.
    for (String format : new String[] {"", ";DataFormat=JSON"}) // ATOM and JSON service documents
      assertEquals(want, query("Url=" + s.url() + format, "SELECT * FROM sys_tables"));
    assertEquals(List.of(Map.of("TableName", "A"), Map.of("TableName", "B")),
        query(dead() + ";Tables=A,B", "SELECT * FROM sys_tables"));
  }

  @Test public void sysTableColumns() throws Exception {
    String sql = "SELECT * FROM sys_tablecolumns WHERE TableName = ?";
    List<Map<String, String>> rows = query("Url=" + s.url(), sql, "Products");
    assertEquals(6, rows.size());
    // Products has six columns; the first, Id, is its key, and the sixth is ShipTime with type
    // time.
    assertEquals(List.of("Id", "true", "int", "false", ""), cols(rows.get(0)));
    assertEquals(List.of("ShipTime", "false", "time", "false", ""), cols(rows.get(5)));
    // An unknown table gives no rows rather than an error.
    assertTrue(query("Url=" + s.url(), sql, "Nope").isEmpty());
  }

  static List<String> cols(Map<String, String> r) {
    return Stream.of("ColumnName", "IsKey", "SystemDataType", "IsReadOnly", "Description").map(r::get).toList();
  }

  @Test public void sysConnect() throws Exception {
    // A reachable server gives an empty result; an unreachable one gives an SQLException with the
    // connect error as its message.
    assertTrue(query("Url=" + s.url(), "SELECT * FROM sys_connect").isEmpty());
    try {
      query(dead(), "SELECT * FROM sys_connect");
      fail();
    } catch (SQLException e) {
      assertEquals("Connection refused", e.getMessage());
    }
  }

  @Test public void sysViews() throws Exception {
    assertTrue(query("Url=" + s.url(), "SELECT * FROM sys_views").isEmpty());
  }

  /** check/else, enum with sep, equals, set and push of items, def(''), nested script by method, unquoted values. */
  @Test public void runnerRules() throws Exception {
    ConnectionSettings cs = new ConnectionSettings("test");
    cs.set("Tables", "A");
    String script = "<rsb:script xmlns:rsb=\"x\"><rsb:info title=i><input name=\"q\" required=true /></rsb:info>"
        + "<!-- <rsb:push item=row/> --><rsb:enum list=\"[_input.list]\" sep=;>"
        + "<rsb:set attr=row.v value=\"[_value]\"/><rsb:push item=row /></rsb:enum>"
        + "<rsb:check attr=_input.none><rsb:push item=row/><rsb:else>"
        + "<rsb:set attr=\"row.v\" value=\"[_input.none | def('no')][_input.none | def('')]\"/><rsb:push item=Row/>"
        + "</rsb:else></rsb:check><rsb:check attr=_connection.Tables>"
        + "<rsb:equals attr=_input.list value=\"[_input.same | def('z')]\"><rsb:set attr=out.v value=eq/><rsb:push item=out/>"
        + "</rsb:equals><rsb:equals attr=_input.list value=x><rsb:push item=out/></rsb:equals>"
        + "<rsb:else><rsb:push item=out/></rsb:else></rsb:check>"
        + "<rsb:script method=GET><rsb:set attr=v value=get/><rsb:push item=_input/></rsb:script>"
        + "<rsb:script method=\"POST\"><rsb:push item=_input/></rsb:script></rsb:script>";
    // The rows come from this trace: the commented-out push is ignored, and enum splits "a; b" on
    // ';' into trimmed a and b. _input.none is unset, so else pushes "no" plus an empty def(''),
    // and Row names the same item as row. Tables is set, so the first equals pushes eq and the
    // other branches are skipped. Only the GET script runs, because the method is matched without
    // case, and its unqualified attr v lands in _input.
    assertEquals(List.of(Map.of("v", "a"), Map.of("v", "b"), Map.of("v", "no"), Map.of("v", "eq"),
        Map.of("list", "a; b", "same", "a; b", "v", "get")),
        new ScriptRunner(cs).run(script, "get", Map.of("list", "a; b", "same", "a; b")));
  }
}
