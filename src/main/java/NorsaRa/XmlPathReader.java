package NorsaRa;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Selects elements of an XML document by local-name paths like "/error/message". */
public class XmlPathReader {
  private boolean resolveOnSet;
  private Element root;
  private Element selected;
  private String missingPath;

  /** Takes "ResolveXPathOnSet=true|false": true makes selectPath fail at once on a missing path. */
  public void configure(String option) {
    int eq = option.indexOf('=');
    if (eq > 0 && option.substring(0, eq).trim().equalsIgnoreCase("ResolveXPathOnSet"))
      resolveOnSet = BoolHelper.parse(option.substring(eq + 1));
  }

  public void load(String text) throws ScriptException {
    root = parse(text);
    selected = null;
  }

  /** The root element of the text (leading white space allowed), namespace-aware. */
  static Element parse(String text) throws ScriptException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      return builder.parse(new InputSource(new StringReader(text.trim()))).getDocumentElement();
    } catch (Exception e) {
      throw new OperationException("Unable to parse the XML response: " + e.getMessage());
    }
  }

  public boolean hasPath(String path) {
    return find(path) != null;
  }

  public void selectPath(String path) throws ScriptException {
    selected = find(path);
    missingPath = selected == null ? path : null;
    if (selected == null && resolveOnSet) throw new ScriptException("No XML element at " + path);
  }

  public String getText() {
    return element().getTextContent();
  }

  public int attributeCount() {
    return element().getAttributes().getLength();
  }

  public String attributeName(int i) {
    return localName(element().getAttributes().item(i));
  }

  public String attributeValue(int i) {
    return element().getAttributes().item(i).getNodeValue();
  }

  private Element element() {
    if (selected == null) throw new IllegalStateException("No XML element at " + missingPath);
    return selected;
  }

  /** The first segment names the root element, each next one a child element, by local name. */
  private Element find(String path) {
    String[] parts = TextHelper.splitOn(path.startsWith("/") ? path.substring(1) : path, '/');
    if (root == null || !localName(root).equals(parts[0])) return null;
    Element e = root;
    for (int i = 1; i < parts.length && e != null; i++) e = child(e, parts[i]);
    return e;
  }

  /** The element children with this local name (any name when null). */
  static List<Element> children(Element parent, String name) {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) list.add((Element) n);
    return list;
  }

  static Element child(Element parent, String name) {
    List<Element> list = children(parent, name);
    return list.isEmpty() ? null : list.get(0);
  }

  /** The value of the attribute with this local name, "" when absent. */
  static String attr(Element e, String name) {
    NamedNodeMap a = e.getAttributes();
    for (int i = 0; i < a.getLength(); i++)
      if (name.equals(a.item(i).getLocalName())) return a.item(i).getNodeValue();
    return "";
  }

  private static String localName(Node n) {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }
}
