/*
 * Describes one XML attribute by name and optional namespace URI, and builds Attribute values from
 * it. getTsAttributes reads a jdom element's attributes into Attributes and registers unknown
 * names on the ElementDescriptor as it goes. setAttributeValue writes a value back onto a jdom
 * element. createDescriptorJdomElement and readDescriptorJdomElement store the descriptor itself
 * as a "ralveriaAttribute" element; reading hands off to EnumAttributeDescriptor when enumeration
 * children exist. getAttributeControl supplies a Swing text field for editing a value.
 */
package ralveria.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdom.Namespace;

import ralveria.gui.AttributeControl;

public class AttributeDescriptor {

  static private Logger log = Logger.getLogger(AttributeDescriptor.class.getName());


  private String namespace;

  public String name;

  /**
   * Only the name is required; a null namespace means the attribute has none, and hasNamespace
   * then returns false.
   */
  public AttributeDescriptor(String name, String namespace) {
    if(name==null) throw new IllegalArgumentException("attribute name cannot be null!");
    this.name = name; this.namespace = namespace;
  }

  public String toString() {
    return "ns="+namespace+" name="+name;
  }

  public boolean hasNamespace() {
    return namespace != null;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  public AttributeDescriptor(String name) {
    this.name = name;
  }

  public Attribute createAttribute(String value) throws InvalidValueException {
    return new Attribute(this, value);
  }

  public boolean equals(Object o) {
    return (o instanceof AttributeDescriptor && equals((AttributeDescriptor)o));
  }

  /**
   * Example: ("id", null) equals ("id", "") but not ("id", "urn:a").
   */
  public boolean equals(AttributeDescriptor o) {
    // A missing namespace counts as the empty one, as in ElementDescriptor.getAttributeDescriptor.
    return name.equals(o.getName())
      && (namespace == null ? "" : namespace).equals(o.namespace == null ? "" : o.namespace);
  }

  /**
   * Only the name is hashed, which stays consistent with equals because equal descriptors always
   * have equal names; descriptors that differ only by namespace share a bucket.
   */
  public int hashCode() {
    return name.hashCode();
  }

  public AttributeControl getAttributeControl() {
    return new AttributeEditorTextField(this);
  }

  /**
   * getJComponent(Attribute) preloads the field from the attribute's value, and getAttribute
   * builds a new Attribute from whatever text is in the field at call time, through the owning
   * descriptor's createAttribute.
   */
  class AttributeEditorTextField extends JTextField implements AttributeControl {
    private AttributeDescriptor attributeDescriptor;

    public JComponent getJComponent() {
      return this;
    }

    public JComponent getJComponent(Attribute defaultAttribute) {
      this.setText(defaultAttribute.getValue());
      return this;
    }

    public AttributeDescriptor getAttributeDescriptor() {
      return attributeDescriptor;
    }

    public AttributeEditorTextField(AttributeDescriptor attributeDescriptor) {
      this.attributeDescriptor = attributeDescriptor;
    }

    public Attribute getAttribute() throws InvalidValueException {
      return attributeDescriptor.createAttribute(getText());
    }

    public String toString() {
      return "attributeditor textfield";
    }

  }


  /**
   * Null or empty values are skipped, so an empty field writes no attribute and leaves any
   * existing one on the element as it was.
   */
  public void setAttributeValue(org.jdom.Element el, String value) { 
    if (value != null && !"".equals(value)) {
      if (hasNamespace()) {
	Namespace ns;
	// The XML namespace URI has to map to jdom's predefined Namespace.XML_NAMESPACE so it keeps
	// its reserved prefix; Namespace.getNamespace(uri) alone yields a namespace with an empty
	// prefix.
	if ("http://www.w3.org/XML/1998/namespace".equals(getNamespace())) {
	  ns = Namespace.XML_NAMESPACE;
	} else {
	  ns = Namespace.getNamespace(getNamespace());
	}
	log.fine("jdom ns="+ns+" ns="+getNamespace());
	// jdom rejects an attribute namespace that has an empty prefix, so such attributes are written
	// with no namespace at all.
	if ("".equals(ns.getPrefix())) {
	  el.setAttribute(getName(), value);	
	} else {
	  el.setAttribute(getName(), value, ns);	
	}
      } else {
	el.setAttribute(getName(), value);	
      }
    }
  }

  /**
   * Each jdom attribute is matched through ed.getAttributeDescriptor; unmatched ones get a new
   * descriptor that is added to ed, so ed grows with every new name read. jdom reports no
   * namespace as "", and a descriptor created from that keeps "" rather than null.
   */
  public static List getTsAttributes(org.jdom.Element jdomElement, ElementDescriptor ed) {
    List jdomAtts = jdomElement.getAttributes();
    List ret = new ArrayList(jdomAtts.size());
    for (Iterator i = jdomAtts.iterator(); i.hasNext(); ) {
      org.jdom.Attribute jdomAttribute = (org.jdom.Attribute)i.next();

      AttributeDescriptor ad = ed.getAttributeDescriptor(jdomAttribute.getName(), jdomAttribute.getNamespaceURI());

      if (ad == null) {
	ad = new AttributeDescriptor(jdomAttribute.getName(), jdomAttribute.getNamespaceURI());
	ed.addAttributeDescriptor(ad);
      }

      // A value rejected by createAttribute is logged and dropped, so the returned list can be
      // shorter than the element's attribute list.
      try {
	ret.add(ad.createAttribute(jdomAttribute.getValue()));
      } catch (InvalidValueException e) {
	log.log(Level.WARNING, "cannot convert jdom att to tsAtt el="+jdomElement+" ed="+ed, e);
      }
    }
    return ret;
  }

  public org.jdom.Element createDescriptorJdomElement() {
    org.jdom.Element atEl = new org.jdom.Element("ralveriaAttribute");
    atEl.setAttribute("name", getName());
    if (hasNamespace()) atEl.setAttribute("namespace", getNamespace());
    return atEl;
  }

  /**
   * Any "enumeration" child selects the enum subtype. Otherwise a missing "name" attribute makes
   * the constructor throw IllegalArgumentException, which
   * ElementDescriptor.readDescriptorJdomElement wraps with the element's name.
   */
  public static AttributeDescriptor  readDescriptorJdomElement(org.jdom.Element atEl) {
    if (atEl.getChildren("enumeration").size() > 0) {
      return EnumAttributeDescriptor.readEnumDescriptorJdomElement(atEl);
    } else {
      String ans = atEl.getAttributeValue("namespace");
      String aname =  atEl.getAttributeValue("name");
      return new AttributeDescriptor(aname, ans);
    }
  }
}
