/*
 * Breaks a connection string into a raw Hashtable from name to value; null or empty input gives an
 * empty table.
 */
package NorsaRa;

import java.util.Hashtable;

public class ConnectionStringParser {
  /**
   * Splits "Key=Value;Key=Value" into its parts. Keys and values are kept as written; empty parts
   * are skipped; a part without "=" is a parse error.
   */
  public static Hashtable parse(String connectionString) throws ScriptException {
    Hashtable parts = new Hashtable();
    if (TextHelper.isNullOrEmpty(connectionString)) return parts;
    String[] items = TextHelper.splitOn(connectionString, ';');
    for (int i = 0; i < items.length; i++) {
      if (items[i].trim().length() == 0) continue;
      int eq = items[i].indexOf('=');
      // eq <= 0 also refuses a part that starts with '='. Only the key is trimmed, not the value,
      // and a repeated key keeps its last value.
      if (eq <= 0) throw new ScriptException(Localization.get("parse.error") + items[i].trim());
      parts.put(items[i].substring(0, eq).trim(), items[i].substring(eq + 1));
    }
    return parts;
  }
}
