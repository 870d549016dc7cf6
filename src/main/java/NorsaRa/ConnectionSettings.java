/*
 * Keeps a connection's settings in a map keyed by lower-cased name, so set and get ignore case. A
 * null value is stored as "", so get cannot tell an empty setting from a missing one. validate
 * checks only Url, and source appears only in its error message.
 */
package NorsaRa;

import java.util.Hashtable;

/** The settings of one connection, by name, matched without regard to case. */
public class ConnectionSettings {
  /** The JDBC URL the connection was opened with. */
  public String url;
  private final String source;
  private final Hashtable<String, String> values = new Hashtable<String, String>();

  public ConnectionSettings(String source) throws ScriptException {
    this.source = source;
  }

  public void set(String name, String value) {
    values.put(name.toLowerCase(), value == null ? "" : value);
  }

  /** The value of the setting, or "" when it is not set. */
  public String get(String name) {
    String value = values.get(name.toLowerCase());
    return value == null ? "" : value;
  }

  /** Refuses settings that lack a required value: a connection needs the Url of the service. */
  public void validate() throws ScriptException {
    if (TextHelper.isNullOrEmpty(get("Url")))
      throw new ScriptException(Localization.get("missing.setting") + "Url (" + source + ")");
  }
}
