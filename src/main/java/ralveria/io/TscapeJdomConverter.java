/*
 * Converts between nested XML and a flat form in which each element is written as an "open"
 * marker, its content, then a "close" marker. Both markers are elements in the ralveria namespace
 * that hold a childless copy of the element. convertXmlToTscape flattens a tree recursively.
 * convertTscapeToXml rebuilds it: each close marker makes flush fold the top of a stack into
 * rebuilt elements, reopening elements it closed early. The stack and result root are fields reset
 * on each call, so concurrent calls on one instance share them.
 */
package ralveria.io;

import com.rc.retroweaver.runtime.ClassLiteral;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import ns.ObjectFunctions;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.IllegalAddException;
import org.jdom.Namespace;
import org.jdom.Text;

public class TscapeJdomConverter {
   private static Logger log =
      Logger.getLogger(ClassLiteral.getClass("ralveria/io/TscapeJdomConverter").getName());

   Namespace tscapeNs = Namespace.getNamespace("ralveria", "http://ralveria/gui/TextBlanket");

   public TscapeJdomConverter() {
   }

   private Element njRoot;

   /** non xslt tscape to jdom convertor */
   public Element convertTscapeToXml(ralveria.schema.Element schemaRoot, Element tscapeRoot)
      throws CannotWriteException {
      try {

         // Each call starts from a fresh schema-built root and an empty stack, so nothing from an
         // earlier call carries over.
         njRoot = schemaRoot.createJdomElement();
         stack = new ArrayList();
         Iterator iterator = tscapeRoot.getContent().iterator();

         while (iterator.hasNext()) {
            Content content = (Content) iterator.next();
            insertContent(content);
         }
         // Whatever remains on the stack becomes the root's content, in stack order.
         njRoot.addContent(stack);
         if (log.isLoggable(Level.FINE))
            log.fine("njRoot contentsize=" + njRoot.getChildren().size());
         return njRoot;
      } catch (IllegalAddException e) {
         // A rejected addition is logged together with the current stack and reported as
         // CannotWriteException.
         log.log(Level.WARNING, "stack=" + stack, e);
         throw new CannotWriteException("couldn't write file, error converting .tscape to XML");
      }
   }

   /**
    * not exact, ignores other content too..
    */
   private boolean equivalent(Element e1, Element e2) {
      // Name, namespace URI and attributes must match, and attributes are compared pairwise in
      // list order, so the same attributes in another order do not match; child content is never
      // compared.
      if (!e1.getName().equals(e2.getName()))
         return false;

      if (!e1.getNamespaceURI().equals(e2.getNamespaceURI()))
         return false;

      List attrs1 = e1.getAttributes();
      List attrs2 = e2.getAttributes();
      if (attrs1.size() != attrs2.size())
         return false;
      Iterator iterator = attrs1.iterator(), it2 = attrs2.iterator();
      while (iterator.hasNext()) {
         Attribute at1 = (Attribute) iterator.next();
         Attribute at2 = (Attribute) it2.next();
         if (!equivalent(at1, at2))
            return false;

      }
      return true;
   }

   private boolean equivalent(Attribute e1, Attribute e2) {
      if (!e1.getName().equals(e2.getName()))
         return false;
      if (!e1.getNamespaceURI().equals(e2.getNamespaceURI()))
         return false;
      if (!ObjectFunctions.equalsWithNull(e1.getValue(), e2.getValue()))
         return false;
      return true;
   }

   private void flush(List jClose) {
      // Pops from the top until every close request is matched or the stack is empty. Example:
      // stack [open b, "x", open i, "y"], closed with b. "y" is collected. Open i was not
      // requested, so it wraps "y" and is queued for reopening. "x" is prepended, then open b
      // matches and wraps "x", i("y"). The stack ends as [b("x", i("y")), open i], so later text
      // lands in a new i.
      if (log.isLoggable(Level.FINEST)) {
         log.finest("flush jClose=" + jClose);
         log.finest("stack=" + stack);
      }
      if (jClose.size() == 0)
         return;

      List jElsToReopen = new ArrayList();
      List jContents = new LinkedList();
      ListIterator iterator = stack.listIterator(stack.size());

      // jClose is the close marker's live child list, so matched requests are removed from the
      // input element as they are consumed.
      while (jClose.size() > 0 && iterator.hasPrevious()) {
         Object o = iterator.previous();
         iterator.remove();
         if (o instanceof OpenElement) {
            OpenElement oe = (OpenElement) o;
            Element elCopy = (Element) cloneEl(oe.el);
            boolean found = false;
            for (Iterator iterator1 = jClose.iterator(); iterator1.hasNext();) {
               Element closeEl = (Element) iterator1.next();
               // Only one matching request is consumed per open element, so two identical requests
               // close two open copies.
               if (equivalent(closeEl, oe.el)) {
                  found = true;
                  iterator1.remove();
                  break;
               }
            }

            if (!found) {
               if (log.isLoggable(Level.FINE))
                  log.fine("found reopenable el=" + oe.el);

               // Inserting at index 0 keeps the reopen list outermost first, because the walk
               // meets inner elements first; the same element object is reused, not copied.
               jElsToReopen.add(0, new OpenElement(oe.el));
            } else {
               if (log.isLoggable(Level.FINE))
                  log.fine("found closeable el=" + oe.el);
            }

            elCopy.addContent(jContents);

            jContents.clear();
            // The wrapped element replaces everything collected so far, so an outer element
            // receives it as a single child.
            jContents.add(0, elCopy);
         } else if (o instanceof Content) {
            if (log.isLoggable(Level.FINEST))
               log.finest("cloning content to stack o=" + o);
            jContents.add(0, o);
         } else {
            log.warning("unrecognized object=" + o + " found on stack");
         }
      }
      if (jClose.size() != 0)
         log.warning("reached top of stack but not all elements closed! jClose=" + jClose);

      // all content merged into jContents now so add all to the stack
      // followed by the openelements in jElsToReopen

      stack.addAll(jContents);
      // Reopened elements go back on top, so the content that follows is collected inside fresh
      // copies of them.
      stack.addAll(jElsToReopen);
   }

   private Content cloneEl(Content el) {
      if (el instanceof Element) {
         // Gives a detached copy: the clone is emptied and then refilled with recursively copied
         // children.
         Element copyEl = (Element) el.clone();
         copyEl.removeContent();
         Element elCast = (Element) el;
         for (Iterator iterator = elCast.getContent().iterator(); iterator.hasNext();) {
            Content child = (Content) iterator.next();
            Content childCopy = cloneEl(child);
            copyEl.addContent(childCopy);
         }
         return copyEl;
      } else {
         return (Content) el.clone();
      }
   }

   /**
    * Marks an element begun by an open marker whose content is still being collected; it is not
    * Content, which is how flush tells it apart from finished nodes.
    */
   class OpenElement {
      public OpenElement(Element el) {
         this.el = el;
      }

      public String toString() {
         return "OpenElement el=" + el;
      }

      public Element el;
   }

   /**
    * Holds Content and OpenElement entries, bottom to top in document order.
    */
   private List stack;

   private void insertContent(Content jdomContent) {
      if (jdomContent instanceof Element) {
         Element jdomElement = (Element) jdomContent;
         if (tscapeNs.equals(jdomElement.getNamespace())
            && ("open".equals(jdomElement.getName()) || "close".equals(jdomElement.getName()))) {
            if ("open".equals(jdomElement.getName())) {
               // One open marker may hold several elements, and each becomes its own stack entry;
               // a close marker's children are the elements to close.
               for (Iterator iterator = jdomElement.getChildren().iterator(); iterator.hasNext();) {
                  Element el = (Element) iterator.next();
                  stack.add(new OpenElement(el));
               }
            } else if ("close".equals(jdomElement.getName())) {
               flush(jdomElement.getChildren());
            } else
               log.warning("unrecognized body element=" + jdomElement.getName());

         } else if (tscapeNs.equals(jdomElement.getNamespace()) && "nullspace".equals(jdomElement.getName())) {
            // A nullspace marker becomes a single space of text.
            stack.add(new Text(" "));
         } else {
            stack.add(cloneEl(jdomContent));
         }
      } else if (jdomContent instanceof Text) {
         stack.add(cloneEl(jdomContent));
      } else {
         // Content that is neither Element nor Text, such as a comment, is skipped; CDATA is a
         // Text subclass in JDOM and so is kept.
         if (log.isLoggable(Level.FINE))
            log.fine("don't know much about " + jdomContent + " jdom contents, ignoring");
      }
   }

   /**
    * converts plain xml into the ralveria open/close format
    */
   public Element convertXmlToTscape(Element xmlRoot) throws CannotReadException {

      // Only the children of xmlRoot are converted, and xmlRoot itself gets no markers; the new
      // root carries docVersion "2" in the ralveria namespace.
      Element tscapeRoot = new Element("document", tscapeNs);
      tscapeRoot.setAttribute("docVersion", "2", tscapeNs);

      for (Iterator it = xmlRoot.getContent().iterator(); it.hasNext();) {

         Content content = (Content) it.next();
         insertJdomContent(tscapeRoot, content);
      }
      return tscapeRoot;
   }

   private Element getTscapeElement(String name, Element xmlElement) {
      Element opener = new Element(name, tscapeNs);

      // The clone keeps name, namespace and attributes, which equivalent compares later to pair a
      // close marker with its open.
      Element el = (Element) xmlElement.clone();
      el.removeContent();
      opener.addContent(el);
      return opener;
   }

   /**
    * Every element yields an open marker, its flattened content, then a close marker. Both markers
    * hold a childless clone of the element, e.g. <b id="1">hi</b> becomes open(b), "hi", close(b).
    */
   private void insertJdomContent(Element tscapeRoot, Content jdomContent) {
      if (jdomContent instanceof Text) {
         Text el = (Text) jdomContent.clone();
         tscapeRoot.addContent(el);
      } else if (jdomContent instanceof Element) {
         Element element = (Element) jdomContent;
         tscapeRoot.addContent(getTscapeElement("open", element));
         for (Iterator iterator = element.getContent().iterator(); iterator.hasNext();) {
            Content content = (Content) iterator.next();
            insertJdomContent(tscapeRoot, content);
         }
         tscapeRoot.addContent(getTscapeElement("close", element));

      } else {
         log.warning("jdomContent " + jdomContent + " not recognized, ignoring");
      }
   }
}
