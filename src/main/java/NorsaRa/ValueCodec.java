package NorsaRa;
public class ValueCodec {
  public void setFormat(int format) { throw new UnsupportedOperationException("skeleton"); }
  public void setDecodedData(String data) { throw new UnsupportedOperationException("skeleton"); }
  public void encode() throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public byte[] getEncodedData() { throw new UnsupportedOperationException("skeleton"); }
  public void setEncodedData(String data) { throw new UnsupportedOperationException("skeleton"); }
  public void decode() throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public byte[] getDecodedData() { throw new UnsupportedOperationException("skeleton"); }
}
