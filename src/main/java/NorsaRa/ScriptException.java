/*
 * Carries only a message; engine failures travel as this checked type.
 */
package NorsaRa;

/** The checked failure of the script engine and of every operation it runs. */
public class ScriptException extends Exception {
  public ScriptException(String message) {
    super(message);
  }
}
