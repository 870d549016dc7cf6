/*
 * Presents the script engine as a java.sql.Connection built from dynamic proxies. open wraps a
 * ScriptConnection handler in a Connection proxy, and createStatement or prepareStatement returns
 * a PreparedStatement proxy served by StatementHandler. That handler collects parameters and
 * passes the SQL text to SqlStatement.parse. It then looks up the script in ODataScriptSet, runs
 * it with ScriptRunner and wraps the records in a CachedRowSet. Closing the connection makes every
 * statement report closed, and any call not handled here throws SQLFeatureNotSupportedException.
 */
package NorsaRa;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/** A JDBC connection whose statements run the scripts of ODataScriptSet (a dynamic proxy). */
public class ScriptConnection implements InvocationHandler {
  private final ConnectionSettings settings;
  private boolean closed;

  private ScriptConnection(ConnectionSettings settings) {
    this.settings = settings;
  }

  public static Connection open(ConnectionSettings settings) throws ScriptException {
    return (Connection) proxy(Connection.class, new ScriptConnection(settings));
  }

  public Object invoke(Object self, Method m, Object[] a) throws Throwable {
    String n = m.getName();
    if (n.equals("close")) closed = true;
    // close and isClosed are answered before the closed check, so both keep working after close;
    // close returns null as its void result.
    if (n.equals("close") || n.equals("isClosed")) return n.equals("close") ? null : closed;
    Object o = objectMethod(self, m, a, "ScriptConnection " + settings.get("Url"));
    if (o != null) return o;
    if (closed) throw new SQLException(Localization.get("connection.closed"));
    // createStatement with no arguments gives a handler with null sql, so that statement can only
    // run through execute methods that take the text. prepareStatement with one argument keeps its
    // text, and other overloads fall through to unsupported.
    if (n.equals("createStatement") && a == null || n.equals("prepareStatement") && a.length == 1) {
      return proxy(PreparedStatement.class, new StatementHandler(this, a == null ? null : (String) a[0]));
    }
    throw unsupported(m);
  }

  private static Object proxy(Class<?> type, InvocationHandler h) {
    return Proxy.newProxyInstance(ScriptConnection.class.getClassLoader(), new Class<?>[] {type}, h);
  }

  /** toString, hashCode and equals of a proxy; null for other methods. */
  private static Object objectMethod(Object self, Method m, Object[] a, String text) {
    if (m.getDeclaringClass() != Object.class) return null;
    if (m.getName().equals("toString")) return text;
    // Proxies dispatch only toString, hashCode and equals from Object, so any other Object method
    // reaching this point is equals, which compares identity with the argument.
    return m.getName().equals("hashCode") ? (Object) System.identityHashCode(self) : (Object) (self == a[0]);
  }

  private static SQLException unsupported(Method m) {
    return new SQLFeatureNotSupportedException(Localization.get("jdbc.unsupported") + m.getName());
  }

  /** A Statement and PreparedStatement in one. */
  private static class StatementHandler implements InvocationHandler {
    private final ScriptConnection connection;
    private final String sql;
    private Object[] params = new Object[0];
    private ResultSet results;
    private int count = -1;
    private boolean closed;

    StatementHandler(ScriptConnection connection, String sql) {
      this.connection = connection;
      this.sql = sql;
    }

    public Object invoke(Object self, Method m, Object[] a) throws Throwable {
      String n = m.getName();
      int args = a == null ? 0 : a.length;
      if (n.equals("close")) closed = true;
      if (n.equals("close") || n.equals("isClosed")) return n.equals("close") ? null : closed || connection.closed;
      Object o = objectMethod(self, m, a, "Statement " + sql);
      if (o != null) return o;
      if (closed || connection.closed) throw new SQLException(Localization.get("connection.closed"));
      // With no argument the prepared text runs; with one String argument that text runs instead,
      // still using the parameters set so far. Overloads with more arguments are unsupported.
      if (args <= 1 && (n.equals("execute") || n.equals("executeQuery") || n.equals("executeUpdate"))) {
        return execute(n, args == 0 ? sql : (String) a[0]);
      }
      if (n.equals("getResultSet") || n.equals("getUpdateCount")) return n.equals("getResultSet") ? results : count;
      if (args == 2 && (n.equals("setString") || n.equals("setInt") || n.equals("setObject") || n.equals("setNull"))) {
        int i = (Integer) a[0];
        // JDBC indexes start at 1, and params grows to the highest index set; setString(3, x) on
        // an empty array gives length 3, with positions 1 and 2 left null.
        if (i > params.length) params = Arrays.copyOf(params, i);
        // setNull and null values are stored as SqlStatement.NULL, which keeps them apart from
        // positions never set, which stay null.
        params[i - 1] = n.equals("setNull") || a[1] == null ? SqlStatement.NULL : a[1];
        return null;
      }
      throw unsupported(m);
    }

    private Object execute(String how, String text) throws SQLException {
      SqlStatement st = SqlStatement.parse(text, params);
      // SELECT and EXEC return rows; every other kind is treated as an update that reports a
      // count.
      boolean query = st.kind.equals("SELECT") || st.kind.equals("EXEC");
      if (how.equals("executeQuery") && !query) throw new SQLException("executeQuery takes SELECT or EXEC: " + text);
      if (how.equals("executeUpdate") && query) throw new SQLException("executeUpdate takes INSERT, UPDATE or DELETE: " + text);
      List<Map<String, String>> records;
      try {
        String script = ODataScriptSet.getDefault().getScript(st.script);
        if (script == null) {
          // The part of the script name after its last dot is dropped from the message.
          throw new SQLException("Unknown table or procedure: " + st.script.substring(0, st.script.lastIndexOf('.')));
        }
        records = new ScriptRunner(connection.settings).run(script, st.method, st.input);
      } catch (ScriptException e) {
        throw new SQLException(e.getMessage());
      }
      results = query ? rows(records, st.columns) : null;
      // An update reports the number of records the script pushed; a query reports -1, the JDBC
      // value for no update count.
      count = query ? -1 : records.size();
      // execute answers whether a result set exists, executeQuery returns the rows, and
      // executeUpdate returns the boxed count.
      return how.equals("execute") ? (Object) query : query ? results : (Object) count;
    }
  }

  /** The records as a CachedRowSet of VARCHAR columns: the given ones, else every record key. */
  private static ResultSet rows(List<Map<String, String>> records, List<String> columns) throws SQLException {
    // Without given columns, every key of every record becomes a column, keeping its first
    // spelling and dropping duplicates without regard to case; keys Id and then ID give the single
    // column Id.
    if (columns == null) {
      columns = new ArrayList<>();
      Set<String> seen = new HashSet<>();
      for (Map<String, String> r : records) {
        for (String k : r.keySet()) if (seen.add(k.toLowerCase())) columns.add(k);
      }
    }
    CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
    RowSetMetaDataImpl md = new RowSetMetaDataImpl();
    // RowSetMetaDataImpl rejects a column count of zero, so it is set only when there are columns.
    if (!columns.isEmpty()) md.setColumnCount(columns.size());
    for (int i = 1; i <= columns.size(); i++) {
      md.setColumnName(i, columns.get(i - 1));
      md.setColumnLabel(i, columns.get(i - 1));
      md.setColumnType(i, Types.VARCHAR);
      md.setNullable(i, ResultSetMetaData.columnNullable);
    }
    rs.setMetaData(md);
    for (Map<String, String> r : records) {
      // Each record goes in through the insert row; a column missing from the record gets null
      // from value.
      rs.moveToInsertRow();
      for (int i = 1; i <= columns.size(); i++) rs.updateString(i, value(r, columns.get(i - 1)));
      rs.insertRow();
    }
    // Leaving the insert row and moving before the first row lets the caller start reading with
    // next().
    rs.moveToCurrentRow();
    rs.beforeFirst();
    return rs;
  }

  private static String value(Map<String, String> record, String column) {
    // Columns match record keys without regard to case, and the first match in the record's order
    // wins.
    for (Map.Entry<String, String> e : record.entrySet()) if (e.getKey().equalsIgnoreCase(column)) return e.getValue();
    return null;
  }
}
