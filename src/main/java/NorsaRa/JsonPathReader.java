/*
 * Parses a JSON response once with load and then answers path queries on it. hasPath tests a path,
 * selectPath remembers the element found, and getValue prints it. Paths walk object members down
 * from the root only, and an array met on the way ends the search.
 */
package NorsaRa;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/** Selects members of a JSON document by paths like "/json/error/message". */
public class JsonPathReader {
  private JsonElement root;
  private JsonElement selected;

  public void load(String text) throws ScriptException {
    root = parse(text);
    // A new document clears any earlier selection.
    selected = null;
  }

  /** The document of the text (white space around it allowed). */
  static JsonElement parse(String text) throws ScriptException {
    try {
      return JsonParser.parseString(text.trim());
    } catch (JsonParseException e) {
      throw new OperationException("Unable to parse the JSON response: " + e.getMessage());
    }
  }

  public boolean hasPath(String path) {
    return find(path) != null;
  }

  public void selectPath(String path) throws ScriptException {
    JsonElement found = find(path);
    if (found == null) throw new ScriptException("No JSON element at " + path);
    selected = found;
  }

  /** The selected element as JSON text: a string comes quoted and escaped. */
  public String getValue() {
    // Gives "" until a selectPath call has succeeded.
    return selected == null ? "" : selected.toString();
  }

  /** The first segment, "json", is the root; each next one names a member (it may hold dots). */
  private JsonElement find(String path) {
    String[] parts = TextHelper.splitOn(path.startsWith("/") ? path.substring(1) : path, '/');
    // For example, "/json/error/message" reads root.error.message, "/json" alone is the root, and
    // a path whose first segment is not json finds nothing.
    if (root == null || !parts[0].equals("json")) return null;
    JsonElement e = root;
    for (int i = 1; i < parts.length && e != null; i++)
      e = e.isJsonObject() ? e.getAsJsonObject().get(parts[i]) : null;
    return e;
  }
}
