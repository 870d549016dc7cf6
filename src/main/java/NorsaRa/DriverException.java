/*
 * Lets the driver report its failures as the SQLException that JDBC callers handle.
 */
package NorsaRa;

import java.sql.SQLException;

/** The SQLException the JDBC driver throws; it carries only the message of the failure. */
public class DriverException extends SQLException {
  public DriverException(String message) {
    super(message);
  }
}
