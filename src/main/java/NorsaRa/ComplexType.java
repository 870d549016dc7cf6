/*
 * A plain holder with public fields; properties is a raw Hashtable keyed by member name.
 */
package NorsaRa;

import java.util.Hashtable;

/** A complex value of an entity payload: its property name, its type name and its members by name. */
public class ComplexType {
  public String name = "";
  public String typeName = "";
  public Hashtable properties = new Hashtable();
}
