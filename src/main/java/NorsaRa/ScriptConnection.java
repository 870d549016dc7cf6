package NorsaRa;
import java.sql.Connection;
public class ScriptConnection {
  public static Connection open(ConnectionSettings settings) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
