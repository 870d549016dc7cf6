package NorsaRa;
import java.util.List;
import java.util.Map;
public class ScriptRunner {
  public ScriptRunner(ConnectionSettings settings) { }
  public List<Map<String, String>> run(String script, String method, Map<String, String> input) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
