/*
 * forFile only stores the path. Each write opens the file in append mode, writes one line and
 * closes it, so nothing stays open between writes and the first write creates the file.
 */
package NorsaRa;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Appends timestamped lines to a log file. */
public class LogWriter {
  /**
   * Local time to the second, with no zone.
   */
  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
  private final String path;

  private LogWriter(String path) {
    this.path = path;
  }

  public static LogWriter forFile(String path) {
    return new LogWriter(path);
  }

  /** Appends "timestamp [verbosity] message" as one line, in UTF-8. */
  public void write(int verbosity, String message) throws ScriptException {
    String line = LocalDateTime.now().format(STAMP) + " [" + verbosity + "] " + message + System.lineSeparator();
    try (FileOutputStream out = new FileOutputStream(path, true)) {
      out.write(line.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new ScriptException("Unable to write to the log file: " + e.getMessage());
    }
  }
}
