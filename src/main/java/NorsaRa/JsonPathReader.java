package NorsaRa;
public class JsonPathReader {
  public void load(String text) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public boolean hasPath(String path) { throw new UnsupportedOperationException("skeleton"); }
  public void selectPath(String path) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public String getValue() { throw new UnsupportedOperationException("skeleton"); }
}
