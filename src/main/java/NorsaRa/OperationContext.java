/*
 * Collects the state of one operation run: named inputs kept as ordered lists of values, a read
 * fallback to the connection settings, and a record that emit moves into the output list. Callers
 * fill inputs with set or add and read them with get, getAt and count. They build a row with put
 * and hand it on with emit, and getOutputs then returns every emitted row in emit order.
 */
package NorsaRa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * What one operation works with: its inputs (a name may be given several times), the connection
 * settings, the record being built and the records emitted so far.
 */
public class OperationContext {
  private final ConnectionSettings settings;
  /**
   * Names are lower-cased on every access, so "Table" and "table" share one list; LinkedHashMap
   * keeps the inputs in the order each name was first given.
   */
  private final Map<String, Vector<String>> inputs = new LinkedHashMap<String, Vector<String>>();
  private Map<String, String> record = new LinkedHashMap<String, String>();
  private final List<Map<String, String>> outputs = new ArrayList<Map<String, String>>();

  public OperationContext(ConnectionSettings settings) {
    this.settings = settings;
  }

  /** Adds one more value for the input, after any given before. */
  public void add(String name, String value) {
    Vector<String> values = inputs.get(name.toLowerCase());
    if (values == null) inputs.put(name.toLowerCase(), values = new Vector<String>());
    // A null value is stored as "", so get and getAt never return null for a value that was added.
    values.add(value == null ? "" : value);
  }

  /** Sets the input to this one value. */
  public void set(String name, String value) {
    inputs.remove(name.toLowerCase());
    add(name, value);
  }

  /** The input's first value, else the connection setting of that name, else "". */
  public String get(String name) {
    Vector<String> values = inputs.get(name.toLowerCase());
    if (values != null && values.size() > 0) return values.get(0);
    // Only get falls back to the settings; getAt and count see the inputs alone, so count can be 0
    // while get still returns a setting.
    return settings == null ? "" : settings.get(name);
  }

  public String getAt(String name, int index) {
    Vector<String> values = inputs.get(name.toLowerCase());
    return (values == null || index >= values.size()) ? "" : values.get(index);
  }

  public int count(String name) {
    Vector<String> values = inputs.get(name.toLowerCase());
    return values == null ? 0 : values.size();
  }

  /** Sets a value of the record being built. */
  public void put(String name, String value) {
    record.put(name, value);
  }

  public Map<String, String> getRecord() {
    return record;
  }

  /** Hands the record on as one output row and starts a new one. */
  public void emit() {
    outputs.add(record);
    // A fresh map is needed because outputs still holds the emitted one, and writing into it would
    // change a row already handed on.
    record = new LinkedHashMap<String, String>();
  }

  public List<Map<String, String>> getOutputs() {
    return outputs;
  }

  public ConnectionSettings getSettings() {
    return settings;
  }
}
