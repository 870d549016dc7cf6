package cdata.jdbc.odata;

import static org.junit.Assert.*;

import NorsaRa.DriverException;
import NorsaRa.Fixtures;
import java.sql.*;
import java.util.*;
import org.junit.*;
import standin.ODataStandIn;

public class ODataDriverTest {
  static ODataStandIn odata;

  @BeforeClass public static void start() throws Exception { odata = ODataStandIn.start(0); }

  @AfterClass public static void stop() throws Exception { odata.stop(); }

  @Test public void registrationTakesTheDriverPrefixesOnly() throws Exception {
    for (String u : new String[] {"jdbc:odata:", "JDBC:CData:OData:Url=x", "jdbc:RSSBUS:odata:"})
      assertTrue(u, DriverManager.getDriver(u) instanceof ODataDriver);
    for (String u : new String[] {"jdbc:odata://host", "jdbc:mysql://host/db"})
      try { DriverManager.getDriver(u); fail(u); } catch (SQLException e) { }
    ClassLoader jar = new java.net.URLClassLoader(new java.net.URL[] {new java.io.File("target/classes").toURI().toURL()}, ClassLoader.getPlatformClassLoader());
    assertEquals(ODataDriver.class.getName(), ServiceLoader.load(Driver.class, jar).iterator().next().getClass().getName());
  }

  @Test public void connectMergesPropsDefaultsAndUrl() throws Exception {
    Properties p = new Properties();
    p.setProperty("Url", "http://127.0.0.1:1/wrong/");
    p.setProperty("Custom Url Params", "$top=1");
    try (Connection c = DriverManager.getConnection("jdbc:cdata:odata:Url=" + odata.url(), p)) {
      ResultSet rs = c.createStatement().executeQuery("SELECT Name FROM Products");
      assertEquals("[{Name=Chai}]", Fixtures.rows(rs).toString());
    }
  }

  @Test public void connectRefusesMissingUrlAndMalformedString() throws Exception {
    for (String s : new String[] {"Timeout=5", "Url=" + odata.url() + ";oops"})
      try { Fixtures.connect(s); fail(s); } catch (DriverException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(s.startsWith("Url") ? "lacks '=': oops" : "missing: Url"));
      }
  }

  @Test public void propertyInfoSortsNamesAndPrefersUrlOverPropsOverDefaults() throws Exception {
    Properties p = new Properties();
    p.setProperty("timeout", "99");
    p.setProperty("verbosity", "5");
    p.setProperty("user", "bob");
    DriverPropertyInfo[] info = DriverManager.getDriver("jdbc:odata:").getPropertyInfo("jdbc:odata:Url=u;Timeout= 30 ", p);
    Map<String, String> m = new LinkedHashMap<>();
    for (DriverPropertyInfo i : info) assertNull(i.name, m.put(i.name, i.value));
    List<String> sorted = new ArrayList<>(m.keySet());
    Collections.sort(sorted);
    assertEquals(sorted, new ArrayList<>(m.keySet()));
    assertEquals(sorted.toString().toLowerCase(), sorted.toString());
    assertEquals("bob", m.get("user "));
    assertEquals("", m.get("password "));
    assertEquals("u|30|5|NONE", m.get("url") + "|" + m.get("timeout") + "|" + m.get("verbosity") + "|" + m.get("authscheme"));
  }

  @Test public void runtimeKeyIsEmptyWithoutLicence() {
    assertEquals("", ODataDriver.getRTK());
  }

  @Test public void connectionRunsStatementsAndRefusesOtherMethods() throws Exception {
    Connection c = Fixtures.connect("Url=" + odata.url());
    PreparedStatement ins = c.prepareStatement("INSERT INTO Categories (Id, Name) VALUES (?, ?)");
    ins.setInt(1, 0);
    ins.setString(2, "Seafood");
    assertEquals(1, ins.executeUpdate());
    PreparedStatement q = c.prepareStatement("SELECT Name FROM Categories WHERE Name = ?");
    q.setObject(1, "Seafood");
    assertTrue(q.execute());
    assertEquals(-1, q.getUpdateCount());
    assertEquals("[{Name=Seafood}]", Fixtures.rows(q.getResultSet()).toString());
    Statement st = c.createStatement();
    String id = " WHERE Id = '" + odata.url() + "Categories(3)'";
    st.executeQuery("SELECT Name FROM Categories");
    assertFalse(st.execute("UPDATE Categories SET Name = 'Fish'" + id));
    assertEquals(1, st.getUpdateCount());
    assertNull(st.getResultSet());
    try { st.executeQuery("DELETE FROM Categories" + id); fail(); } catch (SQLException e) { }
    try { c.getMetaData(); fail(); } catch (SQLFeatureNotSupportedException e) { }
    try { st.getMaxRows(); fail(); } catch (SQLFeatureNotSupportedException e) { }
    st.close();
    assertTrue(st.isClosed());
    c.close();
    assertTrue(c.isClosed() && q.isClosed());
    try { c.createStatement(); fail(); } catch (SQLException e) { }
  }
}
