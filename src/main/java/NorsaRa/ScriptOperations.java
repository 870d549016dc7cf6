package NorsaRa;
import java.util.List;
import java.util.Map;
public class ScriptOperations {
  public static List<Map<String, String>> run(String op, Map<String, String> input, ConnectionSettings settings) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
