package NorsaRa;
public class EntryReader {
  public boolean singleEntry;
  public boolean singleton;
  public String collectionFormat = "";
  public EntryReader(OperationContext config) { }
  public void setServiceUrl(String serviceUrl) { throw new UnsupportedOperationException("skeleton"); }
  public void read(String text, String contentType) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
