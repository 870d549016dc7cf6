package NorsaRa;
public class BatchResponse {
  public void load(String text) { throw new UnsupportedOperationException("skeleton"); }
  public void parse() throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public int partCount() { throw new UnsupportedOperationException("skeleton"); }
  public byte[] part(int i) { throw new UnsupportedOperationException("skeleton"); }
}
