/*
 * Turns a text setting into a boolean, accepting a small set of true words and treating everything
 * else as false.
 */
package NorsaRa;

public class BoolHelper {
  /** "true", "yes", "on" and "1", in any case, are true; anything else, null included, is false. */
  public static boolean parse(String value) {
    if (value == null) return false;
    String v = value.trim().toLowerCase();
    return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1");
  }
}
