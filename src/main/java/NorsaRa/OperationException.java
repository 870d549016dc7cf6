/*
 * Marks failures raised by operation code; callers catch them as ScriptException.
 */
package NorsaRa;

/** A failure reported by one operation, such as an OData request the service refused. */
public class OperationException extends ScriptException {
  public OperationException(String message) {
    super(message);
  }
}
