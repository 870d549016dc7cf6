/*
 * Reads a name, e-mail and product key as lines from the reader given to setResponseReader, and
 * sends them as a URL-encoded form with the node id and product number. The form goes by POST to
 * the server named in the odata.license.server property. The reply is parsed as &-separated
 * name=value pairs, and Licensing.saveLicense runs only when the key value is non-empty, with
 * expires or an empty string. setResponseReader must come before install, because ask reads from
 * the reader field.
 */
package cdata.jdbc.odata;

import NorsaRa.Licensing;
import NorsaRa.RequestClient;
import NorsaRa.ScriptException;

import java.io.BufferedReader;
import java.io.Reader;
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
  /**
   * Set only by setResponseReader; until then it is null, and the first ask inside install fails.
   */
  private BufferedReader reader;

  public void setResponseReader(Reader reader) {
    this.reader = new BufferedReader(reader);
  }

  public void install() throws Exception {
    // The empty default makes a missing property and an empty one the same case, both rejected
    // below.
    String server = System.getProperty("odata.license.server", "");
    if (server.isEmpty()) {
      throw new Exception("No license server is set: start with -Dodata.license.server=<URL of the license server>.");
    }
    // Prompts come in the order name, e-mail, product key. Each answer is URL-encoded, so an & or
    // = typed in an answer stays inside its own field.
    String form = "name=" + encode(ask("Name: ")) + "&email=" + encode(ask("E-mail: "))
        + "&productkey=" + encode(ask("Product key: ")) + "&nodeid=" + encode(Licensing.LIC_GETNODEID())
        + "&product=" + PRODUCT;
    RequestClient client = new RequestClient(null);
    client.setContentType("application/x-www-form-urlencoded");
    client.setPostData(form);
    String body;
    try {
      // trim drops a trailing newline that would otherwise end up in the last decoded value.
      body = client.post(server).trim();
    } catch (ScriptException e) {
      // A refusal: the server's own answer, else the HTTP status.
      throw new Exception(client.getErrorResponse().isEmpty() ? e.getMessage() : client.getErrorResponse().trim());
    }
    Map<String, String> answer = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      // eq > 0 skips pieces with no '=' and pieces that start with it, such as "=x". Only values
      // are decoded, names are kept as sent, and a repeated name keeps its last value.
      if (eq > 0) answer.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    if (answer.getOrDefault("key", "").isEmpty()) {
      // Without a key the whole reply body becomes the message, or the HTTP status line when the
      // body is empty.
      throw new Exception(body.isEmpty() ? client.getStatusLine() : body);
    }
    Licensing.saveLicense(PRODUCT, answer.get("key"), answer.getOrDefault("expires", ""));
    System.out.println("The license was installed.");
  }

  /** Prints the prompt and reads one line; end of input is an empty answer. */
  private String ask(String prompt) throws Exception {
    System.out.print(prompt);
    System.out.flush();
    String line = reader.readLine();
    // End of input (null) and a blank line both give "", so the form then carries an empty field.
    return line == null ? "" : line.trim();
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
