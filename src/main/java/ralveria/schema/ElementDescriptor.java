/*
 * Describes an element type: its name, optional namespace URI, attribute descriptors, and display
 * data (color, icon, character and simple flag). It creates Element instances, asking for
 * attribute values through AttributeGatherDialog only when attributes are declared. It builds
 * empty jdom elements carrying the configured prefix and extra namespace declarations.
 * readDescriptorJdomElement and createDescriptorJdomElement read and write the descriptor as a
 * "ralveriaElement" element, while getElementDescriptor infers one from a document element and its
 * attributes. Colors are kept in a static map keyed by descriptor equality, so equal descriptors
 * share one color.
 */
package ralveria.schema;

import java.awt.Color;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

import ns.ObjectFunctions;

import org.jdom.Namespace;

import ralveria.gui.AttributeGatherDialog;
import ralveria.gui.ColorGenerator;
import ralveria.gui.CreateCancelledException;
import ralveria.io.IoFunctions;

public class ElementDescriptor implements Comparable {

  static private Logger log =
  Logger.getLogger("ralveria.schema.ElementDescriptor");


  static private ColorGenerator colorGenerator = new ColorGenerator();

  /**
   * A character of 0 means unset; the fallback is the first letter of the name, or '?' when the
   * name is null.
   */
  public char getCharacter() {
    return hasCharacter()?character:name == null?'?':name.charAt(0);
  }

  public boolean hasCharacter() {
    return this.character != 0;
  }

  public void setCharacter(char character) {
    this.character = character;
  }

  public ElementDescriptor(String name, String ns) {
    this(name, ns, false);
  }

  /**
   * Name and namespace must be assigned before the colorMap lookup because equals and hashCode
   * read them. The first descriptor with a given name and namespace takes the next generated
   * color, and every later equal descriptor reuses it.
   */
  public ElementDescriptor(String name, String ns, boolean simpleElement) {
    this.name = name; 
    this.namespace = ns;
    this.simpleElement = simpleElement;
    if (!colorMap.containsKey(this)) colorMap.put(this, colorGenerator.nextColor());
    this.color = (Color)colorMap.get(this);
  }


  /**
   * The icon URL is resolved against the settings directory, so a relative value such as
   * "icons/a.png" loads from there, while an absolute URL ignores that context. If a URL cannot be
   * built, the error is logged and the icon stays null.
   */
  public ElementDescriptor(String name, String ns, boolean simpleElement, String iconUrl) {


    this(name, ns, simpleElement);
    this.iconUrl = iconUrl;
    try {
      URL context = IoFunctions.getInstance().getSettingsDir().toURL();
      URL url = new URL(context, iconUrl);
      log.fine("create ed iconurl="+url);
      this.setIcon(new ImageIcon(url));
    } catch (IOException e) {
      log.log(Level.WARNING, "couldn't load icon from url="+iconUrl, e);
    }
    assert (color != null);
  }

  private char character;

  private Color color;
  /**
   * Shared by all instances and synchronized, because color assignment happens inside constructors
   * that any thread may call.
   */
  private static Map  colorMap = Collections.synchronizedMap(new HashMap());

  private boolean simpleElement;
  private String iconUrl;

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public boolean isSimpleElement() {
    return this.simpleElement;
  }

  public void setSimpleElement(boolean simpleElement) {
    this.simpleElement = simpleElement;
  }

  private Icon icon;
  /**
   * Held in a HashSet, so descriptors that AttributeDescriptor.equals treats as equal collapse
   * into one entry.
   */
  private Set attributeDescriptors = new HashSet();

  public String name;

  private String namespace = null;

  /**
   * A descriptor with a namespace matches only an identical namespace and name. A descriptor
   * without one matches only when the requested namespace is null or blank. For example, ("lang",
   * null) matches ("lang", "") but not ("lang", "urn:x"). The scan is linear, and the first match
   * is returned.
   */
  public AttributeDescriptor getAttributeDescriptor(String attname, String namespace) {
    for (Iterator i = attributeDescriptors.iterator(); i.hasNext(); ) {
      AttributeDescriptor ad = (AttributeDescriptor)i.next();
      
      boolean isMatch;
      if (ad.hasNamespace()) {
	isMatch = ad.getNamespace().equals(namespace) && ad.getName().equals(attname);
      } else {
	if (namespace == null || "".equals(namespace.trim())) { // neither have namespaces
	  isMatch = ad.getName().equals(attname);
	} else {// no local att ns, but we do have a real namespace
	  isMatch = false;
	}
      }

      if (isMatch) return ad;
    }
    return null;
  }

  public Set getAttributeDescriptors() {
    return this.attributeDescriptors;
  }

  public void addAttributeDescriptor(AttributeDescriptor ad) {
    this.attributeDescriptors.add(ad);
  }

  public Element createElement(JFrame f) throws CreateCancelledException {
    return createElement(f, Collections.EMPTY_LIST);
  }

  private Element createElement(JFrame f, List defaultAttValues) throws CreateCancelledException {

    // An element with no declared attributes is created directly, with no dialog.
    if (attributeDescriptors.size() == 0) return clone(Collections.EMPTY_LIST);

    List attributes = AttributeGatherDialog.showGetAttributes(f, this, defaultAttValues);
    // A null result from the dialog means the user cancelled.
    if (attributes == null) throw new CreateCancelledException();
      
    return clone(attributes);
  }
  
  public Element clone(List attributes) {
    return new Element(this, attributes);
  }

  public Color getColor() {
    return color;
  }

  /**
   * This constructor sets neither namespace nor color, so getColor returns null for descriptors
   * built this way.
   */
  public ElementDescriptor(String name , Set attributeDescriptors) {
    this.name = name;
    this.attributeDescriptors = attributeDescriptors;
  } 

  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    return (o instanceof ElementDescriptor && equals((ElementDescriptor)o));
  }

  public boolean equals(ElementDescriptor ed) {
    if (this == ed) return true;
    if (!name.equals(ed.name)) return false;
    return ObjectFunctions.equalsWithNull(namespace, ed.namespace);
  }

  /**
   * Combining the hashes with bitwise AND keeps hashCode consistent with equals, since equal
   * descriptors have equal name and namespace.
   */
  public int hashCode() {
    int i = name.hashCode();
    if (namespace != null) {
      return i & namespace.hashCode(); 
    }
    return i;
  }
  public String toString() {
    return name;
  }

  public boolean hasNamespace() {
    return this.namespace != null;
  }

  public String getNamespace() {
    return this.namespace;
  }

  /**
   * extraJdomNamespaces are declared on every jdom element this descriptor creates, and
   * namespacePrefix, when set, is the prefix used for the element's own namespace.
   */
  List extraJdomNamespaces = new ArrayList();
  String namespacePrefix = null;

  /**
   * There are three cases: no namespace gives an unqualified element, a namespace without a prefix
   * gives a default namespace, and a namespace with a prefix gives a prefixed name.
   */
  public org.jdom.Element createJdomElement() {
    org.jdom.Element e =
    hasNamespace()? (
		      namespacePrefix == null ? 
		      new org.jdom.Element(getName(), getNamespace()) :
		      new org.jdom.Element(getName(), namespacePrefix, getNamespace()))
    : new org.jdom.Element(getName()); 
    if (extraJdomNamespaces != null) {
      for (Iterator i = extraJdomNamespaces.iterator(); i.hasNext(); ) {
	Namespace aNs = (Namespace)i.next();
	e.addNamespaceDeclaration(aNs);
	log.fine("adding extra js decl to element name="+getName()+" ns="+aNs);
      }
    }
    return e;
  }

  /**
   * Attribute descriptors are parsed first, so a bad one is reported with this element's name and
   * namespace. new Boolean(simple) is true only for "true" in any letter case, so a missing
   * attribute means not simple. The icon and character are read only for simple elements. The
   * parsed attribute set then replaces the one the constructor created.
   */
  public static ElementDescriptor readDescriptorJdomElement(org.jdom.Element jdomElement) {
    String ns = jdomElement.getAttributeValue("namespace");
    String name = jdomElement.getAttributeValue("name");

    Set attributeDescriptors = new HashSet();

    for(Iterator i = jdomElement.getChildren("ralveriaAttribute").iterator(); i.hasNext(); ) {
      org.jdom.Element atEl = (org.jdom.Element)i.next();
      try {
	attributeDescriptors.add(AttributeDescriptor.readDescriptorJdomElement(atEl));
      } catch (RuntimeException e) {
	throw new RuntimeException("invalid attribute on element="+name+" (ns="+ns+")\n"+e, e);
      }
    }

    ElementDescriptor ed;
    String simple = jdomElement.getAttributeValue("simpleElement");

    log.finest("getElementDescriptor jdomEl="+jdomElement);
    if (Boolean.TRUE.equals(new Boolean(simple))) {
      log.finest("issimple");
      String url =  jdomElement.getAttributeValue("iconURL");
      if (url != null && !"".equals(url)) {
	log.finest("iconURL="+url);
	ed = new ElementDescriptor(name, ns, true, url);
      } else {
	ed = new ElementDescriptor(name, ns, true);
      }
      String character = jdomElement.getAttributeValue("character");
      if (character != null && character.length() > 0) {
	ed.setCharacter(character.charAt(0));
      }
    } else {
      ed = new ElementDescriptor(name, ns);
    } 

    ed.attributeDescriptors = attributeDescriptors;

    // A declaration with a blank uri is skipped, and one with a blank prefix becomes a
    // default-namespace declaration.
    ed.namespacePrefix = jdomElement.getAttributeValue("prefix");
    List extraNss = jdomElement.getChildren("namespacedeclaration");
    ed.extraJdomNamespaces.clear();
    for(Iterator i = extraNss.iterator(); i.hasNext(); ) {
      org.jdom.Element nsEl = (org.jdom.Element)i.next();
      String uri = nsEl.getAttributeValue("uri");
      String pref = nsEl.getAttributeValue("prefix");
      if (uri != null && !("".equals(uri.trim()))) {
	Namespace jdomNs;
	if (pref != null && !("".equals(pref.trim()))) {
	  jdomNs = Namespace.getNamespace(pref, uri);
	} else {
	  jdomNs = Namespace.getNamespace(uri);
	}
	log.fine("adding extra ns jdomNs="+jdomNs);
	ed.addNamespaceDeclaration(jdomNs);
      }
    }
    log.fine("jdomNss="+ed.extraJdomNamespaces);
    return ed;
  }

  public void addNamespaceDeclaration(Namespace jdomNs) {
    extraJdomNamespaces.add(jdomNs);
  }

  /**
   * This is the writing counterpart of readDescriptorJdomElement. simpleElement is always written,
   * and the icon URL and character are written whenever they are set, although reading only picks
   * them up for simple elements. A prefixless declaration is written without a prefix attribute
   * and reads back the same way.
   */
  public org.jdom.Element createDescriptorJdomElement() {
    org.jdom.Element e =  new org.jdom.Element("ralveriaElement");
    e.setAttribute("name", getName());
    if (hasNamespace()) e.setAttribute("namespace", getNamespace());
    e.setAttribute("simpleElement", (new Boolean(isSimpleElement())).toString());
    if (iconUrl != null && !"".equals(iconUrl)) {
      e.setAttribute("iconURL", iconUrl);
    }
    if (hasCharacter()) e.setAttribute("character", String.valueOf(character));
    if (namespacePrefix != null) e.setAttribute("prefix", namespacePrefix);
    for (Iterator i = attributeDescriptors.iterator(); i.hasNext(); ) {
      AttributeDescriptor ad = (AttributeDescriptor)i.next();
      e.getContent().add(ad.createDescriptorJdomElement());
    }
    for (Iterator i = extraJdomNamespaces.iterator(); i.hasNext(); ) {
      Namespace aNs = (Namespace)i.next();
      org.jdom.Element nsEl = new org.jdom.Element("namespacedeclaration");
      if (!"".equals(aNs.getPrefix())) nsEl.setAttribute("prefix", aNs.getPrefix());
      e.getContent().add(nsEl.setAttribute("uri", aNs.getURI()));
    }
    return e;
  }

  /**
   * Takes the name and namespace URI from the document element itself, so an element with no
   * namespace gets "" rather than null. The attributes simpleElement and iconURL come from that
   * element. getTsAttributes is called only to register the element's attribute names on the new
   * descriptor; the values it returns are discarded.
   */
  public static ElementDescriptor getElementDescriptor(org.jdom.Element jdomElement) {
    ElementDescriptor ed;
    String simple = jdomElement.getAttributeValue("simpleElement");

    log.finest("getElementDescriptor jdomEl="+jdomElement);
    if (Boolean.TRUE.equals(Boolean.valueOf(simple))) {
      log.finest("issimple");
      String url =  jdomElement.getAttributeValue("iconURL");
      if (url != null && !"".equals(url)) {
	log.finest("iconURL="+url);
	ed = new ElementDescriptor(jdomElement.getName(),
				   jdomElement.getNamespace().getURI(),
				   true, url);
      } else {
	ed = new ElementDescriptor(jdomElement.getName(),
				   jdomElement.getNamespace().getURI(),
				   true);
      }
    } else {
      ed = new ElementDescriptor(jdomElement.getName(),
				 jdomElement.getNamespace().getURI());
    } 
    AttributeDescriptor.getTsAttributes(jdomElement, ed);

    return ed;
  }

  public String getNamespacePrefix() {
    return (namespacePrefix);
  }
  public int compareTo(Object o) {
    return compareTo((ElementDescriptor)o);
  }

  /**
   * Orders by name, then by namespace; comparing a descriptor with itself short-circuits to 0.
   */
  public int compareTo(ElementDescriptor ed) {
    if (this == ed) return 0;
    int i = ObjectFunctions.compareTo(name, ed.name);
    if (i != 0) return i;
    return ObjectFunctions.compareTo(namespace, ed.namespace);
  }
}
