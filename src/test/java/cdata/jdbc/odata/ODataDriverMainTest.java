package cdata.jdbc.odata;

import static org.junit.Assert.*;

import NorsaRa.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import org.junit.*;
import standin.*;

public class ODataDriverMainTest {
  static ODataStandIn odata;
  static HttpServer licenses;

  @BeforeClass public static void start() throws Exception {
    odata = ODataStandIn.start(0);
    licenses = LicenseServerStandIn.start(0);
  }

  @AfterClass public static void stop() throws Exception {
    odata.stop();
    licenses.stop(0);
  }

  static String main(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try { ODataDriverMain.main(args); } finally { System.setOut(old); }
    return b.toString().trim();
  }

  @Test public void versionPrintsTheBanner() {
    assertTrue(main("-version").startsWith("CData JDBC Driver for OData 2015 (Build: 15.0.5816.0)"));
  }

  @Test public void nodeIdPrintsThisMachinesId() {
    String id = main("-nodeid");
    assertTrue(id, id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
    assertEquals(Licensing.LIC_GETNODEID(), id);
    assertEquals(id, main("-NodeId"));
  }

  @Test public void licenseRefusedEndsWithErrorAndSavesNothing() throws Exception {
    Path home = Files.createTempDirectory("home");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
        "-Duser.home=" + home, "-Dodata.license.server=http://127.0.0.1:" + licenses.getAddress().getPort() + "/",
        "cdata.jdbc.odata.ODataDriverMain", "-license").redirectErrorStream(true).start();
    try (Writer w = new OutputStreamWriter(p.getOutputStream())) { w.write("Jane\njane@example.com\nKEY-1\n"); }
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(255, p.waitFor());
    assertTrue(out, out.contains("Error: " + LicenseServerStandIn.REFUSAL));
    assertEquals(1, Files.walk(home).count());
  }

  @Test public void installerSendsAnswersAndSavesOnlyAGrantedLicence() throws Exception {
    String home = System.getProperty("user.home");
    Fixtures.Recorder r = new Fixtures.Recorder(200, "text/plain", "");
    try {
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      odata2015LicenseInstaller i = new odata2015LicenseInstaller();
      i.setResponseReader(new StringReader("Jane\nj@x.org\nK 1\n"));
      System.setProperty("odata.license.server", r.url());
      try { i.install(); fail(); } catch (Exception e) { assertEquals("HTTP/1.1 200 OK", e.getMessage()); }
      assertEquals("name=Jane&email=j%40x.org&productkey=K+1&nodeid=" + Licensing.LIC_GETNODEID() + "&product=14", r.body);
      assertEquals("", ODataDriver.getRTK());
      System.clearProperty("odata.license.server");
      try { i.install(); fail(); } catch (Exception e) { assertTrue(e.getMessage().contains("odata.license.server")); }
    } finally {
      System.setProperty("user.home", home);
      r.server.stop(0);
    }
  }

  @Test(timeout = 20000) public void commandLineReadsOptionsAndRefusesBadOnes() throws Exception {
    CommandLineArgs a = CommandLine.parse(new String[] {"-Port", "8", "-nodeid", "--connection", "Url=x"});
    assertEquals("8||Url=x", a.get("port") + "|" + a.get("nodeid") + "|" + a.get("connection"));
    assertTrue(a.has("NodeId") && !a.has("license"));
    try { CommandLine.parse(new String[] {"-port", "8", "9"}); fail(); } catch (ScriptException e) { }
    for (String[] s : new String[][] {{"-port", "x", "-connection", "Url=x"}, {"-port", "8"}, {"-port", "0", "-connection", "Timeout=5"}})
      try { CommandLine.runDaemon(new odata2015Daemon(), CommandLine.parse(s), "t"); fail(); } catch (Exception e) {
        assertTrue(e.getMessage(), e.getMessage().contains(s[1].equals("0") ? "Url" : "Usage"));
      }
  }

  static Socket dial(int port) throws Exception {
    for (int i = 0; ; i++) try { return new Socket("127.0.0.1", port); } catch (IOException e) { if (i > 100) throw e; Thread.sleep(100); }
  }

  @Test public void daemonAnswersStatementsOverASocket() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    odata2015Daemon d = new odata2015Daemon();
    String[] args = {"-port", "" + port, "-connection", "Url=" + odata.url()};
    Thread t = new Thread(() -> { try { CommandLine.runDaemon(d, CommandLine.parse(args), "title"); } catch (Exception e) { } });
    t.start();
    try (Socket s = dial(port)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
      PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
      assertEquals("title", in.readLine());
      out.println("SELECT Name, Price FROM Products WHERE Id = 2");
      out.println("SELECT Name FROM Categories ORDER BY Name DESC");
      out.println("SELEKT 1");
      out.println("SELECT Name FROM Products LIMIT 1");
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < 11; i++) b.append(in.readLine()).append('|');
      assertEquals("Name\tPrice|Chang\t19|(1 rows)|Name|Condiments|Beverages|(2 rows)|"
          + "Error: Unsupported SQL statement: SELEKT 1|Name|Chai|(1 rows)|", b.toString());
    } finally {
      d.close();
      t.join(5000);
    }
    assertFalse(t.isAlive());
  }
}
