package ralveria.plugin.xhtml;

import java.util.Iterator;
import java.util.logging.Logger;

import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;

/**
 * This class can be used to translate ralveria markup into regular xhtml
 * 
 * This class converts ralveria xhtml elements into regular xhtml without 
 * any ralveria specific constructs
 */
public class JavascriptPreprocessor {
    private static Logger log = Logger.getLogger(JavascriptPreprocessor.class.getName()); 

    /**
     * Turn 
     * <code><tsjs:scriptlet>"hello world"</tsjs:scriptlet></code>
     * into 
     * <code><xhtml:script><![CDATA[document.write("hello world") ]]></xhtml:script></code>
     * 
     * @param el
     * @return Modified element
     */
    public Element processScriptletElement(Element el) {
        String javascript = "document.write(" + extractScriptText(el) + ")";
        return createElement(javascript);
    }

    /**
     * Turn 
     * <code><xhtml:script>return "hello world"</xhtml:script></code>
     * into 
     * <code><xhtml:script><![CDATA[return "hello world" ]]></xhtml:script></code>
     * 
     * @param scriptElement
     * @return Modified element
     */
    public Element processScriptElement(Element scriptElement) {
        String javascript = extractScriptText(scriptElement);
        return createElement(javascript);
    }
    
    private boolean inThisNamespace(Element el){
        String namespace = el.getNamespaceURI();
        return "http://ralveria/plugin/xhtml".equals(namespace);
    }
    
    public boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            // Java's type suffixes, as in 1d or 2f, are no JavaScript
            return !s.trim().matches(".*[dDfF]");
        } catch(NumberFormatException e) {
            return false;
        }
    }
    
    private String processArrayElement(Element el) {
        log.entering(this.getClass().toString(),"processArrayElement(Element el)");
        //FIXME: make more robust (e.g. <>); quotes and backslashes are escaped

        String text = el.getText();
        String delimiter = el.getAttributeValue("delimiter_regex", "http://ralveria/plugin/xhtml");
        log.fine("delimiter="+delimiter);
        String[] elements = text.split(delimiter);
        log.fine("elen="+ elements.length);
        
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < elements.length; i++) {
            String element = elements[i];
            
            if (!isNumeric(element)) {
               sb.append("\"" + element.replace("\\", "\\\\").replace("\"", "\\\"") + "\""); 
            } else {
                sb.append(element);
            }
            
            if (i+1 < elements.length) {
                sb.append(", ");
            }
        }
        
        sb.append("]");
        return sb.toString();
    }
    
    private String extractScriptText(Element scriptElement){
        StringBuffer sb = new StringBuffer();
        
        Iterator iterator = scriptElement.getContent().iterator();
        while (iterator.hasNext()) {
            Content c = (Content) iterator.next();
            sb.append(process(c));
        }
        
        return sb.toString();
    }
    
    private String process(Content content) {
        if (content instanceof Element) {
            Element childEl = (Element) content;
            String name = childEl.getName();
            
            if ("array".equals(name) && inThisNamespace(childEl)) {
                return processArrayElement(childEl);
            }
            
            if ("comment".equals(name) && inThisNamespace(childEl)) {
                String text = childEl.getValue();
                return getJavascriptComment(text);
            }
            
            if ("hiddencomment".equals(name) && inThisNamespace(childEl)) {
                return "";
            }
            
            log.warning("unrecognized element child of script element name=" 
                    + name + " treating as text");
            return childEl.getText();
        } else if (content instanceof Text) {
            return ((Text) content).getText();
        } else if (content instanceof Comment) {
            String text = ((Comment) content).getText();
            return getJavascriptComment(text);
        } else {
            log.warning("unrecongized content=" + content + ": ignoring");
            return "";
        }

    }
    
    private String getJavascriptComment(String text){
        //Don't allow nested comments, that could have nasty implications
        //So we strip any nested comments
        //FIXME: should't be replacing but encoding!
        return "/*" + text.replaceAll("/\\*","").replaceAll("\\*/", "") + "*/";
    }
    
    private Element createElement(String javascript) {
        Element ret = new Element("script", "http://www.w3.org/1999/xhtml");

        ret.addContent(new Text("\n//"));
        ret.addContent( new CDATA("\n"+javascript+"//"));
        ret.addContent(new Text("\n"));
        return ret;
    }
}
