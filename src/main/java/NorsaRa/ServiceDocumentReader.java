package NorsaRa;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads a service document (ATOM/XML or JSON): one record a collection, with name, href and kind. */
public class ServiceDocumentReader {
  public String serviceUrl = "";
  private final OperationContext config;

  public ServiceDocumentReader(OperationContext config) {
    this.config = config;
  }

  public void read(String text, String contentType) throws ScriptException {
    text = text.trim();
    if (!EntryReader.isJson(text, contentType)) {
      NodeList list = XmlPathReader.parse(text).getElementsByTagNameNS("*", "collection");
      for (int i = 0; i < list.getLength(); i++) {
        Element c = (Element) list.item(i), title = XmlPathReader.child(c, "title");
        String href = XmlPathReader.attr(c, "href");
        emit(title == null ? href : title.getTextContent().trim(), href, "EntitySet");
      }
      return;
    }
    JsonObject root = JsonPathReader.parse(text).getAsJsonObject();
    try {
      if (root.has("d"))
        for (JsonElement e : root.getAsJsonObject("d").getAsJsonArray("EntitySets")) emit(e.getAsString(), e.getAsString(), "EntitySet");
      else
        for (JsonElement e : root.getAsJsonArray("value")) {
          JsonObject c = e.getAsJsonObject();
          emit(EntryReader.str(c.get("name")), EntryReader.str(c.get("url")), c.has("kind") ? EntryReader.str(c.get("kind")) : "EntitySet");
        }
    } catch (RuntimeException e) {
      throw new OperationException("The JSON service document has no list of entity sets.");
    }
  }

  private void emit(String name, String href, String kind) {
    config.put("name", name);
    config.put("href", EntryReader.absolute(serviceUrl, href));
    config.put("kind", kind);
    config.emit();
  }
}
