/*
 * Builds a modal form with one labelled editor row per attribute descriptor of an element,
 * pre-filled from any matching default attribute, and returns the edited attributes.
 * showGetAttributes constructs the dialog, blocks in setVisible until OK or cancel hides it, then
 * disposes it and reads the ok and attributes fields that the two actions set. OK gathers values
 * from every editor through getAttributes and keeps the dialog open with an error box if any value
 * is invalid. Escape and Enter trigger cancel and OK from the form or any editor, and Tab cycles
 * through the editors in row order.
 */
package ralveria.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import ns.gui.TableLayout;

import ralveria.schema.Attribute;
import ralveria.schema.AttributeDescriptor;
import ralveria.schema.ElementDescriptor;
import ralveria.schema.InvalidValueException;

public class AttributeValueDialog extends JDialog {
    private static Logger log = Logger.getLogger(AttributeValueDialog.class.getName());
    private ElementDescriptor e;
    /**
     * Becomes true only after OK has collected every value without error; it stays false on cancel
     * or when the window is closed any other way.
     */
    private boolean ok = false;
    /**
     * Editor components in row order; getAttributes casts each one to AttributeControl, so every
     * control's component must also implement that interface.
     */
    private Collection attributeControls = new ArrayList();
    /**
     * Set only by a successful OK and read by showGetAttributes after the dialog is hidden.
     */
    List attributes;

    public AttributeValueDialog(JFrame owner, ElementDescriptor e, Collection defaultAttributes) {

        super(owner, "edit attributes for "+e.getName(),true);
        this.e = e;
        // Editors in row order, filled by the loop below; the traversal policy reads this list
        // only when asked, so it can be installed before any editor exists.
        final LinkedList focusables = new LinkedList();

        setFocusTraversalPolicy(new FocusTraversalPolicy() {
            // Wraps out-of-range positions: past the end gives the first editor, below zero gives
            // the last, and an empty list gives null.
            private Component get(int index) {
                if (focusables.isEmpty()) {
                    return null;
                } else if (index>=focusables.size()) {
                    return (Component) focusables.get(0);
                } else if (index<0) {
                    return (Component) focusables.get(focusables.size()-1);
                } else {
                    return (Component)focusables.get(index);
                }
            }

            public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
                // A component not in the list has indexOf -1, so the next one is index 0, the
                // first editor; moving back from it gives -2, which wraps to the last editor.
                return get(focusables.indexOf(aComponent)+1);
            }


            public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
                return get(focusables.indexOf(aComponent)-1);
            }

            public Component getDefaultComponent(Container focusCycleRoot) {
                return get(0);
            }

            public Component getFirstComponent(Container focusCycleRoot) {
                return get(0);
            }

            public Component getLastComponent(Container focusCycleRoot) {
                return get(focusables.size()-1);
            }

        }) ;

        setLocationRelativeTo(owner);

        Set attdesc = e.getAttributeDescriptors();
         JPanel mainp = new JPanel(new BorderLayout());
        getContentPane().add(mainp);
         JPanel buttonp = new JPanel(new FlowLayout());

        double rowHeights[] = new double[e.getAttributeDescriptors().size()];
        for (int i = 0; i < rowHeights.length; i++)
            rowHeights[i] = -2;


        double size[][] = {{-2, -1}, rowHeights};

        JPanel formp = new JPanel(new TableLayout(size));
        formp.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        Action CancelAction = new AbstractAction("cancel")
        {
            public void actionPerformed(ActionEvent e) {
                log.fine("cancel pressed");
                // Hiding the modal dialog releases the blocked setVisible call in
                // showGetAttributes.
                ok=false;
                setVisible(false);
            }
        };

        CancelAction.putValue(Action.ACTION_COMMAND_KEY, "cancel");
        CancelAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0));

        Action OkAction = new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e) {

                try {
                    log.fine("ok pressed");
                    attributes = getAttributes();
                    ok=true;
                    setVisible(false);
                } catch (AttributeStateInvalidException e1) {
                    JOptionPane.showMessageDialog(AttributeValueDialog.this, e1.getMessage(), "invalid attributes", JOptionPane.ERROR_MESSAGE);
                    ok=false;
                }

            }
        };


        OkAction.putValue(Action.ACTION_COMMAND_KEY, "ok");
        OkAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0));

        // The bindings use the WHEN_FOCUSED input map, so they fire only for the component that
        // holds focus; that is why they go on the form panel and again on each editor.
        installAction(formp, CancelAction);
        installAction(formp, OkAction);

        int row=0,col=0;
        for (Iterator iterator = attdesc.iterator(); iterator.hasNext();) {
            AttributeDescriptor attributeDescriptor = (AttributeDescriptor) iterator.next();
            JLabel label = new JLabel(attributeDescriptor.getName()+":");
            label.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
            // The label goes in column 0 and the editor in column 1 of the same row; col++ moves
            // to the editor column and col=0 resets it for the next row.
            formp.add(label, getConstraintText(col++, row));
            // When a default attribute with the same descriptor exists the editor is built from
            // it; otherwise the control's no-argument getJComponent is used.
            Attribute attribute = getAttribute(attributeDescriptor, defaultAttributes);
            JComponent editorComponent =
                    attribute == null
                    ? attributeDescriptor.getAttributeControl().getJComponent()
                    : attributeDescriptor.getAttributeControl().getJComponent(attribute);
            installAction(editorComponent, CancelAction);
            installAction(editorComponent, OkAction);
            attributeControls.add(editorComponent);
            formp.add(editorComponent, getConstraintText(col, row));
            focusables.add(editorComponent);
            row++;
            col=0;
        }


        buttonp.add(new JButton(CancelAction));
        JButton ok = new JButton(OkAction);
        buttonp.add(ok);
        // Making OK the root pane's default button lets Enter press it through the root pane as
        // well.
        getRootPane().setDefaultButton(ok);

        mainp.add(formp);
        mainp.add(buttonp, BorderLayout.SOUTH);
        // Height grows 20 pixels per attribute over a 100-pixel base, so three attributes give a
        // 200x160 window.
        setSize(200, 20*attdesc.size() + 100);
    }

    /**
     * Called as (column, row), so the label of the third attribute gets "0,2" and its editor gets
     * "1,2".
     */
    private String getConstraintText(int row, int col) {
        return Integer.toString(row)+","+Integer.toString(col);
    }

    /**
     * Returns the first attribute whose descriptor equals ad, or null if none matches; the
     * collection must not be null because it is iterated directly.
     */
    private Attribute getAttribute(AttributeDescriptor ad, Collection attributes) {
        for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
            Attribute attribute = (Attribute) iterator.next();
            if (ad.equals(attribute.getAttributeDescriptor())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Maps the action's accelerator key to its command name in the WHEN_FOCUSED input map, and
     * that name to the action in the action map. Both ACCELERATOR_KEY and ACTION_COMMAND_KEY must
     * be set, as they are for the cancel and OK actions.
     */
    private void installAction(JComponent component, Action elementAction) {
        ActionMap am = component.getActionMap();
        InputMap imFoc =
                component.getInputMap(JComponent.WHEN_FOCUSED);
        imFoc.put((KeyStroke) elementAction.getValue(Action.ACCELERATOR_KEY),
                elementAction.getValue(Action.ACTION_COMMAND_KEY));
        am.put(elementAction.getValue(Action.ACTION_COMMAND_KEY), elementAction);
    }

    /**
     * Reads every control and records one message per invalid value instead of stopping at the
     * first, so the user sees all problems at once; the attributes are returned in row order only
     * when none failed.
     */
    public List getAttributes() throws AttributeStateInvalidException {
        List errors = new ArrayList();
        List attribs = new ArrayList();
        for (Iterator iterator = attributeControls.iterator(); iterator.hasNext();) {
            AttributeControl control = (AttributeControl) iterator.next();
            try {
                attribs.add(control.getAttribute());
            } catch (InvalidValueException e1) {
                errors.add(control.getAttributeDescriptor().getName() + " " + e1.getMessage());
            }
        }
        if (errors.size()>0) {
            // Each error is followed by a newline, and the first one follows the heading directly:
            // a control named width whose exception says "not a number" gives "Invalid
            // values:width not a number\n".
            StringBuffer mess = new StringBuffer();
            mess.append("Invalid values:");
            for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
                String s = (String) iterator.next();
                mess.append(s+'\n');
            }
            throw new AttributeStateInvalidException(mess.toString());
        }
        return attribs;
    }

    /**
     * A non-static inner class, so each instance belongs to a dialog; it carries the combined
     * message shown in the error box.
     */
    class AttributeStateInvalidException extends Exception {
        public AttributeStateInvalidException(String message) {
            super(message);
        }
    }

    /**
     * Returns null when the user cancels or closes the dialog, otherwise the attributes collected
     * on OK. dispose runs after the modal setVisible returns, and ok and attributes stay readable
     * on the disposed object.
     */
    public static List showGetAttributes(JFrame f, ElementDescriptor e, List defaultAttributes) {
        AttributeValueDialog avd = new AttributeValueDialog(f, e, defaultAttributes);
        avd.setVisible(true);
        avd.dispose();
        log.info("finished editing attribts, ok="+avd.ok+" atts="+avd.attributes);
        return avd.ok ? avd.attributes : null;
    }


}
