/*
 * Stores parsed options keyed by lower-case name; has and get lower-case the name asked for, so
 * lookups ignore case.
 */
package NorsaRa;

import java.util.HashMap;
import java.util.Map;

/** The options given on the command line, by lower-case name. */
public class CommandLineArgs {
  /**
   * Package-private so that CommandLine.parse can fill it.
   */
  final Map<String, String> values = new HashMap<>();

  public boolean has(String option) {
    return values.containsKey(option.toLowerCase());
  }

  /** The option's value; "" when absent or given without one. */
  public String get(String option) {
    return values.getOrDefault(option.toLowerCase(), "");
  }
}
