/*
 * Sends one HTTP request per call and keeps the outcome in fields that the getters read. Callers
 * set headers, cookies, a body content type and post data, then call send, post or put. Each of
 * these goes through request, which builds the connection from the settings, writes any body, and
 * overwrites the status line, response headers, content type, data and error response. Headers,
 * cookies and post data persist across calls, so a reused client sends them again. A status of 400
 * or more throws only after the body has been read, so getErrorResponse still holds the reply.
 */
package NorsaRa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

/**
 * One HTTP exchange at a time over HttpURLConnection: GET, POST or PUT. Honours the settings
 * Timeout (seconds), AuthScheme BASIC with User/Password, ProxyServer and ProxyPort.
 */
public class RequestClient {
  private final ConnectionSettings settings;
  private final Hashtable<String, String> headers = new Hashtable<String, String>();
  /**
   * Cookies accumulate in one Cookie header value and nothing removes them; addCookie("a","1")
   * then addCookie("b","2") gives "a=1; b=2".
   */
  private final StringBuilder cookies = new StringBuilder();
  private String requestType = "";
  private String url = "";
  private String postData = "";
  private HttpURLConnection connection;
  private boolean closed;
  private Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
  private String contentType = "";
  private String statusLine = "";
  private byte[] data = new byte[0];
  private String errorResponse = "";

  public RequestClient(ConnectionSettings settings) {
    this.settings = settings;
  }

  /** Sets a request header, keyed as given; the same key replaces the value. */
  public void addHeader(String name, String value) {
    headers.put(name, value);
  }

  public Hashtable getHeaders() {
    return headers;
  }

  /** The content type of the request body. */
  public void setContentType(String contentType) {
    // This is the type of the request body; the response type is kept in contentType. It is sent
    // only when the request has a body.
    requestType = contentType == null ? "" : contentType;
  }

  /** The content type of the last response, "" without one. */
  public String getContentType() {
    return contentType;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /** GET on the url. */
  public void send() throws ScriptException {
    request("GET", url, null);
  }

  public void setPostData(String data) {
    postData = data == null ? "" : data;
  }

  /** POSTs the post data and returns the response body as UTF-8 text. */
  public String post(String url) throws ScriptException {
    request("POST", url, postData);
    return new String(data, StandardCharsets.UTF_8);
  }

  /** PUTs the post data. */
  public void put(String url) throws ScriptException {
    request("PUT", url, postData);
  }

  public void addCookie(String name, String value) {
    cookies.append(cookies.length() > 0 ? "; " : "").append(name).append('=').append(value);
  }

  /** Lower-case header names of the last response; several values are joined with ", ". */
  public Hashtable getResponseHeaders() {
    return responseHeaders;
  }

  public String getStatusLine() {
    return statusLine;
  }

  public byte[] getResponseData() {
    return data;
  }

  /** The body of the last HTTP error response, "" if none. */
  public String getErrorResponse() {
    return errorResponse;
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    if (connection != null) connection.disconnect();
    closed = true;
  }

  private void request(String method, String target, String body) throws ScriptException {
    try {
      String proxyHost = settings == null ? "" : settings.get("ProxyServer");
      // A proxy is used only when ProxyServer is non-empty, and 80 is passed to TextHelper.toInt
      // as the default port.
      Proxy proxy = proxyHost.isEmpty() ? Proxy.NO_PROXY
          : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, TextHelper.toInt(settings.get("ProxyPort"), 80)));
      connection = (HttpURLConnection) new URL(target).openConnection(proxy);
      closed = false;
      // Timeout is in seconds, so "30" gives 30000 ms; 0, which is also the value without
      // settings, means no limit for HttpURLConnection.
      int timeout = settings == null ? 0 : TextHelper.toInt(settings.get("Timeout"), 0) * 1000;
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod(method);
      for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
      // Basic credentials are added only when no caller header is named Authorization in any case,
      // so an explicit header always wins.
      if (settings != null && settings.get("AuthScheme").equalsIgnoreCase("BASIC")
          && headers.keySet().stream().noneMatch("Authorization"::equalsIgnoreCase)) {
        String user = settings.get("User") + ":" + settings.get("Password");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
      }
      if (cookies.length() > 0) connection.setRequestProperty("Cookie", cookies.toString());
      if (body != null) {
        connection.setDoOutput(true);
        if (!requestType.isEmpty()) connection.setRequestProperty("Content-Type", requestType);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = connection.getResponseCode();
      // Header field 0 of HttpURLConnection is the status line, such as "HTTP/1.1 200 OK".
      statusLine = connection.getHeaderField(0) == null ? "" : connection.getHeaderField(0);
      responseHeaders = new Hashtable<String, String>();
      String key;
      // Field keys start at index 1 and the loop stops at the first null key; repeated names such
      // as two Set-Cookie headers merge into one value joined by ", ".
      for (int i = 1; (key = connection.getHeaderFieldKey(i)) != null; i++)
        responseHeaders.merge(key.toLowerCase(), connection.getHeaderField(i), (x, y) -> x + ", " + y);
      contentType = connection.getContentType() == null ? "" : connection.getContentType();
      // For error codes the body comes from getErrorStream, which may be null; data then stays an
      // empty array.
      InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      data = new byte[0];
      if (in != null) try (InputStream stream = in) {
        data = stream.readAllBytes();
      }
      errorResponse = code >= 400 ? new String(data, StandardCharsets.UTF_8) : "";
      if (code >= 400) throw new ScriptException("HTTP " + code + " " + connection.getResponseMessage());
    } catch (IOException | IllegalArgumentException e) {
      // I/O failures and argument errors, such as a port out of range for InetSocketAddress, both
      // become ScriptException, with toString used when there is no message.
      throw new ScriptException(e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }
}
