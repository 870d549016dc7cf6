/*
 * Parses a tag-based script and interprets it against named items. run resets the state and reads
 * the whole text into a tree with nodes and element. It runs the children of top-level rsb:script
 * elements regardless of method and runs any other top-level element directly; nested rsb:script
 * elements run only when their method matches. Items are maps addressed as item.attr: _input holds
 * the given input, global starts empty, and record is the current row of an enclosing rsb:call.
 * rsb:push copies a map into pushed, which run returns.
 */
package NorsaRa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Interprets the rsb: scripts of ODataScriptSet; the records they push are the result. */
public class ScriptRunner {
  /**
   * Matches def('x'), def("x") or def(x); group 2 is the default text.
   */
  private static final Pattern DEF = Pattern.compile("def\\(\\s*(['\"]?)(.*)\\1\\s*\\)");
  private final ConnectionSettings settings;
  /**
   * Item names are lower-cased keys, while the keys inside each item keep their case and are found
   * with key.
   */
  private final Map<String, Map<String, String>> items = new LinkedHashMap<>();
  private List<Map<String, String>> pushed;
  private Map<String, String> record;
  /**
   * value holds the current rsb:enum piece, read as _value, and is null outside an enum.
   */
  private String text, method, value;
  private int pos;

  /** One element of the script: lower-case name and attribute names, children. */
  private static class Node {
    String name;
    Map<String, String> attrs = new LinkedHashMap<>();
    List<Node> kids = new ArrayList<>();

    String attr(String name) {
      String v = attrs.get(name);
      return v == null ? "" : v;
    }
  }

  public ScriptRunner(ConnectionSettings settings) {
    this.settings = settings;
  }

  public List<Map<String, String>> run(String script, String method, Map<String, String> input) throws ScriptException {
    text = script;
    pos = 0;
    this.method = method;
    record = null;
    value = null;
    pushed = new ArrayList<>();
    items.clear();
    items.put("_input", new LinkedHashMap<>(input));
    items.put("global", new LinkedHashMap<>());
    for (Node n : nodes(null)) {
      if (n.name.equals("rsb:script")) exec(n.kids);
      else exec(n);
    }
    return pushed;
  }

  // The tag reader: elements, attributes (quoted or not), comments; text is ignored.

  private List<Node> nodes(String end) throws ScriptException {
    List<Node> list = new ArrayList<>();
    // Only the next '<' is searched for, so text between tags is skipped.
    for (int lt; (lt = text.indexOf('<', pos)) >= 0; ) {
      pos = lt + 1;
      if (text.startsWith("!--", pos)) {
        pos = skipTo("-->");
      } else if (text.startsWith("/", pos)) {
        pos++;
        String name = word();
        pos = skipTo(">");
        // A closing tag must match the open element without regard to case; at top level end is
        // null, so any closing tag fails.
        if (!name.equalsIgnoreCase(end)) throw new ScriptException("Unexpected </" + name + "> in the script.");
        return list;
      } else {
        list.add(element());
      }
    }
    if (end != null) throw new ScriptException("Missing </" + end + "> in the script.");
    return list;
  }

  private Node element() throws ScriptException {
    Node n = new Node();
    n.name = word().toLowerCase();
    while (true) {
      skipSpace();
      if (text.startsWith("/>", pos)) {
        pos += 2;
        return n;
      }
      if (text.startsWith(">", pos)) {
        pos++;
        n.kids = nodes(n.name);
        return n;
      }
      String key = word().toLowerCase(), v = "";
      skipSpace();
      if (text.startsWith("=", pos)) {
        pos++;
        skipSpace();
        // At the end of the text q is a space, so word runs and throws on the empty value.
        char q = pos < text.length() ? text.charAt(pos) : ' ';
        if (q == '"' || q == '\'') {
          int e = text.indexOf(q, pos + 1);
          if (e < 0) throw new ScriptException("Unclosed attribute value in the script.");
          v = text.substring(pos + 1, e);
          pos = e + 1;
        } else {
          v = word();
        }
      }
      // An attribute without = is stored with the value "".
      n.attrs.put(key, v);
    }
  }

  private String word() throws ScriptException {
    int start = pos;
    // Words stop at whitespace, '=', '>' or the start of "/>", so <a/> reads the name a.
    while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "=>".indexOf(text.charAt(pos)) < 0
        && !text.startsWith("/>", pos)) pos++;
    // An empty word, such as the name in "< >", is an error.
    if (pos == start) throw new ScriptException("Malformed script text at position " + start + ".");
    return text.substring(start, pos);
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
  }

  private int skipTo(String s) throws ScriptException {
    int i = text.indexOf(s, pos);
    if (i < 0) throw new ScriptException("Missing " + s + " in the script.");
    return i + s.length();
  }

  // The interpreter.

  private void exec(List<Node> nodes) throws ScriptException {
    for (Node n : nodes) exec(n);
  }

  private void exec(Node n) throws ScriptException {
    switch (n.name) {
      case "rsb:script":
        if (n.attr("method").equalsIgnoreCase(method)) exec(n.kids);
        break;
      case "rsb:info":
        break;
      case "rsb:set": {
        String name = n.attr("attr"), v = expand(n.attr("value"));
        Map<String, String> m = item(name);
        // rsb:set keeps an existing key's spelling when one matches without regard to case, so
        // setting out.name when out has Name updates Name.
        String k = key(m, attr(name));
        m.put(k == null ? attr(name) : k, v);
        break;
      }
      case "rsb:unset": {
        Map<String, String> m = item(n.attr("attr"));
        m.remove(key(m, attr(n.attr("attr"))));
        break;
      }
      case "rsb:call":
        call(n);
        break;
      case "rsb:push": {
        // Without an item the current call record is pushed; outside a call record is null and the
        // push fails.
        Map<String, String> m = n.attr("item").isEmpty() ? record : named(n.attr("item"));
        if (m == null) throw new ScriptException("rsb:push outside a call needs an item.");
        // A copy is pushed so that later sets on the item leave the pushed row unchanged.
        pushed.add(new LinkedHashMap<>(m));
        break;
      }
      case "rsb:check":
        cond(n, !get(n.attr("attr")).isEmpty());
        break;
      case "rsb:equals":
        cond(n, get(n.attr("attr")).equals(expand(n.attr("value"))));
        break;
      case "rsb:enum": {
        // The saved value is restored afterward, so nested enums give back the outer piece; pieces
        // are trimmed and empty ones are skipped, so "a, ,b" runs the body for a and b.
        String saved = value, sep = n.attr("sep").isEmpty() ? "," : n.attr("sep");
        for (String piece : TextHelper.splitBy(expand(n.attr("list")), sep)) {
          value = piece.trim();
          if (!value.isEmpty()) exec(n.kids);
        }
        value = saved;
        break;
      }
      case "rsb:map": {
        String[] sides = n.attr("map").split("=", 2);
        if (sides.length < 2) throw new ScriptException("rsb:map needs a map like \"* = prefix:*\".");
        // The stars are removed and keys of from that start with the right side, ignoring case,
        // get the left side instead; map "* = properties:*" turns properties:Name into Name.
        String to = sides[0].trim().replace("*", ""), from = sides[1].trim().replace("*", "");
        Map<String, String> target = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : named(n.attr("from")).entrySet())
          if (e.getKey().regionMatches(true, 0, from, 0, from.length()))
            target.put(to + e.getKey().substring(from.length()), e.getValue());
        // The target item is replaced as a whole, not merged.
        items.put(n.attr("to").toLowerCase(), target);
        break;
      }
      default:
        throw new ScriptException("Unknown script element <" + n.name + ">.");
    }
  }

  /** Runs the children when ok, else the rsb:else child's children. */
  private void cond(Node n, boolean ok) throws ScriptException {
    // Children other than rsb:else run in order when ok; the children of rsb:else run only when
    // not ok.
    for (Node k : n.kids) {
      if (k.name.equals("rsb:else")) {
        if (!ok) exec(k.kids);
      } else if (ok) {
        exec(k);
      }
    }
  }

  /** Runs the operation; the body runs once a record, with that record as the output item. */
  private void call(Node n) throws ScriptException {
    // in and input are aliases, as are output and out, and the first name checked wins.
    String in = n.attr("in").isEmpty() ? n.attr("input") : n.attr("in");
    String out = n.attr("output").isEmpty() ? n.attr("out") : n.attr("output");
    // The operation receives a copy of the input item, never the item itself.
    Map<String, String> input = new LinkedHashMap<>(named(in.isEmpty() ? "_input" : in));
    Map<String, String> saved = record;
    for (Map<String, String> r : ScriptOperations.run(n.attr("op"), input, settings)) {
      record = r;
      // The output item is the same map as record, so setting a bare name or out.x in the body
      // changes that row.
      if (!out.isEmpty()) items.put(out.toLowerCase(), r);
      exec(n.kids);
    }
    // Restoring the record lets an inner call hand the outer call's row back.
    record = saved;
  }

  private Map<String, String> named(String name) {
    // Missing items are created empty, so reading an unknown item gives "" instead of failing.
    return items.computeIfAbsent(name.toLowerCase(), k -> new LinkedHashMap<>());
  }

  /** The item of "item.attr"; a bare name belongs to the call's record, else to _input. */
  private Map<String, String> item(String name) throws ScriptException {
    int dot = name.indexOf('.');
    // A bare name belongs to the call's record inside a call and to _input outside one.
    if (dot < 0) return record != null ? record : named("_input");
    if (name.substring(0, dot).equalsIgnoreCase("_connection"))
      throw new ScriptException("The _connection item is read-only.");
    return named(name.substring(0, dot));
  }

  private static String attr(String name) {
    // Without a dot indexOf gives -1, so the whole name is returned.
    return name.substring(name.indexOf('.') + 1);
  }

  /** The key of the map equal to name without regard to case, or null. */
  private static String key(Map<String, String> m, String name) {
    for (String k : m.keySet()) if (k.equalsIgnoreCase(name)) return k;
    return null;
  }

  private String get(String name) throws ScriptException {
    // _value is special only inside an enum; elsewhere it is looked up as an ordinary attribute.
    if (value != null && name.equalsIgnoreCase("_value")) return value;
    if (name.toLowerCase().startsWith("_connection.")) return settings.get(attr(name));
    Map<String, String> m = item(name);
    String k = key(m, attr(name)), v = k == null ? null : m.get(k);
    return v == null ? "" : v;
  }

  /** Replaces each [name | def('x')] of the text by its value. */
  private String expand(String s) throws ScriptException {
    StringBuilder b = new StringBuilder();
    int i = 0;
    for (int open; (open = s.indexOf('[', i)) >= 0; ) {
      int close = open + 1;
      // Quotes are tracked so that a ] inside them does not close the reference; [x | def('a]b')]
      // keeps a]b.
      for (char q = 0; close < s.length() && (q != 0 || s.charAt(close) != ']'); close++) {
        char c = s.charAt(close);
        if (q == 0 && (c == '\'' || c == '"')) q = c;
        else if (c == q) q = 0;
      }
      if (close >= s.length()) throw new ScriptException("Unclosed [ in \"" + s + "\".");
      String[] parts = s.substring(open + 1, close).split("\\|");
      String v = get(parts[0].trim());
      for (int p = 1; p < parts.length; p++) {
        Matcher m = DEF.matcher(parts[p].trim());
        if (!m.matches()) throw new ScriptException("Unknown formatter " + parts[p].trim() + ".");
        // def only fills an empty value, so [_input.top | def('10')] gives 10 when top is unset or
        // "".
        if (v.isEmpty()) v = m.group(2);
      }
      // Text between references is copied unchanged.
      b.append(s, i, open).append(v);
      i = close + 1;
    }
    return b.append(s.substring(i)).toString();
  }
}
