/*
 * Records which HTML emphasis elements have been seen, as four flags set by wasInlineStyleElement
 * and readable or overridable through the getters and setters. The flags only accumulate: nothing
 * here clears them except the setters, so one instance reports every kind of element passed to it.
 */
package ralveria.plugin.itext;

import com.lowagie.text.Chunk;
import com.lowagie.text.Paragraph;

import org.jdom.Element;

public class HtmlInlineStyle  {

    private boolean em, strong, bold, i;

    /**
     * @param el
     * @return true if the element was EM, STRONG, BOLD, or I
     */
    public boolean wasInlineStyleElement(Element el) {
        String name = el.getName();
        if (name == null) return false;

        // Names match case-insensitively, so EM and em both set em; only em, strong, bold and i
        // are recognized, so b returns false and leaves every flag unchanged.
        name = name.toLowerCase();
        if ("em".equals(name)) {
            em = true;
            return true;
        } else if ("strong".equals(name)) {
            strong = true;
            return true;
        } else if ("bold".equals(name)) {
            bold = true;
            return true;
        } else if ("i".equals(name)) {
            i = true;
            return true;
        }
        return false;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isEm() {
        return em;
    }

    public void setEm(boolean em) {
        this.em = em;
    }

    public boolean isI() {
        return i;
    }

    public void setI(boolean i) {
        this.i = i;
    }

    public boolean isStrong() {
        return strong;
    }

    public void setStrong(boolean strong) {
        this.strong = strong;
    }

    public boolean hasAttributes() {
        return i || strong || em || bold;
    }

    public Chunk createChunk(String s) {
        return new Chunk(s);
    }

    public Paragraph createParagraph() {
        return new Paragraph();
    }
}
