/*
 * Rewrites a JDOM tree in place so that ralveria-namespace markup becomes plain xhtml. Ralveria
 * comment elements become XML comments and hiddencomment elements are dropped. Xhtml script
 * elements and ralveria scriptlet elements are replaced by the script elements that
 * JavascriptPreprocessor builds from them. process() walks down from the root given to the
 * constructor and returns that same root.
 */
package ralveria.plugin.xhtml;

import java.util.ListIterator;
import java.util.logging.Logger;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * This class can be used to translate ralveria markup into regular xhtml
 * 
 * This class converts ralveria xhtml elements into regular xhtml without 
 * any ralveria specific constructs
 */
public class XhtmlPreprocessor {
    private static Logger log = Logger.getLogger(XhtmlPreprocessor.class.getName()); 

    private final Element xmlRoot;
    
    public Element process() {
        log.fine("preprocessing xmlroot");
        process(xmlRoot);
        return xmlRoot;
    }
    
    public XhtmlPreprocessor(Element xmlRoot) {
        this.xmlRoot = xmlRoot;
    }
    
    private boolean inThisNamespace(Element el){
        String namespace = el.getNamespaceURI();
        return "http://ralveria/plugin/xhtml".equals(namespace);
    }
    
    private boolean inXhtmlNamespace(Element el){
        String namespace = el.getNamespaceURI();
        return "http://www.w3.org/1999/xhtml".equals(namespace);
    }
    
    /**
     * True for any string Double.parseDouble accepts, including Java-suffixed forms such as 1d and
     * the words NaN and Infinity.
     */
    public boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * A ListIterator lets set and remove edit the element's live content list during the walk. The
     * walk recurses only into elements that matched no case, so replaced elements are never
     * visited again.
     */
    private void process(Element parentEl){
        ListIterator listIter = parentEl.getContent().listIterator();
        while (listIter.hasNext()) {
            Object el = listIter.next();
            
            if (el instanceof Element) {
                Element childEl = (Element) el;
                String name = childEl.getName();
                log.finer("name=" + name);
                if ("comment".equals(name) && inThisNamespace(childEl)) {
                    // getValue joins the text of all descendants, so any markup nested inside the
                    // comment is flattened into plain comment text.
                    String text = childEl.getValue();
                    listIter.set(new Comment(text));
                } else if ("hiddencomment".equals(name) && inThisNamespace(childEl)) {
                    listIter.remove();
                    
                } else if ("script".equals(name) && inXhtmlNamespace(childEl)) {   
                    log.fine("found script element in this ns");
                    listIter.set(new JavascriptPreprocessor().processScriptElement(childEl));
                } else if ("scriptlet".equals(name) && inThisNamespace(childEl)) {   
                    listIter.set(new JavascriptPreprocessor().processScriptletElement(childEl));
                } else {
                    process(childEl);    
                }
            }
        }
    }
}
