/*
 * Runs the driver's EXEC procedures for associations, search and SAP CSRF tokens through one
 * connection to an ODataStandIn, both opened once for the class. exec binds string parameters in
 * order and returns every row. id and links build on exec to find an entity's Id by name and to
 * list the uri rows of its links, and associations runs create, list and remove in that order
 * because each step relies on the state the one before left.
 */
package NorsaRa;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.ODataStandIn;

public class ProceduresTest {
  static ODataStandIn s;
  static Connection c;

  @BeforeClass public static void start() throws Exception {
    s = ODataStandIn.start(0);
    // Shared by every test and closed in stop, so changes such as new links are visible to later
    // queries.
    c = Fixtures.connect("Url=" + s.url());
  }

  @AfterClass public static void stop() throws Exception {
    c.close();
    s.stop();
  }

  static List<Map<String, String>> exec(String sql, String... ps) throws Exception {
    try (PreparedStatement st = c.prepareStatement(sql)) {
      for (int i = 0; i < ps.length; i++) st.setString(i + 1, ps[i]);
      return Fixtures.rows(st.executeQuery());
    }
  }

  static String id(String table, String name) throws Exception {
    // Id values come back as full entry URLs, as syrup's form shows, so they go straight into
    // SourceId and DestinationId.
    return exec("SELECT Id FROM " + table + " WHERE Name = ?", name).get(0).get("Id");
  }

  static Set<String> links(String source, String table) throws Exception {
    return exec("EXEC ListAssociations SourceId = ?, DestinationTable = ?", source, table).stream()
        .map(r -> r.get("uri")).collect(Collectors.toSet());
  }

  /** CreateAssociation, ListAssociations, RemoveAssociation: link, see it, unlink, see it gone. */
  @Test public void associations() throws Exception {
    String cat = id("Categories", "Condiments"), chai = id("Products", "Chai"), syrup = s.url() + "Products(3)";
    String create = "EXEC CreateAssociation SourceId = ?, DestinationId = ?, SourceTable = ?, DestinationTable = ?";
    exec(create, cat, chai, "Categories", "Products");
    // Chai comes from the link just created; Products(3) was already linked to Condiments in the
    // ODataStandIn data.
    assertEquals(Set.of(chai, syrup), links(cat, "Products"));
    assertEquals(Set.of(cat), links(syrup, "Categories")); // a single <uri> answer
    exec("EXECUTE RemoveAssociation SourceId = ?, DestinationId = ?", cat, chai);
    assertEquals(Set.of(syrup), links(cat, "Products"));
    try {
      // Products(9) does not exist, and the server's not-found error reaches the caller as an
      // SQLException.
      exec(create, cat, s.url() + "Products(9)", "Categories", "Products");
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("could not be found"));
    }
  }

  @Test public void search() throws Exception {
    // The URL is sent as given, %20 included. Only Chai and Chang have Price above 15, and each
    // row holds just the selected Name and Price.
    assertEquals(List.of(Map.of("Name", "Chai", "Price", "18.5"), Map.of("Name", "Chang", "Price", "19")),
        exec("EXEC Search Url = ?", s.url() + "Products?$filter=Price%20gt%2015&$select=Name,Price"));
  }

  @Test public void sapCsrfToken() throws Exception {
    Map<String, String> a = exec("EXEC GetSAPCSRFToken URL = ?", s.url()).get(0);
    // The second call names the header explicitly; both must succeed and return a token and a
    // session cookie.
    Map<String, String> b = exec("EXEC GetSAPCSRFToken URL = ?, TokenHeader = 'X-CSRF-Token'", s.url()).get(0);
    for (Map<String, String> r : List.of(a, b)) {
      assertEquals("true", r.get("Success"));
      assertTrue(r.get("CSRFToken"), r.get("CSRFToken").matches("[0-9a-f]{32}"));
      assertTrue(r.get("Cookie"), r.get("Cookie").matches("SAP_SESSIONID_STANDIN=[-0-9a-f]{36}"));
    }
    // Each call fetches a fresh token, so the two differ.
    assertNotEquals(a.get("CSRFToken"), b.get("CSRFToken"));
  }
}
