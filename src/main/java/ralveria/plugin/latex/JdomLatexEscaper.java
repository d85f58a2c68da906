/*
 * Rewrites a JDOM document's text in place so that characters with a LaTeX replacement take their
 * LaTeX form. The whole walk happens in the constructor, starting at the root. Each text node is
 * drained through the inherited stream escaper, which reads from nextIn over the chars/cpointer
 * buffer that getEscapedText resets for every node; replacements come from LatexCharacterMap.
 */
package ralveria.plugin.latex;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;

import ralveria.io.StreamEscaper;

/**
 * latex-escapes the text content of a jdom document.
 */
public class JdomLatexEscaper extends StreamEscaper {

  Logger log = Logger.getLogger(JdomLatexEscaper.class.getName());

  Document jd;

  private Filter textFilter = new ContentFilter(ContentFilter.TEXT);

  public JdomLatexEscaper(Document jd) {
    this.jd = jd;

    escapeLatexSpecialCharacters(jd.getRootElement());
  }

  public String escapeChar(int c) {
    return LatexCharacterMap.getLatexEquivalent((char)c);
  }

  private String getEscapedText(String s) {
    if (s == null || "".equals(s))
      return s;
    chars = s.toCharArray();
    // Starts one before the first index, so nextIn's pre-increment yields index 0; for "ab" it
    // returns 'a', then 'b', then -1.
    cpointer = -1;
    StringBuffer sb = new StringBuffer(chars.length);
    int next;
    while ( (next = nextOut()) != -1) {
      sb.append( (char) next);
    }
    return sb.toString();
  }

  static final String[] unescapedElementNames = new String[]
      {"rawlatex", "equation"};

  private void escapeLatexSpecialCharacters(Element e) {
    boolean escape = true;
    for (int i = 0; i < unescapedElementNames.length; i++) {
      String unescapedelementname = unescapedElementNames[i];
      // An element is left unescaped only when both its name and its namespace match; a same-named
      // element in any other namespace is escaped.
      if (unescapedelementname.equals(e.getName()) &&
          "http://sgmle/schema/latex".equals(e.getNamespaceURI())) {
        escape = false;
      }
    }
    if (escape) {
      for (Iterator it = e.getContent(textFilter).iterator();
           it.hasNext(); ) {
        Text text = (Text) it.next();
        text.setText(getEscapedText(text.getText()));
      }
    } else {
      log.fine("not escaping content of element: " + e);
    }
    // Recursion continues under unescaped elements too, so their child elements are still escaped.
    for (Iterator iterator = e.getChildren().iterator();
         iterator.hasNext(); ) {
      Element child = (Element) iterator.next();
      escapeLatexSpecialCharacters(child);
    }
  }

  private char[] chars;
  private int cpointer;

  public int nextIn() {
    return ++cpointer < chars.length ? (int) chars[cpointer] : -1;
  }

}
