/*
 * A plain field holder; every field starts as "" rather than null.
 */
package NorsaRa;

/** One property of an entity payload: its name, its Edm type and its value as text. */
public class EntityProperty {
  public String name = "";
  public String type = "";
  public String value = "";
}
