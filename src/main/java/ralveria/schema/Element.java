/*
 * Represents one element instance: its ElementDescriptor plus an ordered list of Attribute values.
 * It becomes a jdom element through the descriptor's createJdomElement and setAttributeValue.
 * editElement lets the user change its attributes through AttributeGatherDialog. Cloning,
 * equivalence and ordering all compare the descriptor first and then the attributes position by
 * position. The list passed in is held by reference, so the caller shares it until editElement or
 * clone installs a different list.
 */
package ralveria.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFrame;

import ns.ObjectFunctions;

import ralveria.gui.AttributeGatherDialog;
import ralveria.gui.EditCancelledException;

public class Element implements Cloneable, Comparable {

  static private Logger log = Logger.getLogger("ralveria.schema.Element");
  private List attributes;
  private ElementDescriptor ed;
  public Element(ElementDescriptor ed, List attributes) {
    this.attributes = attributes;
    this.ed = ed;
  }

  /**
   * Copying the set into an ArrayList fixes the attribute order to the set's iteration order, and
   * that order matters to isEquivalent and compareTo.
   */
  public Element(ElementDescriptor ed, HashSet attributes) {
    this(ed, new ArrayList(attributes));
  }

  public ElementDescriptor getElementDescriptor() {
    return ed;
  }

  public List getAttributes() {
    return attributes;
  }

  public String toString() {
    return ed+" "+attributes;
  }

  public String getNamespace() {
    return null;
  }

  public boolean shouldUseNamespace() {
    return false;
  }
  
  /**
   * Attributes named "xmlns" are skipped; all others go through setAttributeValue, which also
   * drops empty values.
   */
  public org.jdom.Element createJdomElement () {
    org.jdom.Element e = ed.createJdomElement();
    for (Iterator i = attributes.iterator(); i.hasNext(); ) {
      Attribute a = (Attribute)i.next();
      String val = a.getValue();
      if ("xmlns".equals(a.getAttributeDescriptor().getName())) {
	// xmlns declarations are not written as plain attributes
      } else {
	a.getAttributeDescriptor().setAttributeValue(e, val);
      }
    }
    return e;
  }
  /**
   * With no declared attributes no dialog is shown. A null result from the dialog means the user
   * cancelled, and the current list is kept.
   */
  public void editElement(JFrame f) throws EditCancelledException {
    if (getElementDescriptor().getAttributeDescriptors().size() == 0) return; 
    List attributes = AttributeGatherDialog.showGetAttributes(f, getElementDescriptor(), this.attributes);
    if (attributes == null) {
      log.fine("attributes null, throwing cancelled exception");
      throw new EditCancelledException();
    }
    this.attributes = attributes;
    
  }


  /**
   * Attributes are compared pairwise by index, so two elements holding the same attributes in a
   * different order are not equivalent.
   */
  public boolean isEquivalent(Element other) {
    if (this == other) return true;
    if (!ObjectFunctions.equalsWithNull(this.ed, other.ed)) return false;
    int index = attributes.size();
    if (index != other.attributes.size()) return false;
    while(index-- != 0) {
      Attribute attribute = (Attribute)attributes.get(index);
      Attribute otherAttribute = (Attribute)other.attributes.get(index);
      if (!(attribute.isEquivalent(otherAttribute))) return false;
     }
    
    return true;
  }

  /**
   * The clone gets its own list, but the Attribute objects are shared, so setValue on one of the
   * clone's attributes also changes the original.
   */
  public Object clone() throws CloneNotSupportedException {
    Element el = (Element)super.clone();
    el.attributes = new ArrayList(attributes);
    return el;
  }

  public int compareTo(Object o) {
    return compareTo((Element)o);
  }

  /**
   * Order is the descriptor, then the attribute count difference (3 against 5 returns -2), then
   * the attributes from the last index backwards; the first non-zero comparison decides.
   */
  public int compareTo(Element e) {
    int result = ed.compareTo(e.ed);
    if (result != 0) return result;
    int index = attributes.size();
    if ((result = (index - e.attributes.size())) != 0) return result;
    while(index-- != 0) {
      Attribute attribute = (Attribute)attributes.get(index);
      Attribute other = (Attribute)e.attributes.get(index);
      int cmp = ObjectFunctions.compareTo(attribute, other);
      if (cmp != 0) return cmp;
    }
    return 0;
  }
}
