/*
 * Runs SELECT, INSERT, UPDATE and DELETE through the driver against one ODataStandIn, and checks
 * the pieces beneath them in isolation. SqlStatement turns SQL into script inputs, EntryReader
 * flattens ATOM and JSON entries into rows, and ODataService builds insert payloads and reads
 * error bodies, with a Fixtures.Recorder capturing the request. query and update bind parameters
 * with setObject, so typed values such as BigDecimal, Boolean and null reach the driver as they
 * are. The tests share the server's data: insert and delete add entities and update changes a
 * price.
 */
package NorsaRa;

import static NorsaRa.Fixtures.connect;
import static NorsaRa.Fixtures.rows;
import static org.junit.Assert.*;

import com.google.gson.JsonParser;
import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import org.junit.*;
import standin.ODataStandIn;

/** SELECT, INSERT, UPDATE, DELETE on SYS_DATA.RSD, and the rules under them. */
public class TableDataTest {
  static ODataStandIn odata;
  static String url;

  @BeforeClass public static void start() throws Exception {
    odata = ODataStandIn.start(0);
    url = odata.url();
  }

  @AfterClass public static void stop() throws Exception {
    odata.stop();
  }

  static Connection open() throws Exception {
    return connect("Url=" + url);
  }

  static List<Map<String, String>> query(Connection c, String sql, Object... p) throws Exception {
    PreparedStatement s = c.prepareStatement(sql);
    for (int i = 0; i < p.length; i++) s.setObject(i + 1, p[i]);
    return rows(s.executeQuery());
  }

  static int update(Connection c, String sql, Object... p) throws Exception {
    PreparedStatement s = c.prepareStatement(sql);
    for (int i = 0; i < p.length; i++) s.setObject(i + 1, p[i]);
    return s.executeUpdate();
  }

  @Test public void selectAtomAndJson() throws Exception {
    for (String format : new String[] {"", ";DataFormat=JSON"}) try (Connection c = connect("Url=" + url + format)) {
      // The Id column holds the entry URL, while WHERE Id = 1 gives the key value.
      Map<String, String> chai = query(c, "SELECT * FROM Products WHERE Name = ? AND Id = 1", "Chai").get(0);
      assertEquals(List.of(url + "Products(1)", "Chai", "18.5"), List.of(chai.get("Id"), chai.get("Name"), chai.get("Price")));
      assertEquals(List.of(Map.of("Name", "Chai"), Map.of("Name", "Aniseed Syrup")),
          query(c, "SELECT Name FROM Products WHERE Filter = ? ORDER BY Name DESC LIMIT 2 OFFSET 1", "Id le 3"));
    }
  }

  @Test public void insert() throws Exception {
    try (Connection c = open()) {
      // executeUpdate reports one row for the one entity created.
      assertEquals(1, update(c, "INSERT INTO Products (Name, Price, InStock) VALUES (?, ?, ?)", "Tofu", new BigDecimal("23.25"), true));
      // Values come back as strings: the BigDecimal as 23.25 and the Boolean as true.
      assertEquals(List.of(Map.of("Name", "Tofu", "Price", "23.25", "InStock", "true")),
          query(c, "SELECT Name, Price, InStock FROM Products WHERE Name = 'Tofu'"));
    }
  }

  @Test public void update() throws Exception {
    try (Connection c = open()) {
      // UPDATE needs the full entry URL as Id; it gives a count of 1.
      assertEquals(1, update(c, "UPDATE Products SET Price = ? WHERE Id = ?", "12.5", url + "Products(3)"));
      assertEquals(List.of(Map.of("Price", "12.5")), query(c, "SELECT Price FROM Products WHERE Id = 3"));
      assertEquals("You must specify the id in order to perform an update operation.",
          assertThrows(SQLException.class, () -> update(c, "UPDATE Products SET Price = 1 WHERE Id = ''")).getMessage());
    }
    // An ampersand of CustomUrlParams is escaped in the ATOM entry's <id>.
    try (Connection c = connect("Url=" + url + ";CustomUrlParams=x=1&y=2")) {
      assertEquals(1, update(c, "UPDATE Products SET Price = ? WHERE Id = ?", "12.5", url + "Products(3)"));
    }
  }

  @Test public void delete() throws Exception {
    try (Connection c = open()) {
      update(c, "INSERT INTO Products (Name) VALUES ('Doomed')");
      String sql = "SELECT Id FROM Products WHERE Name = 'Doomed'";
      // The Id to delete is read from the inserted entity's row.
      assertEquals(1, update(c, "DELETE FROM Products WHERE Id = ?", query(c, sql).get(0).get("Id")));
      assertEquals(List.of(), query(c, sql));
      assertEquals("You must specify the id in order to perform a delete operation.",
          assertThrows(SQLException.class, () -> update(c, "DELETE FROM Products WHERE Id = ?", (Object) null)).getMessage());
    }
  }

  @Test public void serverErrorReachesCaller() throws Exception {
    try (Connection c = open()) {
      assertEquals("Server reported error: Could not find property with name: 'Nope'.",
          assertThrows(SQLException.class, () -> query(c, "SELECT Nope FROM Products")).getMessage());
    }
  }

  /** QueryOptions, DirectUrl and InlineData reach the search under their config names. */
  @Test public void specialInputs() throws Exception {
    try (Connection c = open()) {
      // QueryOptions goes out as raw query text, so $top=1 limits the result to one row.
      assertEquals(1, query(c, "SELECT Name FROM Products WHERE QueryOptions = '$top=1'").size());
      // DirectUrl is read as given, so only the entity at that URL comes back.
      assertEquals(List.of(Map.of("Name", "Chang")), query(c, "SELECT Name FROM Products WHERE DirectUrl = ?", url + "Products(2)"));
      String feed = "{\"d\":{\"results\":[{\"__metadata\":{\"uri\":\"u\"},\"Name\":\"Inline\"}]}}";
      // InlineData is read as the feed itself, so its one entry is the result.
      assertEquals(List.of(Map.of("Name", "Inline")), query(c, "SELECT Name FROM Products WHERE InlineData = ?", feed));
    }
  }

  @Test public void whereToFilter() throws Exception {
    // parse binds ? in order: it's becomes 'it''s' with the quote doubled, and true stays bare.
    // ASC is dropped, DESC is kept lower-case, LIMIT becomes top and OFFSET skip.
    SqlStatement s = SqlStatement.parse("SELECT Name, Price FROM Products WHERE Name = ? AND Id = 2 AND InStock = ? "
        + "ORDER BY Price DESC, Name ASC LIMIT 5 OFFSET 10", new Object[] {"it's", true});
    assertEquals("SYS_DATA.RSD GET", s.script + " " + s.method);
    assertEquals(Map.of("Table", "Products", "select", "Name,Price", "filter", "Name eq 'it''s' and Id eq 2 and InStock eq true",
        "orderby", "Price desc,Name", "top", "5", "skip", "10"), s.input);
    s = SqlStatement.parse("SELECT * FROM Products WHERE Name = 'x' AND filter = 'Price gt 1M'", null);
    // A filter condition, matched without case, becomes the Filter input and the other conditions
    // are left out of the input.
    assertEquals(Map.of("Table", "Products", "Filter", "Price gt 1M"), s.input);
  }

  @Test public void entryReaderAtomAndJson() throws Exception {
    String svc = "http://h/svc/", m = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    String atom = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:m='" + m + "/metadata' xmlns:d='" + m + "' xml:base='" + svc + "'>"
        + "<entry m:etag='W/\"1\"'><id>" + svc + "Products(1)</id><link rel='edit' href='Products(1)'/>"
        + "<link rel='" + m + "/related/Categories' title='Categories' href='Products(1)/Categories'/>"
        + "<content type='application/xml'><m:properties><d:Name>Chai</d:Name><d:Price m:null='true'/>"
        + "<d:Address m:type='NS.Address'><d:City>Paris</d:City></d:Address></m:properties></content></entry>"
        + "<entry><id>" + svc + "Products(2)</id><content type='application/xml'><m:properties><d:Name>Chang</d:Name>"
        + "</m:properties></content></entry></feed>";
    String verbose = "{'d':{'results':[{'__metadata':{'uri':'" + svc + "Products(1)','etag':'W/\\'1\\''},'Name':'Chai','Price':null,"
        + "'Address':{'__metadata':{'type':'NS.Address'},'City':'Paris'},'Categories':{'__deferred':{'uri':'" + svc + "Products(1)/Categories'}}}]}}";
    String v4 = "{'value':[{'@odata.id':'" + svc + "Products(1)','@odata.etag':'W/\\'1\\'','Name':'Chai','Price':null,"
        + "'Address':{'City':'Paris'},'Categories@odata.navigationLink':'Products(1)/Categories'}]}";
    // The row expected in all three formats: a nested Address flattens to Address.City, the link
    // becomes an absolute URL, and the null Price has no key.
    Map<String, String> chai = Map.of("entry:id", svc + "Products(1)", "entry:entry@etag", "W/\"1\"", "properties:Name", "Chai",
        "properties:Address.City", "Paris", "links:Categories", svc + "Products(1)/Categories");
    // verbose and v4 are written with single quotes and turned into JSON here.
    for (String text : new String[] {atom, verbose.replace('\'', '"'), v4.replace('\'', '"')}) {
      OperationContext ctx = new OperationContext(null);
      EntryReader r = new EntryReader(ctx);
      r.setServiceUrl(svc);
      // The content type is chosen from the first character of the text.
      r.read(text, text.startsWith("{") ? "application/json" : "application/atom+xml");
      assertEquals(chai, ctx.getOutputs().get(0));
      // The ATOM feed has a second entry, Chang; each JSON text has one. The == works because text
      // is the atom object itself.
      assertEquals(text == atom ? 2 : 1, ctx.getOutputs().size());
    }
  }

  @Test public void insertPayload() throws Exception {
    Fixtures.Recorder rec = new Fixtures.Recorder(204, "text/plain", "");
    try {
      ConnectionSettings s = new ConnectionSettings("test");
      s.set("Url", rec.url());
      OperationContext ctx = new OperationContext(s);
      ctx.set("entityset", "Products");
      ctx.set("entityname", "Product");
      ctx.set("schemanamespace", "NS");
      String[][] props = {{"Address.City", "NS.Address.Edm.String", "Paris"}, {"Name", "Edm.String", "Tea"},
          {"Price", "Edm.Decimal", ""}, {"InStock", "Edm.Boolean", "true"}, {"Color", "NS.Color", "1"}};
      for (String[] p : props) {
        // add appends to each list, so the three lists stay in step by position.
        ctx.add("propertyname", p[0]);
        ctx.add("propertytype", p[1]);
        ctx.add("propertyvalue", p[2]);
      }
      new ODataService(ctx).insertEntity(null);
      assertEquals("POST /svc/Products application/atom+xml", rec.method + " " + rec.path + " " + rec.header("Content-Type"));
      // term joins schemanamespace and entityname; the empty Price is written as m:null.
      for (String part : new String[] {"term=\"NS.Product\"", "<d:Name m:type=\"Edm.String\">Tea</d:Name>", "<d:Price m:null=\"true\"/>",
          "<d:Address m:type=\"NS.Address\">\r\n        <d:City m:type=\"Edm.String\">Paris</d:City>\r\n      </d:Address>",
          "<d:InStock m:type=\"Edm.Boolean\">true</d:InStock>", "<d:Color m:type=\"NS.Color\">1</d:Color>"})
        assertTrue(part, rec.body.contains(part));
      ODataService json = new ODataService(ctx);
      json.setFormat("JSON");
      json.setVersion("4");
      json.insertEntity(null);
      assertEquals("application/json", rec.header("Content-Type"));
      // Both sides are parsed, so key order and spacing do not matter. InStock and Color go out as
      // JSON boolean and number, and @odata.type is prefixed with '#'.
      assertEquals(JsonParser.parseString("{'@odata.type':'#NS.Product','Name':'Tea','Price':null,'InStock':true,'Address':{'City':'Paris'},'Color':1}"),
          JsonParser.parseString(rec.body));
      // A lower-case DataFormat is still ATOM.
      ODataService atom = new ODataService(ctx);
      // Only upper-case JSON switches the format, so "atom" here still gives ATOM.
      atom.setFormat("atom");
      atom.setVersion("4");
      atom.insertEntity(null);
      assertEquals("application/atom+xml", rec.header("Content-Type"));
    } finally {
      rec.server.stop(0);
    }
  }

  @Test public void errorParsing() throws Exception {
    String json = "{'odata.error':{'code':'','message':{'lang':'en','value':'X'},'innererror':{'message':'Y'}}}".replace('\'', '"');
    String xml = "<?xml version='1.0'?><error xmlns='http://schemas.microsoft.com/ado/2007/08/dataservices/metadata'><code/>"
        + "<message>X</message><innererror><message>Y</message></innererror></error>";
    // Both servers answer 400, one with a JSON error body and one with an XML one, to cover both
    // parsers.
    Fixtures.Recorder get = new Fixtures.Recorder(400, "application/json", json), post = new Fixtures.Recorder(400, "application/xml", xml);
    try {
      for (Fixtures.Recorder rec : List.of(get, post)) {
        ConnectionSettings s = new ConnectionSettings("test");
        s.set("Url", rec.url());
        OperationContext ctx = new OperationContext(s);
        ctx.set("entityset", "Products");
        ctx.set("id", rec.url() + "Products(1)");
        ODataService service = new ODataService(ctx);
        // Both bodies give the message X followed by the inner message Y; the empty code is not
        // shown.
        assertEquals("Server reported error: X Inner Exception: Y", assertThrows(OperationException.class, () -> {
          // executeQuery makes the request that gets the JSON error; deleteEntity makes the one
          // that gets the XML error.
          if (rec == get) service.executeQuery(rec.url(), "search", "GET");
          else service.deleteEntity(null);
        }).getMessage());
      }
    } finally {
      get.server.stop(0);
      post.server.stop(0);
    }
  }
}
