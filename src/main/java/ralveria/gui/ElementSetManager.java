/*
 * Maps JDOM elements onto element descriptors, creating and remembering a descriptor for any name
 * and namespace not yet known, and produces Element instances from them along with a root element.
 * getOrCreateElement scans the descriptor list in order and returns a clone of the first match, so
 * the list serves both as the lookup table and as a registry that grows as new elements are met.
 * getClone copies the list and the root descriptor into a new manager that shares the same
 * descriptor objects.
 */
package ralveria.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralveria.schema.AttributeDescriptor;
import ralveria.schema.Element;
import ralveria.schema.ElementDescriptor;

public class ElementSetManager {
    private static Logger log = Logger.getLogger(ElementSetManager.class.getName());

    private Collection elementDescriptors = new ArrayList();

    public Object getClone() {
        ElementSetManager esm = new ElementSetManager();
        esm.elementDescriptors.addAll(elementDescriptors);
        esm.rootElementDescriptor = rootElementDescriptor;
        return esm;
    }

    public String toString() {
        return "elementDescriptors=" + elementDescriptors;
    }

    /**
     * A descriptor without a namespace matches by name alone in any namespace; one with a
     * namespace must also equal the element's namespace URI. A NullPointerException while testing
     * one descriptor is logged and the scan moves on to the next.
     */
    public Element getOrCreateElement(org.jdom.Element jdomElement) {
        for (Iterator iterator = elementDescriptors.iterator(); iterator.hasNext();) {
            ElementDescriptor ed = (ElementDescriptor) iterator.next();
            try {
                if (ed.hasNamespace()) {
                    if (log.isLoggable(Level.FINE)) {
                        log.finer("ed has namespace=" + ed.getNamespace() + " compareTo jdomNsUri=" + jdomElement.getNamespace().getURI());
                    }
                    if (!ed.getNamespace().equals(jdomElement.getNamespace().getURI())) {
                        continue;
                    }
                }
                if (!ed.getName().equals(jdomElement.getName())) {
                    continue;
                }
                Element tsElement = ed.clone(AttributeDescriptor.getTsAttributes(jdomElement, ed));
                if (log.isLoggable(Level.FINE)) {
                    log.fine("match! getElemnt jde=" + jdomElement + " tse=" + tsElement);
                }
                return tsElement;
            } catch (NullPointerException e) {
                log.log(Level.WARNING, "nullpointer: org.jdom.Element=" + jdomElement + " ElementDescriptor=" + ed, e);
            }
        }
        // No descriptor matched, so one is registered from the element's name and namespace URI;
        // later elements with the same pair will find it.
        ElementDescriptor ed = new ElementDescriptor(jdomElement.getName(), jdomElement.getNamespace().getURI());
        elementDescriptors.add(ed);
        Element tsElement = ed.clone(AttributeDescriptor.getTsAttributes(jdomElement, ed));
        if (log.isLoggable(Level.FINE)) {
            log.fine("created Elemnt jde=" + jdomElement + " tse=" + tsElement);
        }
        return tsElement;
    }

    public Element getRootElement() {
        // Builds a new element with an empty attribute set on each call.
        return new Element(rootElementDescriptor, new HashSet());
    }

    private ElementDescriptor rootElementDescriptor = new ElementDescriptor("content", "");

    public void setRootElementDescriptor(ElementDescriptor rootEd) {
        rootElementDescriptor = rootEd;
    }

    /**
     * Copies into a new list, so later changes to the caller's collection do not affect this
     * manager.
     */
    public void setElementDescriptors(Collection elementDescriptors) {
        this.elementDescriptors = new ArrayList(elementDescriptors);
    }
    public void addElementDescriptors(Collection elementDescriptors) {
        this.elementDescriptors.addAll(elementDescriptors);
        setElementDescriptors(this.elementDescriptors);
    }
    /**
     * Returns the live list, so changes made through it affect later lookups.
     */
    public Collection getElementDescriptors() {
        return elementDescriptors;
    }

}
