package NorsaRa;
public class XmlPathReader {
  public void configure(String option) { throw new UnsupportedOperationException("skeleton"); }
  public void load(String text) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public boolean hasPath(String path) { throw new UnsupportedOperationException("skeleton"); }
  public void selectPath(String path) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public String getText() { throw new UnsupportedOperationException("skeleton"); }
  public int attributeCount() { throw new UnsupportedOperationException("skeleton"); }
  public String attributeName(int i) { throw new UnsupportedOperationException("skeleton"); }
  public String attributeValue(int i) { throw new UnsupportedOperationException("skeleton"); }
}
