/*
 * parse reads text into a moment with an offset and returns a new converter holding it; format
 * prints that moment by a pattern. format needs a converter returned by parse, since only parse
 * sets the moment.
 */
package NorsaRa;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

/** Reads a date, time or date-time and writes it out again by a pattern. */
public class DateConverter {
  private OffsetDateTime moment;

  /**
   * A converter holding the moment of the text: a value without an offset is UTC, a date alone
   * is midnight and a time alone is on 1970-01-01.
   */
  public DateConverter parse(String text) throws ScriptException {
    String s = text == null ? "" : text.trim();
    // A space at position 10 becomes 'T', so text shaped like "yyyy-MM-dd HH:mm" reads as ISO
    // date-time.
    if (s.length() > 10 && s.charAt(10) == ' ') s = s.substring(0, 10) + "T" + s.substring(11);
    DateConverter result = new DateConverter();
    try {
      // The kind is chosen by shape: a 'T' after the first character means a date-time, otherwise
      // a ':' means a time, otherwise a date.
      if (s.indexOf('T') > 0) {
        // parseBest tries a value with an offset first and falls back to a local date-time, which
        // is then taken as UTC.
        TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
        result.moment = t instanceof OffsetDateTime ? (OffsetDateTime) t : ((LocalDateTime) t).atOffset(ZoneOffset.UTC);
      } else if (s.indexOf(':') > 0) {
        result.moment = LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1)).atOffset(ZoneOffset.UTC);
      } else {
        result.moment = LocalDate.parse(s).atStartOfDay().atOffset(ZoneOffset.UTC);
      }
    } catch (DateTimeParseException e) {
      // Any text that does not parse, empty text included, is reported as it was given.
      throw new ScriptException("Unable to read the date: " + text);
    }
    return result;
  }

  /** Formats by the pattern: fff is milliseconds, zzz the offset "+hh:mm"; the rest as in java.time. */
  public String format(String pattern) {
    // fff and zzz are swapped for java.time letters before the pattern is built. For example,
    // "HH:mm:ss.fff zzz" becomes "HH:mm:ss.SSS xxx" and prints like "10:00:00.000 +00:00".
    return moment.format(DateTimeFormatter.ofPattern(pattern.replace("fff", "SSS").replace("zzz", "xxx")));
  }
}
