/*
 * Contract for a Swing control that edits one schema attribute: it names its descriptor, builds
 * its component empty or prefilled from an existing attribute, and reads back a validated
 * Attribute.
 */
package ralveria.gui;

import javax.swing.JComponent;

import ralveria.schema.Attribute;
import ralveria.schema.AttributeDescriptor;
import ralveria.schema.InvalidValueException;

/**
 * A Cntrol that controls an attribute's value.
 */
public interface AttributeControl
{

    public abstract AttributeDescriptor getAttributeDescriptor();

    public abstract JComponent getJComponent();

    public JComponent getJComponent(Attribute a);
    
    public abstract Attribute getAttribute() throws InvalidValueException;

}
