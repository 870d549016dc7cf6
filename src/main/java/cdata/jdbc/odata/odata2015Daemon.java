package cdata.jdbc.odata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

/**
 * Serves the driver to other programs on a TCP port of this machine: each line a client sends
 * runs as one SQL statement on one shared connection; answers are tab-separated UTF-8 lines.
 */
public class odata2015Daemon {
  private volatile ServerSocket server;

  /** Opens the connection, then listens on 127.0.0.1 at the port until close(); blocks. */
  public void serve(int port, String connectionString, String title) throws Exception {
    Connection conn = new ODataDriver().connect("jdbc:odata:" + connectionString, new Properties());
    if (conn == null) throw new Exception("The driver does not accept the connection string: " + connectionString);
    try (conn; ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      server = s;
      System.out.println(title + " listening on 127.0.0.1:" + s.getLocalPort());
      while (!s.isClosed()) {
        Socket client;
        try {
          client = s.accept();
        } catch (IOException e) {
          if (s.isClosed()) return;
          throw e;
        }
        new Thread(() -> talk(client, conn, title)).start();
      }
    }
  }

  /** Stops listening; serve then returns. */
  public void close() throws IOException {
    if (server != null) server.close();
  }

  private void talk(Socket client, Connection conn, String title) {
    try (client; Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
         BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
      out.write(title + "\n");
      out.flush();
      for (String line; (line = in.readLine()) != null; ) {
        if (line.trim().isEmpty()) continue;
        out.write(run(conn, line));
        out.flush();
      }
    } catch (IOException e) {
      // the client went away
    }
  }

  private static String run(Connection conn, String sql) {
    StringBuilder b = new StringBuilder();
    synchronized (conn) {
      try (Statement st = conn.createStatement()) {
        if (!st.execute(sql)) return "(" + st.getUpdateCount() + " rows)\n";
        ResultSet rs = st.getResultSet();
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount(), rows = 0;
        for (int i = 1; i <= n; i++) b.append(i > 1 ? "\t" : "").append(md.getColumnName(i));
        b.append('\n');
        for (; rs.next(); rows++) {
          for (int i = 1; i <= n; i++) {
            String v = rs.getString(i);
            b.append(i > 1 ? "\t" : "").append(v == null ? "" : v);
          }
          b.append('\n');
        }
        return b.append('(').append(rows).append(" rows)\n").toString();
      } catch (Exception e) {
        return "Error: " + e.getMessage() + "\n";
      }
    }
  }
}
