/*
 * Hands out JDBC connections by passing the settings straight to ScriptConnection.open.
 */
package NorsaRa;

import java.sql.Connection;

public class ConnectionFactory {
  /** Opens a connection whose statements run the scripts of ODataScriptSet with these settings. */
  public static Connection create(ConnectionSettings settings) throws ScriptException {
    return ScriptConnection.open(settings);
  }
}
