/*
 * Turns an entity-reference response into records. Each reference's URI goes into links:uri of the
 * shared context, followed by one emit per reference. A leading '<' marks XML; anything else is
 * read as JSON.
 */
package NorsaRa;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import org.w3c.dom.Element;

/** Reads entity references ($links), XML or JSON: one record a reference, "links:uri". */
public class EntityReferenceReader {
  private final OperationContext config;

  public EntityReferenceReader(OperationContext config) {
    this.config = config;
  }

  public void read(String text) throws ScriptException {
    text = text.trim();
    if (text.startsWith("<")) {
      Element root = XmlPathReader.parse(text);
      // A bare uri root is a single reference; otherwise each uri child of the root is one.
      for (Element u : "uri".equals(root.getLocalName()) ? List.of(root) : XmlPathReader.children(root, "uri"))
        emit(u.getTextContent().trim());
      return;
    }
    JsonElement r = JsonPathReader.parse(text);
    try {
      JsonObject o = r.getAsJsonObject();
      // The verbose "d" wrapper or the "value" member is unwrapped first, then a "results" member
      // if one is present.
      if (o.has("d")) r = o.get("d");
      else if (o.has("value")) r = o.get("value");
      if (r.isJsonObject() && r.getAsJsonObject().has("results")) r = r.getAsJsonObject().get("results");
      for (JsonElement e : r.isJsonArray() ? r.getAsJsonArray() : List.of(r)) {
        JsonObject u = e.getAsJsonObject();
        // The URI is taken from uri, @odata.id or url, whichever is found first.
        emit(EntryReader.str(u.has("uri") ? u.get("uri") : u.has("@odata.id") ? u.get("@odata.id") : u.get("url")));
      }
    } catch (RuntimeException e) {
      // Any shape the code does not expect, such as an item that is not an object, ends in this
      // one OperationException.
      throw new OperationException("The JSON entity references could not be read.");
    }
  }

  private void emit(String uri) {
    config.put("links:uri", uri);
    config.emit();
  }
}
