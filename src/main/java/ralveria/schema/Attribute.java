/*
 * Pairs an AttributeDescriptor with a string value, and matches or orders such pairs by descriptor
 * name and then value, ignoring the namespace; Element relies on isEquivalent and compareTo when
 * comparing attribute lists.
 */
package ralveria.schema;

import ns.ObjectFunctions;

public class Attribute implements Comparable {

  public AttributeDescriptor getAttributeDescriptor() {
    return ad;
  }

  public Attribute(AttributeDescriptor ad, String value) {
    this.ad = ad;
    this.value = value;
  }

  public AttributeDescriptor ad;
  public String value;

  public String getValue() {
    // A null value is reported as "", so an editor filled from it shows an empty field while the
    // stored field stays null.
    return value == null ? "" : value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String toString() {
    return "ad="+ad+" valule="+value;
  }

  public boolean isEquivalent(Attribute other) {
    return ObjectFunctions.equalsWithNull(this.ad.name, other.ad.name) &&
      ObjectFunctions.equalsWithNull(this.value, other.value);
  }

  public int compareTo(Object o) {
    return compareTo((Attribute)o);
  }

  public int compareTo(Attribute other) {
    int i = ObjectFunctions.compareTo(ad.name, other.ad.name);
    if (i != 0) return i;
    return ObjectFunctions.compareTo(value, other.value);
  }
}
