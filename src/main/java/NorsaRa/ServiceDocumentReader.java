package NorsaRa;
public class ServiceDocumentReader {
  public String serviceUrl = "";
  public ServiceDocumentReader(OperationContext config) { }
  public void read(String text, String contentType) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
