/*
 * Helpers the driver tests share. connect opens the driver through DriverManager, and rows copies
 * a ResultSet into maps keyed by column name. Recorder is an HttpServer on a free loopback port
 * that sends one fixed status, content type and body for every path, and keeps the method, path,
 * headers and body of the last request. Its fields are written on the server's thread and read by
 * the test thread after a call returns, which is why they are volatile.
 */
package NorsaRa;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the tests share: rows read from a ResultSet, a driver connection, and a server that records one request. */
public class Fixtures {
  /** Opens a driver connection through DriverManager with the connection string after "jdbc:odata:". */
  public static Connection connect(String connectionString) throws Exception {
    return DriverManager.getConnection("jdbc:odata:" + connectionString);
  }

  /** Every row as a map of column name to value, in order. */
  public static List<Map<String, String>> rows(ResultSet rs) throws Exception {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    ResultSetMetaData md = rs.getMetaData();
    while (rs.next()) {
      Map<String, String> row = new LinkedHashMap<String, String>();
      // JDBC columns are numbered from 1. LinkedHashMap keeps the column order when a row is
      // printed, and getString gives null for an SQL NULL.
      for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnName(i), rs.getString(i));
      rows.add(row);
    }
    return rows;
  }

  /** A server on 127.0.0.1 that answers every request with one fixed reply and keeps the last request. */
  public static class Recorder {
    public final HttpServer server;
    public volatile String method, path, body;
    public volatile Map<String, List<String>> headers;

    public Recorder(int status, String contentType, String reply) throws Exception {
      // Port 0 lets the system pick a free port, which url reads back from the bound address.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().toString();
        headers = ex.getRequestHeaders();
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The request body is read in full before any reply, so body holds the whole payload.
        in.transferTo(buf);
        body = buf.toString(StandardCharsets.UTF_8);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", contentType);
        // A length of -1 tells HttpServer that no body follows, as for a 204 with an empty reply.
        // Otherwise the length is the UTF-8 byte count, which can differ from the string length.
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
          os.write(out);
        }
      });
      server.start();
    }

    public String url() {
      // The "/" context takes every path, so /svc/ is only the base the tests pass as Url.
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/svc/";
    }

    public String header(String name) {
      // Before the first request headers is null and the result is null. HttpServer's Headers
      // match names without case, and only the first of several values is returned.
      List<String> v = headers == null ? null : headers.get(name);
      return v == null ? null : v.get(0);
    }
  }
}
