package NorsaRa;
public class LogWriter {
  public static LogWriter forFile(String path) { throw new UnsupportedOperationException("skeleton"); }
  public void write(int verbosity, String message) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
