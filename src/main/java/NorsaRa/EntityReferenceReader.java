package NorsaRa;
public class EntityReferenceReader {
  public EntityReferenceReader(OperationContext config) { }
  public void read(String text) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
