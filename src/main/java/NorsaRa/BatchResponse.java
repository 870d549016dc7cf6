/*
 * Breaks a multipart/mixed batch reply into the raw HTTP messages of its parts. load stores the
 * text, and parse finds the first boundary and lets split walk the parts. split recurses into any
 * part that is itself multipart/mixed, so partCount and part read one flat list in document order.
 */
package NorsaRa;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits a multipart/mixed batch reply into the HTTP messages of its parts, changesets included. */
public class BatchResponse {
  private String text = "";
  private final List<String> parts = new ArrayList<>();

  public void load(String text) {
    this.text = text;
  }

  public void parse() throws ScriptException {
    parts.clear();
    // The boundary comes from the first line that starts with "--", not from a Content-Type
    // header.
    Matcher m = Pattern.compile("(?m)^--(\\S+)").matcher(text);
    if (!m.find()) throw new OperationException("The batch response has no boundary.");
    split(text, m.group(1));
  }

  private void split(String body, String boundary) throws ScriptException {
    String d = "--" + boundary;
    int i = body.indexOf(d);
    // The walk stops at the closing delimiter "--boundary--" or when no delimiter is left.
    while (i >= 0 && !body.startsWith("--", i + d.length())) {
      // start is just past the delimiter's line. Each part ends at the CRLF before the next
      // delimiter, so the body needs CRLF there.
      int start = body.indexOf('\n', i) + 1, next = body.indexOf("\r\n" + d, start);
      if (start == 0 || next < 0) throw new OperationException("The batch response ends inside a part.");
      // The part's MIME headers end at the first blank line (none when it starts with one).
      String p = "\r\n" + body.substring(start, next);
      int e = p.indexOf("\r\n\r\n");
      String headers = e < 0 ? p : p.substring(0, e), content = e < 0 ? "" : p.substring(e + 4);
      int b = headers.toLowerCase().indexOf("boundary=");
      if (headers.toLowerCase().contains("multipart/mixed") && b >= 0)
        split(content, headers.substring(b + 9).split("[;\r\n]")[0].trim().replace("\"", ""));
      else {
        while (content.startsWith("\r\n")) content = content.substring(2);
        parts.add(content);
      }
      // Steps past the CRLF so that i lands on the next delimiter.
      i = next + 2;
    }
  }

  public int partCount() {
    return parts.size();
  }

  public byte[] part(int i) {
    return parts.get(i).getBytes(StandardCharsets.UTF_8);
  }
}
