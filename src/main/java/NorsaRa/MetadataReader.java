package NorsaRa;
public class MetadataReader {
  public MetadataReader(OperationContext config) { }
  public void setVersion(String version) { throw new UnsupportedOperationException("skeleton"); }
  public void setFormat(String format) { throw new UnsupportedOperationException("skeleton"); }
  public void read(String edmx, boolean valueCompletionSource) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
