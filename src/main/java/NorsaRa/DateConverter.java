package NorsaRa;
public class DateConverter {
  public DateConverter parse(String text) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public String format(String pattern) { throw new UnsupportedOperationException("skeleton"); }
}
