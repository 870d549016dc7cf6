package NorsaRa;
import java.util.Hashtable;
public class RequestClient {
  public RequestClient(ConnectionSettings settings) { }
  public void addHeader(String name, String value) { throw new UnsupportedOperationException("skeleton"); }
  public Hashtable getHeaders() { throw new UnsupportedOperationException("skeleton"); }
  public void setContentType(String contentType) { throw new UnsupportedOperationException("skeleton"); }
  public String getContentType() { throw new UnsupportedOperationException("skeleton"); }
  public void setUrl(String url) { throw new UnsupportedOperationException("skeleton"); }
  public void send() throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public void setPostData(String data) { throw new UnsupportedOperationException("skeleton"); }
  public String post(String url) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public void put(String url) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public void addCookie(String name, String value) { throw new UnsupportedOperationException("skeleton"); }
  public Hashtable getResponseHeaders() { throw new UnsupportedOperationException("skeleton"); }
  public String getStatusLine() { throw new UnsupportedOperationException("skeleton"); }
  public byte[] getResponseData() { throw new UnsupportedOperationException("skeleton"); }
  public String getErrorResponse() { throw new UnsupportedOperationException("skeleton"); }
  public boolean isClosed() { throw new UnsupportedOperationException("skeleton"); }
  public void close() { throw new UnsupportedOperationException("skeleton"); }
}
