/*
 * Resolves style attribute values for the element being rendered from a style sheet given as JDOM
 * style elements. The constructors index each style element under keys built from its
 * comma-separated selector, such as p, .note or p.note. While a document is walked, callers push
 * an ElementDescriptor with startElement on each opening tag and pop it with endElement, so the
 * last entry is the current element and earlier entries are its ancestors. getAttribute and
 * getChildElements search the map against that stack in a fixed order, and the inherited typed
 * getters parse the string result.
 */
package ralveria.plugin.itext;

import com.lowagie.text.Document;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * manages style settings for iTextStyle, delegating to the attributes set in the style sheet,
 * using the rules of matching. try to find an attribute set for:
 * <ol>
 * <li>the current element's name and class: p.smaller</li>
 * <li>the class of an enclosing element</li>
 * <li>this element (without a class)</li>
 * <li>a built-in value for this element</li>
 * <li>an enclosing element (without a class)</li>
 * </ol>
 */
public class StyleManager extends AbstractStyleAttributeProvider {

    private static Logger log = Logger.getLogger(StyleManager.class.getName());

    /**
     * Returns null both when no style is stored under the key and when the stored style lacks the
     * attribute, so either case lets the caller move on to its next rule.
     */
    private String getAttribute(String attName, String tagName, String tagClass) {
        Element el = (Element) styles.get(getStyleKey(tagName, tagClass));
        if (el != null) {
            return el.getAttributeValue(attName);
        }
        return null;
    }

    private List getChildElement(String name, String tagName, String tagClass) {
        Element el = (Element) styles.get(getStyleKey(tagName, tagClass));
        if (el == null) {
            return null;
        }
        // A stored style ends the child search even if it has no children of that name, because
        // JDOM's getChildren returns an empty list rather than null.
        List child = el.getChildren(name);
        log.fine( "child element=" + child);
        return child;
    }

    /**
     * look for the child element at the current position
     */
    public List getChildElements(String attName) {
        // Tries name plus class, then the current element's class alone, then the bare name, then
        // each ancestor's bare name from nearest outward; unlike getAttribute it checks no
        // ancestor classes and no built-in values, and an empty stack gives null.
        if (elements.size() > 0) {
            ElementDescriptor curr = (ElementDescriptor) elements.getLast();
            List s = getChildElement(attName, curr.elementName, curr.classTag);
            if (s != null) return s;
            s = getChildElement(attName, null, curr.classTag);
            if (s != null) return s;
            s = getChildElement(attName, curr.elementName, null);
            if (s != null) return s;
            // listIterator(size - 1) starts just before the current element, so previous() yields
            // the parent first and the current element is not tried twice.
            for (ListIterator it = elements.listIterator(elements.size() - 1); it
                    .hasPrevious(); ) {
                ElementDescriptor el = (ElementDescriptor) it.previous();
                s = getChildElement(attName, el.elementName, null);
                if (s != null) return s;
            }

        }
        return null;

    }

    /**
     * looks up the attribute for the current element, following the matching rules, and
     * falls back to defaultValue when nothing matches.
     */
    public String getAttribute(String attName, String defaultValue) {

        log.finer( "getat attname=" + attName + " defaultVal=" + defaultValue
                + " esize=" + elements.size());
        String s = null;
        // With an empty stack no rule runs and the default is returned.
        if (elements.size() > 0) {

            ElementDescriptor curr = (ElementDescriptor) elements.getLast();
            log.finer( "current el=" + curr);
            boolean breakout = false;
            int i = 0;
            // Each pass runs one rule chosen by i; the loop stops once a rule yields a value, or
            // at i == 5 when the default case sets breakout. Example: with the stack body, div
            // class note, p class small, looking up fontsize tries the keys p.small, .small,
            // .note, p, then the built-in value for p, then div and body.
            for (; !breakout && s == null; i++) {

                switch (i) {
                case 0:
                    // try for the current class and element
                    s = getAttribute(attName, curr.elementName, curr.classTag);
                    break;
                case 1:
                    // try all elements for this class, the current one first
                    for (ListIterator it = elements.listIterator(elements.size()); it
                            .hasPrevious(); ) {
                        ElementDescriptor parent = (ElementDescriptor) it.previous();
                        // Elements with a null or blank class are skipped, since getStyleKey would
                        // reduce them to the empty key.
                        if (!isNull(parent.classTag)) {
                            s = getAttribute(attName, null, parent.classTag);
                        }
                        // This break leaves only the iterator loop; the switch break follows, and
                        // the non-null s then ends the outer loop.
                        if (s != null) {
                            break;
                        }
                    }
                    break;
                case 2:
                    // try unqualified version of this element
                    s = getAttribute(attName, curr.elementName, null);
                    break;
                case 3:
                    // try builtin value
                    s = getBuiltinValue(curr.elementName, attName);
                    break;
                case 4:
                    // Starts at the parent, because case 2 already tried the current element's
                    // bare name; curr is reassigned here, so the log below names the ancestor that
                    // matched or the outermost one tried.
                    for (ListIterator it = elements.listIterator(elements.size() - 1); it
                            .hasPrevious(); ) {
                        curr = (ElementDescriptor) it.previous();
                        s = getAttribute(attName, curr.elementName, null);
                        if (s != null) {
                            break;
                        }
                    }
                    break;
                default:
                    breakout = true;
                    break;
                }

            }
            log.finer(
                     "val for el=" + curr + " attname=" + attName + " ="
                    + s + " i=" + i);
        }
        // Null from every rule, or an empty stack, falls back to defaultValue, which is itself
        // null when reached through getAttribute(name).
        if (s == null) {
            s = defaultValue;
            log.fine(
                     "returning default value for attName=" + attName);
        } else {
            log.finer(
                     "valuefor attname=" + attName + " defaultVal=" + defaultValue
                    + " esize=" + elements.size() + " s=" + s);
        }
        return s;
    }

    /**
     * Whitespace-only class names count as absent, so a class of a single space is skipped in the
     * class rule.
     */
    private boolean isNull(String classTag) {
        return classTag == null || classTag.trim().length() == 0;
    }

    /**
     * describes an element in my hierarchy, with all the attributes that might be relevant.
     * 
     */
    class ElementDescriptor {

        /**
         * Takes the class before the element name; startElement reorders its arguments to match.
         */
        public ElementDescriptor(String classTag, String elementName,
                 String style) {
            this.classTag = classTag;
            this.elementName = elementName;
            this.style = style;
        }

        /**
         * name of the XML element
         */
        public String elementName;

        /**
         * May be null or blank; the class rules then skip this entry, and the name-plus-class key
         * reduces to the bare element name.
         */
        public String classTag;
        public String style;

        public String toString() {
            return "name=" + elementName + " class=" + classTag + " style=" + style;
        }
    }

    /**
     * Stack of ElementDescriptor, innermost last; every lookup reads the last entry as the current
     * element.
     */
    private LinkedList elements = new LinkedList();
    /**
     * Handed to each iTextStyle built by getCurrentStyle; null until setDocument is called.
     */
    private Document document;

    /**
     * add to the element stack
     */
    public void startElement(String elementName, String classTag, String style) {
        // Each call must be matched by one endElement, otherwise later lookups treat the closed
        // element as the current one or as an ancestor.
        ElementDescriptor ed = new ElementDescriptor(classTag, elementName, style);
        log.fine( "addElToStack=" + ed);
        elements.add(ed);

    }

    public void endElement() {
        // Extra calls on an empty stack are ignored instead of throwing NoSuchElementException.
        if (this.elements.size() > 0) {
            elements.removeLast();
        }
    }

    public iTextStyle getCurrentStyle() {
        return new iTextStyle(this, document);
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Leaves the style map empty, so every lookup ends at built-in values or the caller's default.
     */
    public StyleManager() {
    }

    public StyleManager(List styleElements) throws InvalidStyleSheetException {
        // i counts from 1 only to number the offending style in the error message.
        int i = 1;
        for (Iterator iterator = styleElements.iterator(); iterator.hasNext(); i++) {
            Element sl = (Element) iterator.next();
            String styleSelector = sl.getAttributeValue("selector");
            // A style without a selector aborts construction, and the styles stored before it are
            // lost with the unfinished object.
            if (styleSelector == null) {
                throw new InvalidStyleSheetException( "style " + i
                        + " had no selector attribute");
            }
            // A later style whose selector maps to a key already in use replaces the earlier one,
            // since storeStyles uses Map.put.
            storeStyles(styleSelector, sl);
        }
        log.fine( "stylekeys=" + styles.keySet());
    }

    public StyleManager(Element stylesElement) throws InvalidStyleSheetException {
        // Only direct children named style are read.
        this(stylesElement.getChildren("style"));
    }

    /**
     * Maps a selector key to its whole style element; attributes and child elements are read from
     * that element at lookup time.
     */
    private Map styles = new HashMap();

    /**
     * Null parts become empty: (p, small) gives p.small, (null, small) gives .small, (p, null)
     * gives p, and (null, null) gives the empty string.
     */
    private String getStyleKey(String elementName, String className) {
        if (className == null) {
            className = "";
        }
        if (elementName == null) {
            elementName = "";
        }
        String s = elementName;
        if (className.length() > 0) {
            s += '.' + className;
        }
        log.finer(
                 "stylekey for elementName=" + elementName + " className="
                        + className + ": " + s);
        return s;
    }

    private void storeStyles(String selector, Element style)
            throws InvalidStyleSheetException {
        // Parts are not trimmed, so a selector written as p, h1 stores its second part under a key
        // with a leading space.
        String[] ss = selector.split(",");
        for (int i = 0; i < ss.length; i++) {
            String s = ss[i];
            // Only the first dot splits: p.a.b becomes element p with class a.b and is stored as
            // p.a.b.
            int dindex = s.indexOf(".");
            String styleKey;
            // we have a class (.foo), no prefix!
            if (dindex == 0) {
                styleKey = getStyleKey(null, s.substring(1));

            } else if (dindex == -1) {
                styleKey = getStyleKey(s, null);
            } else {
                styleKey = getStyleKey(s.substring(0, dindex), s.substring(dindex + 1));
            }
            log.fine( "saving style under key=" + styleKey);
            styles.put(styleKey, style);
        }
    }

    /**
     * Supplies defaults for headings, dt, th and some inline elements when no style sheet entry
     * matched, and null for everything else; headings get fontsize and fontstyle values, the
     * others only fontstyle.
     */
    private static String getBuiltinValue(String elementName, String attributeName) {
        String val = null;
        log.finer(
                 "getting builtinvalue for elementname=" + elementName);
        if (Html2pdf.isH(elementName)) {
            if ("fontsize".equals(attributeName)) {
                // Reads the single character after the first; parseInt throws if it is not a
                // digit. "h1" gives 18-1 = 17 and "h3" gives 15, so higher numbers get smaller
                // sizes.
                int num = Integer.parseInt(elementName.substring(1, 2));
                int size = 18 - num;
                val = Integer.toString(size);
            } else if ("fontstyle".equals(attributeName)) {
                val = "bold";
            }

        } else if ("dt".equals(elementName)) {
            if ("fontstyle".equals(attributeName)) {
                val = "bold";
            }
        } else if ("th".equals(elementName)) {
            if ("fontstyle".equals(attributeName)) {
                val = "bold";
            }
        } else if (Html2pdf.isInlineElement(elementName)) {

            // i and em map to italic, b and strong to bold, and any other inline name gives null.
            if ("i".equals(elementName) && "fontstyle".equals(attributeName)) {
                val = "italic";

            } else if ("b".equals(elementName) && "fontstyle".equals(attributeName)) {
                val = "bold";

            } else if ("strong".equals(elementName) && "fontstyle".equals(attributeName)) {
                val = "bold";

            } else if ("em".equals(elementName) && "fontstyle".equals(attributeName)) {
                val = "italic";
            }

        }

        if (val != null) {
            log.fine(
                     "returning builtin value for element=" + elementName);
        }
        return val;
    }
}
