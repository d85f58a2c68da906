/*
 * Shows a dialog with one label and input row for each attribute descriptor of an element,
 * prefilling rows whose descriptor matches one of the supplied default attributes. The static
 * showGetAttributes builds the dialog, shows it and then returns null if it was cancelled, or
 * otherwise the list of attributes read back from the controls in descriptor order. When any
 * control rejects its value, the same dialog is shown again and read again, so earlier entries
 * stay in place. Focus is sent to the first control both when the dialog becomes visible and
 * whenever it gains focus, and the panel is a focus cycle root so tabbing stays inside it.
 */
package ralveria.gui;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ns.gui.TableLayout;

import ralveria.schema.Attribute;
import ralveria.schema.AttributeDescriptor;
import ralveria.schema.ElementDescriptor;
import ralveria.schema.InvalidValueException;

/**
 * A dialog that prompts for attributes.
 * This could be made generic beyond the schema package.
 * 
 */
public class AttributeGatherDialog extends FrameDialog implements FrameDialog.VisibleListener
{
    private static Logger log = 
        Logger.getLogger(AttributeGatherDialog.class.getName());

    private static final Color TEXT_COLOR = new Color(240, 240, 240);
    /**
     * Black at alpha 127 of 255, roughly half transparent; package visible so other dialogs in
     * this package can use it.
     */
    static final Color BACK_COLOR = new Color(0,0,0,127);
    
    private ElementDescriptor e;
    /**
     * Must not be null, because getAttribute iterates over it for every descriptor.
     */
    private Collection defaultAttributes;
    /**
     * Filled by buildGui in the descriptor set's iteration order; getAttributes reads them in that
     * same order.
     */
    private AttributeControl[] attributeControls;
    private Set attributeDescriptors;
    /**
     * Component of the first control, or null when the element has no attribute descriptors.
     */
    private JComponent focusComp;

    /**
     * create an attribute gathering dialog.
     * @param f the frame to use
     * @param defaultAttributes the attribute list to use to coninitialize the 
     * gui.
     * @throws HeadlessException hmm, no mouse.
     */
    public AttributeGatherDialog(JFrame f, Collection defaultAttributes, 
            ElementDescriptor e) 
        throws HeadlessException
    {   
        super(f, new JPanel()
        	{ public String toString(){ return "agdpanel";} });
        
        this.defaultAttributes = defaultAttributes;
        this.e =  e;
        // buildGui reads this.e, so it must run after the field is assigned above.
        buildGui("attributes for " + e.getName());
        addVisibleListener(this);

        /*
         * add a focus listener, because we don't want tab to go outside this 
         * dialog. just to make sure, request focus for the first focusable
         * component.
         */
        gd.addFocusListener(new FocusAdapter()
    	{
    	    // Redirects focus that lands on the dialog itself to the first control.
    	    public void focusGained(FocusEvent e) 
            {
    	        log.fine("foucAdapter focusGained");
    	        if (focusComp != null)
    	        {
    	            focusComp.requestFocus();
    	        }
            }

            public void focusLost(FocusEvent e)
            {
                
            }
    	    
    	});
    }


    /**
     * Called each time the dialog becomes visible, including each re-show after an invalid value.
     */
    public void isVisibleized()
    {
        if (focusComp != null)
        { 
            log.fine(SwingUtilities.isEventDispatchThread() 
                + "=edt? visbilizex, fc=" + focusComp 
                + " rqe=" + focusComp.isRequestFocusEnabled());
            focusComp.requestFocus();
        }
    }

    
    protected void buildGui(String title)
    {
        JPanel jp = getControlPanel() ;
        jp.setBackground(BACK_COLOR);
        attributeDescriptors = e.getAttributeDescriptors();
        // One row per attribute plus two; for example three descriptors give five rows, with rows
        // 1 to 3 at 25 pixels and rows 0 and 4 left for title and hints.
        double[] rows = new double[attributeDescriptors.size()+2] ;
        for (int i =1; i<rows.length-1; i++)
        {
            rows[i] = 25.0;    
        }
        // first and last rows hold the title and the hints
        rows[0] = -2.0;
        rows[rows.length-1] = -2.0;

        JLabel hintsLabel = new JLabel("RET=OK, ESC=cancel");
        decorateComponent(hintsLabel);
        
        JLabel titleLabel = new JLabel(title);
        decorateComponent(titleLabel);

        // Two columns: attribute names on the left and the 350 pixel wide controls on the right.
        TableLayout tl = new TableLayout(
            new double[][] {
                {-2.0, 350.0},
                rows
            }
        );
        
        jp.setLayout(tl);
        jp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        attributeControls = new AttributeControl[attributeDescriptors.size()];
        int row = 1;
        int control=0;
        

        for (Iterator i =  attributeDescriptors.iterator(); i.hasNext();)
        {
            int col = 0;
            AttributeDescriptor ad = (AttributeDescriptor) i.next();
            String name = ad.getName();
            JLabel label = new JLabel(name + " ");
            decorateComponent(label);
            // TableLayout constraint strings are written as "column,row".
            jp.add(label, col + "," +row);
            col++;
            
            AttributeControl ac = ad.getAttributeControl(); 
            // A matching default prefills the control; otherwise the control's empty component is
            // used.
            Attribute attribute = getAttribute(ad, defaultAttributes);
            JComponent jc = attribute == null 
                ? ac.getJComponent()
                : ac.getJComponent(attribute);
            
            if (control == 0)
            {
                focusComp = jc;
            }
            
            decorateComponent(jc);
            attributeControls[control] = ac;
            jp.add(jc, col  +"," + row);
            row++;
            control ++;
        }

        jp.add(titleLabel, "1,0");
        jp.add(hintsLabel, "1," + row);
        
        // Keeps keyboard focus traversal cycling among this panel's components.
        jp.setFocusCycleRoot(true);      
    }

    /**
     * Linear search by descriptor equality; the first matching attribute wins, and null means
     * there is no default for this descriptor.
     */
    private Attribute getAttribute(AttributeDescriptor ad, Collection attributes)
    {
        for (Iterator i = attributes.iterator(); i.hasNext();)
        {
            Attribute attribute = (Attribute) i.next();
            if (ad.equals(attribute.getAttributeDescriptor()))
            {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Read the attributes from the gui. 
     * @return a list of attributes.
     * @throws InvalidValueException
     */
    public List getAttributes() throws InvalidValueException
    {
        // The first control that throws InvalidValueException aborts the whole read, so no partial
        // list is ever returned.
        List atts = new ArrayList(attributeDescriptors.size());
        for (int i = 0; i < attributeControls.length; i++)
        {
            AttributeControl ac =  attributeControls[i];
            Attribute attribute = ac.getAttribute();
            log.fine("conrol" + i + " val=" + attribute);
            atts.add(attribute);
        }
        log.fine("atts=" + atts);
        return atts;
    }
    
    /**
     * Returns null on cancel; an invalid value shows the dialog again with what was entered.
     */
    private List showGetAttributes()
    {
        showAndWait();
        if (wasCancelled()) {
            return null;
        }
        else
        {
            try
            {
                return getAttributes();
            }
            catch (InvalidValueException e1)
            {   
                log.warning("invlaid attribute value, asking again " + e1);
                // Each invalid entry adds one recursion level and repeats until the user enters
                // valid values or cancels.
                return showGetAttributes();
            }
        }
    }

    /**
     * A new dialog is built per call, so no state is carried over between calls.
     */
    public static List showGetAttributes(JFrame f, ElementDescriptor e, List defaultAttributes)
    {
        log.fine("f=" + f);
        return new AttributeGatherDialog(f, defaultAttributes, e).showGetAttributes();
    }

}
