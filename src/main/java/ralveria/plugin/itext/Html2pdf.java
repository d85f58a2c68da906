/*
 * Converts an XHTML-style XML document into a PDF or RTF file with the iText library, using an
 * optional XML configuration for page size, styles and a running header and footer. The configure
 * method must run before writing if the defaults are not wanted; it replaces pdfProperties,
 * styleManager and hfi, which every later write then uses. writeDocument attaches the writer,
 * reads the title from the head with JDOM, resets the same byte buffer, and then parses it again
 * with SAX through DocumentParser. DocumentParser builds iText elements bottom-up on a stack of
 * child lists, then adds the top-level ones when the document ends. The shared styleManager tracks
 * element nesting during that parse, so one instance should not write two documents at once.
 */
package ralveria.plugin.itext;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

import ralveria.Html2pdfConverter;

public class Html2pdf implements Html2pdfConverter
{
  private static Logger log = Logger.getLogger(Html2pdf.class.getName());
  /**
   * Created lazily by getSaxBuilder and reused by configure and readMetaInfo.
   */
  private SAXBuilder saxBuilder;
  
  /**
   * Holds the default styles until configure replaces it; DocumentParser pushes and pops element
   * styles on it while parsing.
   */
  private StyleManager styleManager = new StyleManager();

  /**
   * Defaults to A4 until configure reads the page size from the configuration root.
   */
  private PdfProperties pdfProperties = new PdfProperties();
  
  /**
   * Page settings read from the configuration root's pagesize child and applied to each new iText
   * document.
   */
  class PdfProperties
  {
    private Rectangle pageSize = PageSize.A4;

    public PdfProperties()
    {
      
    }
    
    /**
     * Without a pagesize child the size stays A4; width and height are read only when the name
     * lookup returns null.
     */
    public PdfProperties(Element pdfElement)
    {
      Element psEl = getFirstChild(pdfElement, "pagesize");
      if (psEl != null)
      {
        JdomHelper jd = new JdomHelper(psEl);
        String ps = jd.getAttribute("name", "a4");
        if (ps == null)
        {
          pageSize = new Rectangle(jd.getAttribute("width", 200),
              jd.getAttribute("height", 400));
        }
        else
        {
          pageSize = decodePageSize(ps);
        }
      }
    }
    
    /**
     * writeDocument calls this before attaching a writer and before the document is opened, so the
     * size also holds for the first page.
     */
    public void configure(com.lowagie.text.Document d)
    {
      d.setPageSize(pageSize);
    }
    
    /**
     * Parallel to vals: names[i] selects vals[i], so a new size must be added at the same index in
     * both arrays.
     */
    String[] names = {
      "letter", "ledger", "legal",
      "a0", "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8" 
    };
    
    Rectangle[] vals = {
        PageSize.LETTER, PageSize.LEDGER, PageSize.LEGAL,
        PageSize.A0, PageSize.A1, PageSize.A2, PageSize.A3, PageSize.A4,
         PageSize.A5, PageSize.A6, PageSize.A7, PageSize.A8
    };
    
    /**
     * Case-insensitive linear search, e.g. "A3" becomes "a3", matches index 6 and returns
     * PageSize.A3; an unknown name is logged and falls back to A4 instead of failing.
     */
    private Rectangle decodePageSize(String s)
    {
      s = s.toLowerCase();
      for (int i = 0; i < names.length; i++)
      {
        if (names[i].equals(s))
        {
          return vals[i];
        }
      }
      log.warning("unrecognized pagesize=" + s + " assuming a4");
      return PageSize.A4;
    }
  }

  public Html2pdf()
  {
  }
  
  /**
   * Reads the configuration at once; any parse or style error from configure reaches the caller.
   */
  public Html2pdf(InputStream xmlConfigStream) throws IOException, JDOMException, InvalidStyleSheetException
  {
    configure(xmlConfigStream);
  }
  
  /**
   * Stays null when the configuration has no headfoot element; writeDocument then sets no header
   * or footer.
   */
  private HeadFootImpl hfi = null;
  
  /**
   * Keeps the headfoot configuration element and turns its header and footer children into iText
   * HeaderFooter objects on each write.
   */
  private class HeadFootImpl
  {
    Element hfEl;
    public HeadFootImpl(Element hfEl)
    {
      this.hfEl = hfEl;
    }
    /**
     * Numbering is on only when pagenumber is exactly "true". Without it, before and after are
     * joined by a space, e.g. before="Draft" after="v2" gives "Draft v2", and only after="v2"
     * gives " v2". With it, the two-phrase HeaderFooter constructor puts the page number between
     * before and after.
     */
    private HeaderFooter getHf(Element hfEl, iTextStyle its)
    {
      String s = hfEl.getAttributeValue("pagenumber");
      boolean numbered = ! isNull(s) && "true".equals(s);
      String bef = hfEl.getAttributeValue("before");
      String af = hfEl.getAttributeValue("after");
      HeaderFooter hf; 
      if (! numbered)
      {
        String text = "";
        if (!isNull(bef))
          text += bef;
        if (!isNull(af))
          text += (" " + af);
        hf = new HeaderFooter(new Phrase(its.createChunk(text)), false);
      }
      else
      {
        if (isNull(bef))
          bef = "";
        if (isNull(af))
          af = "";
        hf = new HeaderFooter(new Phrase(its.createChunk(bef)), 
            new Phrase(its.createChunk(af)));
      }
      // A missing border attribute yields 0, so no border is drawn.
      hf.setBorder(getBorderValue(hfEl.getAttributeValue("border")));
      return hf;
    }
    /**
     * Builds a separate StyleManager from the headfoot style child, so header styles never change
     * the body's styleManager; a missing or unparsable style falls back to default styles with a
     * log message.
     */
    public void addToDocument(com.lowagie.text.Document d)
    {
      StyleManager headerSm;
      Element styleElement = getFirstChild(hfEl, "style");
      if (styleElement == null)
      {
        log.info("no style element associated with header, ignoring");
        headerSm = new StyleManager();
      }
      else
      {
        try
        {
          headerSm = new StyleManager(styleElement);
        }
        catch (InvalidStyleSheetException e)
        {
          log.warning("couldn't parse headfoot style element: " + 
              e.getMessage() + ": ignoring");
          headerSm = new StyleManager();
        }
      }
      // The header and the footer share this one style.
      iTextStyle its = new iTextStyle(headerSm, d);
      Element headerEl = getFirstChild(hfEl, "header");
      if (headerEl != null)
      {
        // Set before DocumentParser opens the document, so the header appears from the first page.
        d.setHeader(getHf(headerEl, its));
      }
      Element footerEl = getFirstChild(hfEl, "footer");
      if (footerEl != null)
      {
        d.setFooter(getHf(footerEl, its));
      }      
    }
  }
  
  /**
   * Parses the configuration and requires a styles child of the root. pdfProperties is replaced
   * before that check, so the page size takes effect even when the check throws, while
   * styleManager then keeps its earlier value. hfi is set only when headfoot is present; otherwise
   * an earlier value remains.
   */
  public void configure(InputStream xmlConfigStream) throws JDOMException, IOException, InvalidStyleSheetException
  {
    Document configDoc = getSaxBuilder().build(xmlConfigStream);
    pdfProperties = new PdfProperties(configDoc.getRootElement());
    Element stylesElement = getFirstChild(configDoc.getRootElement(), "styles");
    if (stylesElement == null)
    {
      throw new InvalidStyleSheetException(
          "couldn't find styles element in configuration, ignoring styles");
    }
    styleManager = new StyleManager(stylesElement);
    Element hfEl = getFirstChild(configDoc.getRootElement(), "headfoot");
    if (hfEl != null)
    {
      hfi = new HeadFootImpl(hfEl);      
    }
  }
  
  /**
   * Letters may appear anywhere in the spec and are case-sensitive and OR-ed together, e.g. "tb"
   * gives TOP|BOTTOM. A non-blank spec with no known letter, such as "x", is logged and gives
   * NO_BORDER; a null or blank spec returns 0 silently.
   */
  private int getBorderValue(String spec)
  {
    if (isNull(spec))
      return 0;
    int border = 0;
    if (spec.indexOf('l') != -1)
      border |= Rectangle.LEFT;
    if (spec.indexOf('r') != -1)
      border |= Rectangle.RIGHT;
    if (spec.indexOf('t') != -1)
      border |= Rectangle.TOP;
    if (spec.indexOf('b') != -1)
      border |= Rectangle.BOTTOM;    
    if (border == 0)
    {
      log.warning("couldn't find any borders in spec=" + spec + 
          " assuming no border");
      border = Rectangle.NO_BORDER;
    }
    return border;
  }

  /**
   * DocumentParser lowercases names before these lookups, so every entry in these tables must be
   * lower-case.
   */
  private static List HEADER_ELS = Arrays.asList(new String[] {
    "h1", "h2", "h3", "h4", "h5", "h6"
  });
  public static boolean isH(String localName)
  {
    return HEADER_ELS.contains(localName);
  }

  private static List LIST_ELS = Arrays.asList(new String[] {
    "ul", "ol", "dl"
  });
  public static boolean isList(String localName)
  {
    return LIST_ELS.contains(localName);
  }

  private static List LISTITEM_ELS = Arrays.asList(new String[] {
    "li", "dd", "dt"
  });
  public static boolean isListItem(String localName)
  {
    return LISTITEM_ELS.contains(localName);
  }

  /**
   * Text inside these elements is suppressed through ignoreChars.
   */
  private static List HEAD_ELS = Arrays.asList(new String[] {
    "head", "style", "title"
  });
  public static boolean isHeadElement(String localName)
  {
    return HEAD_ELS.contains(localName);
  }

  /**
   * These produce no element of their own: their text was already styled when characters created
   * the chunk, so their children pass up to the parent.
   */
  private static List INLINE_ELS = Arrays.asList(new String[] {
    "i", "b", "strong", "em"
  });
  public static boolean isInlineElement(String localName)
  {
    return INLINE_ELS.contains(localName);
  }
  
  /**
   * br and hr are turned into newline chunks in endElement.
   */
  private static List SIMPLE_ELS = Arrays.asList(new String[] {
    "br", "hr"
  }); 
  
  /**
   * Selects the writer in writeDocument; any other value is rejected there.
   */
  private static final int PDF = 1;
  private static final int RTF = 2;
  
  public static boolean isSimpleElement(String localName)
  {
    return SIMPLE_ELS.contains(localName);
  }

  
  /**
   * Copies the whole stream into memory one byte at a time, because writeDocument reads the input
   * twice, once for meta data and once for the body. xmlIn is left open for the caller to close.
   */
  public void writePdf(InputStream xmlIn, OutputStream os, File htmlFileDirectory) throws CannotProcessDocumentException
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int i;
      while((i = xmlIn.read()) != -1)
      {
        baos.write((byte) i);
      }
      writePdf(baos.toByteArray(), os, htmlFileDirectory);
    }
    catch (IOException e)
    {
      log.log(Level.WARNING, "IOException", e);
      throw new CannotProcessDocumentException("error reading inputstream");
    }    
  }  
  
  /**
   * The order matters: the writer must be attached before DocumentParser.startDocument opens the
   * document, and the header must be set before that too. The unknown-type exception is not one of
   * the caught types, so it reaches the caller unchanged.
   */
  private void writeDocument(byte[] xmlIn, OutputStream os, File htmlFileDirectory, int docType) throws CannotProcessDocumentException
  {
    com.lowagie.text.Document document = new com.lowagie.text.Document();
    pdfProperties.configure(document);
    try
    {
      switch(docType)
      {
      case PDF:
        PdfWriter.getInstance(document, os);
        break;
      case RTF:
        RtfWriter2.getInstance(document, os);
        break;
      default:
        throw new CannotProcessDocumentException("unrecognized doctyp=" + docType);
      }
      
      // A new factory is made on each call. Namespace awareness makes the parser fill localName,
      // which DocumentParser matches on, because SAX may leave localName empty without namespace
      // processing.
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // DTD loading is off, so a DOCTYPE that names an external DTD is not fetched.
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // do not resolve external entities declared in the input
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setNamespaceAware(true);
      spf.setValidating(false);

      SAXParser sp = spf.newSAXParser();     
      ByteArrayInputStream bis = new ByteArrayInputStream(xmlIn);
      // readMetaInfo reads bis to its end; reset returns it to offset 0 because no mark was set,
      // and a ByteArrayInputStream's mark starts at 0. Errors in readMetaInfo are logged and
      // swallowed, so the body parse still runs.
      readMetaInfo(bis, document);
      bis.reset();
      if (hfi != null)
      {
        hfi.addToDocument(document);
      }
      sp.parse(bis, new DocumentParser(document, htmlFileDirectory));
    }
    catch (DocumentException de)
    {
      throw new CannotProcessDocumentException(de.getMessage());
    }
    catch (SAXNotSupportedException e)
    {
      throw new CannotProcessDocumentException(e.toString());
    }
    catch (IOException e)
    {
      throw new CannotProcessDocumentException(e.toString());
    }
    catch (ParserConfigurationException e)
    {
      throw new CannotProcessDocumentException(e.toString());
    }
    catch (SAXNotRecognizedException e)
    {
      throw new CannotProcessDocumentException(e.toString());
    }
    catch (SAXException e)
    {
      throw new CannotProcessDocumentException(e.toString());
    }    
  }
  
  public void writeRtf(byte[] xmlIn, OutputStream os, File htmlFileDirectory) throws CannotProcessDocumentException
  {
    // Same pipeline as writePdf; only the attached writer differs.
    writeDocument(xmlIn, os, htmlFileDirectory, RTF);
  }
  
  public void writePdf(byte[] xmlIn, OutputStream os, File htmlFileDirectory) throws CannotProcessDocumentException
  {
    writeDocument(xmlIn, os, htmlFileDirectory, PDF);
  }
  
  /**
   * Matches elements by name case-insensitively: the element name is lowercased and compared with
   * name as given, so name must be lower-case. For example, "head" matches HEAD and Head. Text,
   * comments and other non-element content never match.
   */
  class ElementNameFilter implements Filter 
  {
    private String name;
    public ElementNameFilter(String name)
    {
      this.name = name;
    }
    public boolean matches(Object obj)
    {
      if (obj instanceof Element)
      {
        Element el = (Element)obj;
        String matchName = el.getName();
        if (matchName == null)
          return false;
        return matchName.toLowerCase().equals(name);
      }
      else
      {
        return false;
      }
    }
  }
  
  /**
   * Looks at direct children only and returns the first match in document order, or null when
   * there is none.
   */
  private Element getFirstChild(Element parent, String name)
  {
    List l = parent.getContent(new ElementNameFilter(name));
    if (l.size() == 0)
    {
      return null;
    }
    else
    {
      return (Element)l.get(0);
    }
  }
  
  /**
   * Builds a full JDOM tree only to find head/title under the root and set the document's title
   * meta data. Any exception is logged and not rethrown, so a missing title, or input JDOM cannot
   * parse, still leads on to the SAX parse.
   */
  private void readMetaInfo(ByteArrayInputStream bis, com.lowagie.text.Document document)
  {
    try
    {
      SAXBuilder saxBuilder = getSaxBuilder();
  
      org.jdom.Document d;
      d = saxBuilder.build(bis);
      Element root = d.getRootElement();
      Element header = getFirstChild(root, "head");
      if (header != null)
      {
        Element title = getFirstChild(header, "title");
        if (title != null)
        {
          // getText returns only the text held directly by title, not the text of nested elements.
          document.addTitle(title.getText());
        }
        else
        {
          log.info("title element not found under head");
        }
      }
      else
      {
        log.info("head element not found");
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "error reading meta info", e);
    }
  }

  /**
   * Non-validating builder; setExpandEntities(false) keeps entity references as reference nodes
   * instead of expanding them into text.
   */
  private SAXBuilder getSaxBuilder()
  {
    if (saxBuilder == null)
    {
      saxBuilder = new SAXBuilder(false);
      saxBuilder.setExpandEntities(false);
      saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // do not resolve external entities declared in the input
      saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    return saxBuilder;
  }
  

  
  /**
   * Arguments are the HTML input, the output file and the configuration file; images are resolved
   * against the output file's directory. The finally block closes all three streams even when
   * conversion fails, and any exception is printed.
   */
  public static void main(String[] args)
  {
    try
    {
      InputStream xml = new FileInputStream(args[0]);
      File f = new File(args[1]);
      FileOutputStream outputStream = new FileOutputStream(f);
      FileInputStream fis = new FileInputStream(args[2]);
      try
      {
        new Html2pdf(fis).writePdf(xml, outputStream, f.getParentFile());
      }
      finally
      {
        xml.close();
        fis.close();
        outputStream.close();
      }
      System.out.println("wrote " + f.getCanonicalPath());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Null, empty and whitespace-only strings count as null, e.g. "  " gives true.
   */
  public static boolean isNull(String s)
  {
    return s == null || "".equals(s.trim());
  }
  
  private String toString(com.lowagie.text.Element el)
  {
    List chunks = el.getChunks();
    StringBuffer sb = new StringBuffer();
    for (Iterator iterator = chunks.iterator(); iterator.hasNext();)
    {
      Chunk c = (Chunk)iterator.next();
      String cont = c.content();
      sb.append(cont);
    }
    return sb.toString();
  }
  
  private void addToParent(com.lowagie.text.Element parent, com.lowagie.text.Element element)
  {
    switch(parent.type())
    {
    case com.lowagie.text.Element.PHRASE:
    case com.lowagie.text.Element.PARAGRAPH:
      ((Paragraph)parent).add(element);
      break;
    case com.lowagie.text.Element.ANCHOR:
      ((Anchor)parent).add(element);
      break;
    case com.lowagie.text.Element.CELL:
      ((PdfPCell)parent).addElement(element);
      break;
    case com.lowagie.text.Element.LIST:
      ((com.lowagie.text.List)parent).add(element);
      break;
    case com.lowagie.text.Element.LISTITEM:
      ((ListItem)parent).add(element);
      break;
    default:
      log.warning("cannot add element to parent parent type not recognized " +
          " parent=" + parent + " class=" + parent.getClass() +
          " element=" + element);
      
    }
  }
  
  class TableUbator
  {
    private LinkedList rows = new LinkedList();
    public void addCell(PdfPCell cell)
    {
      getCurrentRow().add(cell);
    }
    private LinkedList getCurrentRow()
    {
      if (rowEnded)
      {
        rows.add(new LinkedList());
        rowEnded = false;
      }
      return (LinkedList)rows.getLast();
    }
    private boolean rowEnded = true;
    public void endRow()
    {
      rowEnded = true;
    }
    public PdfPTable getTable()
    {
      // count cols
      int cols = 0;
      for (Iterator rowIterator = rows.iterator(); rowIterator.hasNext();)
      {
        LinkedList rowCells = (LinkedList)rowIterator.next();
        if (rowCells.size() > cols)
          cols = rowCells.size();
      }
      PdfPTable table = styleManager.getCurrentStyle().createTable(cols);
      for (Iterator rowIterator = rows.iterator(); rowIterator.hasNext();)
      {
        LinkedList row = (LinkedList)rowIterator.next();
        int col = 0;
        for (Iterator cellIterator = row.iterator(); cellIterator.hasNext();)
        {
          PdfPCell cell = (PdfPCell)cellIterator.next();
          table.addCell(cell);
          col++;
        }
        while (col++ < cols)
        {
          table.addCell("");
        }
      }
      return table;
    }
    
  }
  
  /**
   * SAX handler that builds iText elements bottom-up. startElement pushes the attributes and an
   * empty child list; characters adds styled chunks to the top list. endElement pops both,
   * converts the children according to the element name, and adds the result, or the bare
   * children, to the parent's list. startDocument pushes the root list, and endDocument empties it
   * into the document.
   */
  private class DocumentParser extends DefaultHandler
  {
    private Stack attributeStack = new Stack();
    private Stack childrenStack = new Stack();
    private final com.lowagie.text.Document document;
    private final File htmlfileDirectory;
    /**
     * Greater than zero inside head, style or title; a counter rather than a flag handles nesting,
     * e.g. title inside head gives 2.
     */
    private int ignoreChars = 0;
    /**
     * Width of the widest row, counting colspans, since the last table ended; it becomes the
     * column count of the next table.
     */
    private int maxCollsSinceLastEndTable;
    /** Marks the end of a row among a table's cells. */
    private final Chunk rowEnd = new Chunk("");
    
    /**
     * Links the shared styleManager to this document so the styles it creates can use it.
     */
    public DocumentParser(com.lowagie.text.Document document, File htmlfileDirectory)
    {
      this.document = document;
      this.htmlfileDirectory = htmlfileDirectory;
      styleManager.setDocument(document);
    }
    
    public void startDocument() throws SAXException
    {
      // Opened here, after writeDocument has attached the writer and set the header and footer.
      document.open();
      childrenStack.push(new LinkedList());
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
    {
      if (localName == null)
      {
        log.warning("ignoring null element");
        return;
      }
      log.finer("start el name=" + localName);
      // Lowercasing makes element matching case-insensitive, and the style manager gets the same
      // lowercase name.
      localName = localName.toLowerCase();
      // A style is pushed for every element, head elements included; styleManager.endElement at
      // the end of endElement pops it.
      styleManager.startElement(localName, attributes.getValue("class"),
          attributes.getValue("style"));
      attributeStack.push(attributes);
      childrenStack.push(new LinkedList());
      if (isHeadElement(localName))
      {
        ignoreChars++;
      }
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException
    {
      if (ignoreChars != 0)
        return;
      String s = new String(ch, start, length);
      // Whitespace-only runs such as indentation between tags make no chunk, while other text
      // keeps its surrounding spaces; SAX may split one text run across calls, and each part
      // becomes its own chunk.
      if (s.trim().length() == 0)
      {
        log.fine("ignoring empty chars");
        return;
      }
      // The style is taken when the text arrives, so text inside b within p gets the bold style at
      // this point.
      Chunk c = styleManager.getCurrentStyle().createChunk(s);
      ((LinkedList)childrenStack.peek()).add(c);
    }
    private int colcount = 0;
    private int chapter = 1;
    private int section = 1;
    public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
      // Popped first so the stacks stay level with the pushes made in startElement.
      Attributes attributes = (Attributes)attributeStack.pop();
      LinkedList children = (LinkedList)childrenStack.pop();
      try
      {
        log.finer("endElement name=" + localName);
        if (localName == null)
        {
          log.warning("ignoring null element");
          return;
        }
        localName = localName.toLowerCase();
        com.lowagie.text.Element element = null;
        // These containers add nothing; element stays null, so their children join the parent's
        // list.
        if ("html".equals(localName) || "body".equals(localName) ||
            "span".equals(localName) || "div".equals(localName))
        {
          // no need to do anything, since appropriate attributes
          // have been removed from the stack
          // and children added to current element by default
        }
        else if (isHeadElement(localName))
        {
          --ignoreChars;
        }
        else if ("p".equals(localName) || isH(localName))
        {
          // Headings take this same path and differ only by the style the manager gives them;
          // children such as chunks, anchors and images are added in order.
          Paragraph p = styleManager.getCurrentStyle().createParagraph(null);
          if (isH(localName))
          {
            log.fine("created element=" + localName +
                " spacebefore=" + p.spacingBefore() +
              " spaceafter=" + p.spacingAfter());            
          }
          for (Iterator iterator = children.iterator(); iterator.hasNext();)
          {
            com.lowagie.text.Element child = (com.lowagie.text.Element)iterator.next();
            p.add(child);
          }
          element = p;
        }
        else if (isList(localName))
        {
          // localName is passed so the style can tell ul, ol and dl apart.
          com.lowagie.text.List list = styleManager.getCurrentStyle().
            createList(localName);
          for (Iterator iterator = children.iterator(); iterator.hasNext();)
          {
            com.lowagie.text.Element child = (com.lowagie.text.Element)iterator.next();
            list.add(child);
          }
          element = list;
        }
        else if (isListItem(localName))
        {
           ListItem listItem = styleManager.getCurrentStyle().
             createListItem();
           for (Iterator iterator = children.iterator(); iterator.hasNext();)
           {
             com.lowagie.text.Element child = (com.lowagie.text.Element)iterator.next();
             listItem.add(child);
           }
           element = listItem;
        }
        else if ("a".equals(localName))
        {
          // An href starting with "#" sets no reference, so href="#top" yields plain anchor text;
          // name is used only when href is blank.
          Anchor anchor = styleManager.getCurrentStyle().createAnchor();
          String href = attributes.getValue("href");
          if (!isNull(href))
          {
            if (!href.startsWith("#"))
              anchor.setReference(href);
          }
          else
          {
            String name = attributes.getValue("name");
            if (!isNull(name))
              anchor.setName(name);
          }
          for (Iterator iterator = children.iterator(); iterator.hasNext();)
          {
            com.lowagie.text.Element child = (com.lowagie.text.Element)iterator.next();
            anchor.add(child);
          }
          element = anchor;
        }
        else if ( "sub".equals(localName) || "sup".equals(localName))
        {
          
        } 
        else if ("img".equals(localName))
        {
          String src = attributes.getValue("src");
          log.fine("src=" + src);
          // A blank src, or an image that createImage cannot build, adds nothing and logs a
          // warning.
          if (! isNull(src))
          {
            // createImage is given htmlfileDirectory to resolve src against. Any child content of
            // img is dropped.
            Image i = styleManager.getCurrentStyle().createImage(src, htmlfileDirectory);
            if (i != null)
            {
              if (children.size() > 0)
              {
                log.warning("ignoring children of image elemetn=" +
                    children);
              }
              element = i;
            }
            else
            {
              log.warning("unable to create image, ignoring");
            }
          }
          else
          {
            log.warning("ignoring image having null src");
          }
        }
        else if (isInlineElement(localName))
        {
          
        }
        else if (isSimpleElement(localName))
        {
          if ("br".equals(localName))
          {
            Chunk chunk = new Chunk("\n");
            element = chunk;
          }
          else if ("hr".equals(localName))
          {
            // A horizontal rule is drawn as a line of dashes between newlines.
            Chunk chunk = new Chunk("\n-------------------------------------\n");
            element = chunk;
          }
        }
        else if ("table".equals(localName))
        {
          log.fine("/table");
          // Children are cells plus rowEnd markers from the tr branch; any other child, such as
          // stray text between rows, is logged and dropped.
          PdfPTable table = styleManager.
           getCurrentStyle().createTable(maxCollsSinceLastEndTable);
          for (Iterator iterator = children.iterator(); iterator.hasNext();)
          {
            com.lowagie.text.Element child = (com.lowagie.text.Element)iterator.next();
            if (child instanceof PdfPCell)
            {
              table.addCell((PdfPCell)child);
            }
            else if (child == rowEnd)
            {
              // a row narrower than a later one is filled up with empty cells
              table.completeRow();
            }
            else
            {
              log.warning("ignoring element=" + child + " as table cannot have non-PdfPCell children");
            }
          }
          // Reset so the next table works out its own width.
          maxCollsSinceLastEndTable = 0;
          element = table;
        }
        else if ("tr".equals(localName))
        {
          // Cells count by their colspan. maxCollsSinceLastEndTable is the widest row seen since
          // the last table ended.
          int childCount = 0;
          for (Iterator iterator = children.iterator(); iterator.hasNext();)
          {
            Object child = iterator.next();
            // Any child that is not a cell, such as stray text, counts as one column.
            childCount += child instanceof PdfPCell ? ((PdfPCell)child).getColspan() : 1;
          }
          if (childCount > maxCollsSinceLastEndTable)
            maxCollsSinceLastEndTable = childCount;
          // A row narrower than the widest so far is padded with empty cells, e.g. rows of 3 then
          // 2 cells pad the second with one. Earlier rows are completed when the table ends.
          while (childCount++ < maxCollsSinceLastEndTable)
          {
            PdfPCell cell = styleManager.getCurrentStyle().createCell(1, null);
            children.add(cell);
          }
          // The table branch finds this marker by identity (==), so a text chunk with empty
          // content is never taken for a row end.
          children.add(rowEnd);
        log.fine("/tr");            
        }
        else if ("th".equals(localName) || "td".equals(localName))
        {
          // Defaults to 1 when colspan is absent or blank.
          String colSpan = attributes.getValue("colspan");
          int cs = 1;
          if (!isNull(colSpan))
          {
            cs = Integer.parseInt(colSpan);
          }
          
          // Cell content is flattened to plain text, so the children's styles, links and images
          // are not carried into the cell.
          String childText = extractText(children);
          PdfPCell cell = styleManager.getCurrentStyle().
            createCell(cs, childText);
          log.fine("/td added cell");
          element = cell;
        }
        else
        {
          log.warning("unrecognized element name=" + qName +
          " ignoring");
        }
        // A built element replaces its children in the parent; otherwise the children are moved up
        // as they are.
        if (element != null)
        {
          log.fine("adding children to parent el");
          ((LinkedList)childrenStack.peek()).add(element);
        }
        else
        {
          log.fine("adding my children alongside parent's children");
          ((LinkedList)childrenStack.peek()).addAll(children);
        }
      }
      catch (NoSuchElementException e)
      {
        // The exception is logged and parsing goes on with the next element.
        log.log(Level.WARNING, "NoSuchElementException", e);
      }
      // Placed after the catch, so the style is also popped when a NoSuchElementException was
      // caught.
      styleManager.endElement();
    }
    /**
     * Joins the content of every chunk of every child with no separator, e.g. children "Total" and
     * a bold "42" give "Total42".
     */
    private String extractText(LinkedList children)
    {
      StringBuffer childText = new StringBuffer();
      for (Iterator iterator = children.iterator(); iterator.hasNext();)
      {
        com.lowagie.text.Element child = (com.lowagie.text.Element)iterator.next();
        ArrayList al = child.getChunks();
        for (Iterator chunkIterator = al.iterator(); chunkIterator.hasNext();)
        {
          Chunk chunk = (Chunk)chunkIterator.next();
          childText.append(chunk.content());
        }
      }
      return childText.toString();
    }
    
    /**
     * Adds each top-level element to the document in order. Before the first element that is not a
     * Paragraph, one empty Paragraph is added, at most once. A failed add is logged and skipped,
     * so one bad element does not stop the rest.
     */
    public void endDocument() throws SAXException
    {
      LinkedList children = (LinkedList)childrenStack.pop();
      boolean addedOnePara = false;
      log.fine("endDocument children=" + children);
      for (Iterator iterator = children.iterator(); iterator.hasNext();)
      {
        com.lowagie.text.Element element = (com.lowagie.text.Element)iterator.next();
        if (!addedOnePara && !(element instanceof Paragraph))
        {
          log.fine("adding empty para as text encountered in advance " +
            "of any paragraphs, which causes iText to write" +
            "it all on top of iself");
          try
          {
            document.add(new Paragraph());
            addedOnePara = true;
          }
          catch (DocumentException e)
          {
           log.warning("couldn't add empty start para");
          }
        }
        try
        {
            if (element instanceof Paragraph)
            {
              log.fine("adding para to doc flindent=" + ((Paragraph)element).getFirstLineIndent());
            }
          document.add(element);
        }
        catch (DocumentException e)
        {
          log.log(Level.WARNING, "couldn't add element=" + element +
              " to document", e);
        }
      }
      // Closing the document makes the writer finish the output.
      document.close();
    }
  }
}
