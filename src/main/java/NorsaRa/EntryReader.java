/*
 * Reads an OData feed or entry and emits one record per entry into the shared OperationContext, as
 * entry:id, entry:entry@etag, properties:<name> and links:<name>. read picks JSON or XML with
 * isJson, unwraps the payload down to its entries and hands each one to jsonEntry or the XML loop.
 * Both fill a property map and a link map and then call emit. Nested values flatten to dotted
 * names. singleEntry, singleton, collectionFormat and setServiceUrl must be set before read,
 * because they steer unwrapping, collection output and link resolution.
 */
package NorsaRa;

import static NorsaRa.XmlPathReader.attr;
import static NorsaRa.XmlPathReader.child;
import static NorsaRa.XmlPathReader.children;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Reads OData entries (ATOM, verbose JSON, OData 4 / light JSON) and emits one record an entry.
 * Also holds the JSON and link helpers the other readers share.
 */
public class EntryReader {
  public boolean singleEntry;
  public boolean singleton;
  public String collectionFormat = "";
  private final OperationContext config;
  private String serviceUrl = "";

  public EntryReader(OperationContext config) {
    this.config = config;
  }

  public void setServiceUrl(String serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public void read(String text, String contentType) throws ScriptException {
    text = text.trim();
    // An empty body emits no records at all.
    if (text.isEmpty()) return;
    if (isJson(text, contentType)) {
      JsonElement r = JsonPathReader.parse(text);
      // The verbose "d" wrapper is always unwrapped, along with the "results" array of a feed
      // inside it.
      if (r.isJsonObject() && r.getAsJsonObject().has("d")) {
        r = r.getAsJsonObject().get("d");
        if (r.isJsonObject() && r.getAsJsonObject().has("results")) r = r.getAsJsonObject().get("results");
      } else if (!singleEntry && !singleton && r.isJsonObject() && r.getAsJsonObject().has("value")
          && r.getAsJsonObject().get("value").isJsonArray()) r = r.getAsJsonObject().get("value");
      // For a collection, a top-level "value" array holds the entries; a single entry or a
      // singleton is read as the object itself even if it has a value member. Items that are not
      // objects are skipped.
      for (JsonElement e : r.isJsonArray() ? r.getAsJsonArray() : List.of(r))
        if (e.isJsonObject()) jsonEntry(e.getAsJsonObject());
      return;
    }
    Element root = XmlPathReader.parse(text);
    // Relative links resolve against the root's base attribute when it has one, otherwise against
    // the service url.
    String base = attr(root, "base").isEmpty() ? serviceUrl : attr(root, "base");
    for (Element e : "entry".equals(root.getLocalName()) ? List.of(root) : children(root, "entry")) {
      Map<String, String> props = new LinkedHashMap<>(), links = new LinkedHashMap<>();
      Element content = child(e, "content");
      Element p = content == null ? null : child(content, "properties");
      // Falls back to properties placed directly under the entry when there are none inside
      // content.
      if (p == null) p = child(e, "properties");
      if (p != null) for (Element c : children(p, null)) xmlProperty(c.getLocalName(), c, props);
      for (Element l : children(e, "link")) {
        String rel = attr(l, "rel"), title = attr(l, "title");
        // Only links whose rel contains /related/ count. The link is named by its title, or else
        // by the rel text after /related/.
        if (!rel.contains("/related/")) continue;
        links.put(title.isEmpty() ? rel.substring(rel.indexOf("/related/") + 9) : title, absolute(base, attr(l, "href")));
      }
      Element id = child(e, "id");
      // An entry without an id element gets no entry:id; an absent or empty etag is not put
      // either.
      emit(id == null ? null : id.getTextContent().trim(), attr(e, "etag"), props, links);
    }
  }

  private void xmlProperty(String name, Element e, Map<String, String> props) {
    // A property flagged null is left out, so the record simply lacks it.
    if (attr(e, "null").equals("true")) return;
    List<Element> kids = children(e, null);
    // A value counts as a collection when its type contains "Collection(" or its first child is an
    // element item. Any other value with child elements flattens into name.child entries.
    if (attr(e, "type").contains("Collection(") || !kids.isEmpty() && "element".equals(kids.get(0).getLocalName())) {
      // With collectionFormat "json", the items' texts become a JSON string array such as
      // ["a","b"]. Otherwise the property's inner XML is kept as written, without an XML
      // declaration.
      if (collectionFormat.equals("json")) {
        JsonArray a = new JsonArray();
        for (Element k : kids) a.add(k.getTextContent());
        props.put(name, a.toString());
      } else {
        LSSerializer s = ((DOMImplementationLS) e.getOwnerDocument().getImplementation()).createLSSerializer();
        s.getDomConfig().setParameter("xml-declaration", false);
        StringBuilder b = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) b.append(s.writeToString(n));
        props.put(name, b.toString());
      }
    } else if (kids.isEmpty()) props.put(name, e.getTextContent());
    else for (Element k : kids) xmlProperty(name + "." + k.getLocalName(), k, props);
  }

  private void jsonEntry(JsonObject o) {
    Map<String, String> props = new LinkedHashMap<>(), links = new LinkedHashMap<>();
    String id = null, etag = null;
    for (Map.Entry<String, JsonElement> m : o.entrySet()) {
      String k = m.getKey();
      JsonElement v = m.getValue();
      // Verbose JSON keeps the id and etag in __metadata, while OData 4 and light JSON use
      // @odata.id or odata.id and @odata.etag or odata.etag. Keys ending in @odata.navigationLink
      // or @odata.navigationLinkUrl become links named by the part before '@'.
      if (k.equals("__metadata") && v.isJsonObject()) {
        id = str(v.getAsJsonObject().get("uri"));
        etag = str(v.getAsJsonObject().get("etag"));
      } else if (k.equals("@odata.id") || k.equals("odata.id")) id = str(v);
      else if (k.equals("@odata.etag") || k.equals("odata.etag")) etag = str(v);
      else if (k.endsWith("@odata.navigationLink") || k.endsWith("@odata.navigationLinkUrl"))
        links.put(k.substring(0, k.indexOf('@')), absolute(serviceUrl, str(v)));
      else if (!skipped(k)) jsonValue(k, v, props, links);
    }
    emit(id, etag, props, links);
  }

  private void jsonValue(String name, JsonElement v, Map<String, String> props, Map<String, String> links) {
    // Scalars keep their text, arrays stay as JSON text, a __deferred object becomes a link, and
    // any other object flattens to name.member. A JSON null matches no branch and is dropped.
    if (v.isJsonPrimitive()) props.put(name, v.getAsString());
    else if (v.isJsonArray()) props.put(name, v.toString());
    else if (v.isJsonObject() && v.getAsJsonObject().has("__deferred"))
      links.put(name, absolute(serviceUrl, str(v.getAsJsonObject().getAsJsonObject("__deferred").get("uri"))));
    else if (v.isJsonObject())
      for (Map.Entry<String, JsonElement> m : v.getAsJsonObject().entrySet())
        if (!skipped(m.getKey())) jsonValue(name + "." + m.getKey(), m.getValue(), props, links);
  }

  /** Metadata members and annotations are not properties. */
  private static boolean skipped(String key) {
    return key.startsWith("__") || key.startsWith("odata.") || key.contains("@");
  }

  private void emit(String id, String etag, Map<String, String> props, Map<String, String> links) {
    // Every key of the entry is put before the single emit, so one entry becomes one record.
    if (id != null) config.put("entry:id", id);
    if (etag != null && !etag.isEmpty()) config.put("entry:entry@etag", etag);
    props.forEach((k, v) -> config.put("properties:" + k, v));
    links.forEach((k, v) -> config.put("links:" + k, v));
    config.emit();
  }

  /** JSON by the content type, else by the first character of the (trimmed) text. */
  static boolean isJson(String text, String contentType) {
    // A content type that mentions json decides first, then one that mentions xml or atom; only
    // when neither applies does the text decide.
    String t = contentType == null ? "" : contentType.toLowerCase();
    if (t.contains("json")) return true;
    if (t.contains("xml") || t.contains("atom")) return false;
    return text.startsWith("{") || text.startsWith("[");
  }

  static String str(JsonElement e) {
    // Gives null for a missing member or a JSON null, and the getAsString text for anything else.
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  /** The href resolved against the base url, unless it is absolute already. */
  static String absolute(String base, String href) {
    if (href == null || href.contains("://") || TextHelper.isNullOrEmpty(base)) return href;
    try {
      return URI.create(base).resolve(href).toString();
    } catch (IllegalArgumentException e) {
      return base + href;
    }
  }
}
