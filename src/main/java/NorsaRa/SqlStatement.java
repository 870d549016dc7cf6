package NorsaRa;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One SQL statement, parsed and turned into a script name, a method and the script's inputs. */
public class SqlStatement {
  /** A parameter set to SQL NULL; a null slot is a parameter not set. */
  public static final Object NULL = new Object();
  // Groups: 1 string, 2-4 quoted identifier, 5 number, 6 word, 7 symbol.
  private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|\\[([^\\]]*)\\]"
      + "|\"([^\"]*)\"|`([^`]*)`|(-?(?:\\d+\\.?\\d*|\\.\\d+))|([A-Za-z_][\\w.]*)|([(),=*;?]))");
  private static final String[] SPECIAL = {"Filter", "QueryOptions", "InlineColumns", "InlineData", "DirectUrl"};

  /** SELECT, INSERT, UPDATE, DELETE or EXEC. */
  public String kind;
  /** The script name, such as "SYS_DATA.RSD", and the method it runs with. */
  public String script, method;
  /** The script's inputs, as plain text. */
  public final Map<String, String> input = new LinkedHashMap<>();
  /** The column list of a SELECT; null for * and for other statements. */
  public List<String> columns;

  private record Tok(int g, String s) { }
  private final String sql;
  private final Object[] params;
  private final List<Tok> toks = new ArrayList<>();
  private int pos, param;

  private SqlStatement(String sql, Object[] params) {
    this.sql = sql;
    this.params = params == null ? new Object[0] : params;
  }

  /** Parses the SQL; parameters[i - 1] holds the value of the i-th ?. */
  public static SqlStatement parse(String sql, Object[] parameters) throws SQLException {
    SqlStatement s = new SqlStatement(sql, parameters);
    String text = String.valueOf(sql).strip();
    Matcher m = TOKEN.matcher(text);
    for (int at = 0; at < text.length(); at = m.end()) {
      if (!m.region(at, text.length()).lookingAt()) throw s.fail();
      int g = 1;
      while (m.group(g) == null) g++;
      s.toks.add(new Tok(g >= 2 && g <= 4 ? 2 : g, m.group(g)));
    }
    if (s.accept("SELECT")) s.select();
    else if (s.accept("INSERT")) s.insert();
    else if (s.accept("UPDATE")) s.update();
    else if (s.accept("DELETE")) s.delete();
    else if (s.accept("EXEC") || s.accept("EXECUTE")) s.exec();
    else throw s.fail();
    return s;
  }

  private void select() throws SQLException {
    kind = "SELECT";
    if (!accept("*")) {
      columns = new ArrayList<>();
      do columns.add(ident()); while (accept(","));
    }
    expect("FROM");
    String t = ident();
    Map<String, Object> where = accept("WHERE") ? pairs("AND") : Map.of();
    List<String> order = new ArrayList<>();
    if (accept("ORDER")) {
      expect("BY");
      do {
        String c = ident();
        if (accept("DESC")) c += " desc";
        else accept("ASC");
        order.add(c);
      } while (accept(","));
    }
    String top = accept("LIMIT") ? count() : null, skip = top != null && accept("OFFSET") ? count() : null;
    end();
    if (scripts().hasScript(t + ".RSD")) {
      use(t + ".RSD", "GET");
      where.forEach((k, v) -> input.put(k, text(v)));
      return;
    }
    table("GET", t);
    if (columns != null) input.put("select", String.join(",", columns));
    List<String> filter = new ArrayList<>();
    for (Map.Entry<String, Object> e : where.entrySet()) {
      String name = special(e.getKey());
      if (name != null) input.put(name, text(e.getValue()));
      else filter.add(e.getKey() + " eq " + literal(e.getValue()));
    }
    if (!filter.isEmpty() && !input.containsKey("Filter")) input.put("filter", String.join(" and ", filter));
    if (!order.isEmpty()) input.put("orderby", String.join(",", order));
    if (top != null) input.put("top", top);
    if (skip != null) input.put("skip", skip);
  }

  private void insert() throws SQLException {
    kind = "INSERT";
    expect("INTO");
    String t = ident();
    List<String> cols = new ArrayList<>();
    List<Object> vals = new ArrayList<>();
    expect("(");
    do cols.add(ident()); while (accept(","));
    expect(")");
    expect("VALUES");
    expect("(");
    do vals.add(value()); while (accept(","));
    expect(")");
    end();
    if (cols.size() != vals.size()) throw fail();
    table("POST", t);
    for (int i = 0; i < cols.size(); i++) input.put(cols.get(i), text(vals.get(i)));
  }

  private void update() throws SQLException {
    kind = "UPDATE";
    String t = ident();
    expect("SET");
    Map<String, Object> set = pairs(",");
    Object id = id();
    table("MERGE", t);
    input.put("Id", text(id));
    set.forEach((k, v) -> input.put(k, text(v)));
  }

  private void delete() throws SQLException {
    kind = "DELETE";
    expect("FROM");
    String t = ident();
    Object id = id();
    table("DELETE", t);
    input.put("Id", text(id));
  }

  private void exec() throws SQLException {
    kind = "EXEC";
    String p = ident();
    Tok t = peek();
    Map<String, Object> args = t == null || t.s.equals(";") && t.g == 7 ? Map.of() : pairs(",");
    end();
    use(p + ".RSB", "EXEC");
    args.forEach((k, v) -> input.put(k, text(v)));
  }

  /** WHERE Id = v, ending the statement. */
  private Object id() throws SQLException {
    expect("WHERE");
    if (!ident().equalsIgnoreCase("Id")) throw fail();
    expect("=");
    Object v = value();
    end();
    return v;
  }

  private Map<String, Object> pairs(String sep) throws SQLException {
    Map<String, Object> m = new LinkedHashMap<>();
    do {
      String c = ident();
      expect("=");
      m.put(c, value());
    } while (accept(sep));
    return m;
  }

  private Object value() throws SQLException {
    Tok t = peek();
    if (t == null) throw fail();
    pos++;
    if (t.g == 1) return t.s.substring(1, t.s.length() - 1).replace("''", "'");
    if (t.g == 5) return new BigDecimal(t.s);
    if (t.g == 6 && t.s.equalsIgnoreCase("NULL")) return null;
    if (t.g == 6 && (t.s.equalsIgnoreCase("TRUE") || t.s.equalsIgnoreCase("FALSE"))) return Boolean.valueOf(t.s);
    if (t.g != 7 || !t.s.equals("?")) throw fail();
    param++;
    Object v = param <= params.length ? params[param - 1] : null;
    if (v == null) throw new SQLException(Localization.get("sql.parameter") + param);
    return v == NULL ? null : v;
  }

  private String count() throws SQLException {
    String n = text(value());
    if (!n.matches("\\d+")) throw fail();
    return n;
  }

  private String ident() throws SQLException {
    Tok t = peek();
    if (t == null || t.g != 2 && t.g != 6) throw fail();
    pos++;
    return t.s;
  }

  private Tok peek() {
    return pos < toks.size() ? toks.get(pos) : null;
  }

  private boolean accept(String k) {
    Tok t = peek();
    if (t == null || t.g < 6 || !t.s.equalsIgnoreCase(k)) return false;
    pos++;
    return true;
  }

  private void expect(String k) throws SQLException {
    if (!accept(k)) throw fail();
  }

  private void end() throws SQLException {
    accept(";");
    if (pos != toks.size()) throw fail();
  }

  private void use(String name, String how) {
    script = name;
    method = how;
  }

  private void table(String how, String t) {
    use("SYS_DATA.RSD", how);
    input.put("Table", t);
  }

  private SQLException fail() {
    return new SQLException(Localization.get("sql.unsupported") + sql);
  }

  private static ODataScriptSet scripts() throws SQLException {
    try {
      return ODataScriptSet.getDefault();
    } catch (ScriptException e) {
      throw new SQLException(e.getMessage());
    }
  }

  private static String special(String name) {
    for (String s : SPECIAL) if (s.equalsIgnoreCase(name)) return s;
    return null;
  }

  private static String text(Object v) {
    return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
  }

  private static String literal(Object v) {
    if (v == null) return "null";
    if (v instanceof Number || v instanceof Boolean) return text(v);
    return "'" + text(v).replace("'", "''") + "'";
  }
}
