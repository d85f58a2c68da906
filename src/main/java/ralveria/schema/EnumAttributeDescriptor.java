/*
 * Describes an attribute limited to a fixed list of string values, edited with a combo box of
 * those values. It is saved as a JDOM element with one enumeration child per value, and read back
 * from one in the same order. The list given to the constructor is held by reference and used both
 * to fill each new combo box and to write the element.
 */
package ralveria.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import ralveria.gui.AttributeControl;

/**
 * An attribute whose value is one of a fixed list, read from the &lt;enumeration&gt; children of
 * its &lt;ralveriaAttribute&gt;.
 */
public class EnumAttributeDescriptor extends AttributeDescriptor {

  /**
   * Values in their order; each is cast to String when written or selected, so the list must hold
   * only strings.
   */
  private List values;

  public EnumAttributeDescriptor(String name, String namespace, List values) {
    super(name, namespace);
    this.values = values;
  }

  public AttributeControl getAttributeControl() {
    return new AttributeEditorComboBox();
  }

  class AttributeEditorComboBox extends JComboBox implements AttributeControl {

    AttributeEditorComboBox() {
      // toArray copies the values, so later changes to the list don't reach boxes already built.
      super(values.toArray());
    }

    public JComponent getJComponent() {
      return this;
    }

    public JComponent getJComponent(Attribute defaultAttribute) {
      // A non-editable JComboBox leaves its selection unchanged when the value is not among the
      // items.
      setSelectedItem(defaultAttribute.getValue());
      return this;
    }

    public AttributeDescriptor getAttributeDescriptor() {
      return EnumAttributeDescriptor.this;
    }

    public Attribute getAttribute() throws InvalidValueException {
      // With an empty list nothing is selected, and null is passed to createAttribute.
      return createAttribute((String) getSelectedItem());
    }
  }

  public org.jdom.Element createDescriptorJdomElement() {
    org.jdom.Element atEl = super.createDescriptorJdomElement();
    for (Iterator i = values.iterator(); i.hasNext(); ) {
      atEl.addContent(new org.jdom.Element("enumeration").setText((String) i.next()));
    }
    return atEl;
  }

  public static AttributeDescriptor readEnumDescriptorJdomElement(org.jdom.Element atEl) {
    List values = new ArrayList();
    for (Iterator i = atEl.getChildren("enumeration").iterator(); i.hasNext(); ) {
      values.add(((org.jdom.Element) i.next()).getText());
    }
    // Name and namespace come from the element's attributes of those names; with no enumeration
    // children the list is empty.
    return new EnumAttributeDescriptor(atEl.getAttributeValue("name"), atEl.getAttributeValue("namespace"), values);
  }
}
