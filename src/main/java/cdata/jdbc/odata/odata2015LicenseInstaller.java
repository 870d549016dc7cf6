package cdata.jdbc.odata;

import NorsaRa.Licensing;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the licence details, sends them with the node id to the licence server named by the
 * system property odata.license.server, and saves the licence only when the server grants one.
 */
public class odata2015LicenseInstaller {
  private static final int PRODUCT = 14;
  private BufferedReader reader;

  public void setResponseReader(Reader reader) {
    this.reader = new BufferedReader(reader);
  }

  public void install() throws Exception {
    String server = System.getProperty("odata.license.server", "");
    if (server.isEmpty()) {
      throw new Exception("No license server is set: start with -Dodata.license.server=<URL of the license server>.");
    }
    String form = "name=" + encode(ask("Name: ")) + "&email=" + encode(ask("E-mail: "))
        + "&productkey=" + encode(ask("Product key: ")) + "&nodeid=" + encode(Licensing.LIC_GETNODEID())
        + "&product=" + PRODUCT;
    HttpURLConnection c = (HttpURLConnection) URI.create(server).toURL().openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    int status = c.getResponseCode();
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    c.disconnect();
    Map<String, String> answer = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) answer.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    if (status != 200 || answer.getOrDefault("key", "").isEmpty()) {
      throw new Exception(body.isEmpty() ? "HTTP " + status + " " + c.getResponseMessage() : body);
    }
    Licensing.saveLicense(PRODUCT, answer.get("key"), answer.getOrDefault("expires", ""));
    System.out.println("The license was installed.");
  }

  /** Prints the prompt and reads one line; end of input is an empty answer. */
  private String ask(String prompt) throws Exception {
    System.out.print(prompt);
    System.out.flush();
    String line = reader.readLine();
    return line == null ? "" : line.trim();
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
