/*
 * Finds the entity set named by the context's entityset in an EDMX document and emits one column
 * record per property of its entity type. read gathers every Schema, locates the set in an
 * EntityContainer and resolves its type with find. It then records the key names and entity name,
 * and properties walks the type, descending into complex types. setVersion and setFormat come
 * before read; each read adds to schemas and keys without resetting them.
 */
package NorsaRa;

import static NorsaRa.XmlPathReader.attr;
import static NorsaRa.XmlPathReader.child;
import static NorsaRa.XmlPathReader.children;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the columns of one entity set from an EDMX document: one record a property. */
public class MetadataReader {
  private final OperationContext config;
  private String version = "";
  private String format = "";
  private final List<Element> schemas = new ArrayList<>();
  private final Set<String> keys = new HashSet<>();
  private boolean completion;
  private String entityName = "";
  private String namespace = "";

  public MetadataReader(OperationContext config) {
    this.config = config;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void read(String edmx, boolean valueCompletionSource) throws ScriptException {
    edmx = edmx.trim();
    // The JSON format is accepted only when the text is still XML.
    if (format.equalsIgnoreCase("JSON") && !edmx.startsWith("<"))
      throw new OperationException("JSON metadata is not read; the metadata must be XML.");
    // Schema elements are matched by local name in any namespace.
    NodeList list = XmlPathReader.parse(edmx).getElementsByTagNameNS("*", "Schema");
    for (int i = 0; i < list.getLength(); i++) schemas.add((Element) list.item(i));
    completion = valueCompletionSource;
    String set = config.get("entityset");
    // Set names match without regard to case. The first match ends the read, and no match emits
    // nothing.
    for (Element s : schemas)
      for (Element c : children(s, "EntityContainer"))
        for (Element es : children(c, "EntitySet"))
          if (attr(es, "Name").equalsIgnoreCase(set)) {
            Element type = find("EntityType", attr(es, "EntityType"));
            // A set whose entity type cannot be found emits nothing.
            if (type == null) return;
            entityName = attr(type, "Name");
            namespace = attr((Element) type.getParentNode(), "Namespace");
            Element key = child(type, "Key");
            // Key property names are kept so that IsKey can be set later.
            if (key != null) for (Element r : children(key, "PropertyRef")) keys.add(attr(r, "Name"));
            properties(type, "", null);
            return;
          }
  }

  /** The type of this kind named by a name qualified with a schema namespace or alias. */
  private Element find(String kind, String qualified) {
    int dot = qualified.lastIndexOf('.');
    // For example, "NS.Order" looks for Order in a schema whose Namespace or Alias is NS; a name
    // without a dot searches every schema.
    String q = dot < 0 ? "" : qualified.substring(0, dot), name = qualified.substring(dot + 1);
    for (Element s : schemas)
      if (q.isEmpty() || q.equals(attr(s, "Namespace")) || q.equals(attr(s, "Alias")))
        for (Element t : children(s, kind)) if (name.equals(attr(t, "Name"))) return t;
    return null;
  }

  /** Emits the properties of a type; members of a complex type come as "Prop.Member". */
  private void properties(Element type, String prefix, String complexType) {
    for (Element p : children(type, "Property")) {
      String name = prefix + attr(p, "Name"), edm = attr(p, "Type");
      // A type that is neither Edm nor a known complex type is emitted as an ordinary column and
      // maps to "string".
      Element ct = edm.startsWith("Edm.") ? null : find("ComplexType", edm);
      if (ct != null) {
        // Members come out as, for example, Address.City, and carry the complex type's
        // namespace-qualified name.
        properties(ct, name + ".", attr((Element) ct.getParentNode(), "Namespace") + "." + attr(ct, "Name"));
        continue;
      }
      Element doc = child(p, "Documentation");
      Element summary = doc == null ? null : child(doc, "Summary");
      boolean computed = false;
      for (Element a : children(p, "Annotation")) {
        String term = attr(a, "Term");
        // A Computed annotation counts unless its Bool attribute is "false"; several such
        // annotations are or-ed together.
        computed |= (term.equals("Core.Computed") || term.equals("Org.OData.Core.V1.Computed")) && !attr(a, "Bool").equals("false");
      }
      config.put("ColumnName", name);
      // Members of a complex type are never keys, even when a member's dotted name equals a key
      // name.
      config.put("IsKey", String.valueOf(complexType == null && keys.contains(name)));
      config.put("SystemDataType", systemType(edm));
      config.put("IsReadOnly", String.valueOf(computed));
      // The Documentation Summary text wins; otherwise the property's label attribute is used.
      config.put("Description", summary != null ? summary.getTextContent().trim() : attr(p, "label"));
      // With completion on, a complex member's type is prefixed by its complex type's qualified
      // name, for example NS.Address.Edm.String.
      config.put("other:DataSourceDataType", completion && complexType != null ? complexType + "." + edm : edm);
      if (completion) {
        // Only a value-completion source adds entityname and schemanamespace to each record.
        config.put("entityname", entityName);
        config.put("schemanamespace", namespace);
      }
      config.emit();
    }
  }

  private static String systemType(String edm) {
    // Edm type names map to the driver's type names; anything else, collections and enums
    // included, becomes "string".
    return switch (edm) {
      case "Edm.Int16", "Edm.Int32", "Edm.Byte", "Edm.SByte" -> "int";
      case "Edm.Int64" -> "long";
      case "Edm.Decimal" -> "decimal";
      case "Edm.Double", "Edm.Single" -> "double";
      case "Edm.Boolean" -> "bool";
      case "Edm.DateTime", "Edm.DateTimeOffset" -> "datetime";
      case "Edm.Date" -> "date";
      case "Edm.TimeOfDay" -> "time";
      case "Edm.Binary" -> "binary";
      default -> "string";
    };
  }
}
