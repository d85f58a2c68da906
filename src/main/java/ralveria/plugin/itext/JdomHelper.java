/*
 * Reads the attributes of one JDOM element, held in a replaceable field, with typed defaults.
 * Every typed getter passes its default as a string to getAttribute and parses the result, so an
 * absent attribute gives back the default unchanged. setEl lets one helper serve several elements
 * in turn, and setAttribute writes to whichever element is current.
 */
package ralveria.plugin.itext;

import java.awt.Color;
import java.util.List;

import org.jdom.Element;

public class JdomHelper {

    public JdomHelper(Element el) {
        this.el = el;
    }

    private Element el;

    public void setEl(Element el) {
        this.el = el;
    }

    public String getAttribute(String name) {
        return getAttribute(name, (String) null);
    }

    public String getAttribute(String name, String defaultVal) {
        // A present but empty attribute returns the empty string, which makes the int and float
        // getters throw NumberFormatException.
        String o = el.getAttributeValue(name);
        if (o != null) {
            return o;
        }
        return defaultVal;
    }

    public float getAttribute(String name, float defaultVal) {
        String o = getAttribute(name, Float.toString(defaultVal));
        return Float.parseFloat(o);
    }

    public int getAttribute(String name, int defaultVal) {
        String o = getAttribute(name, Integer.toString(defaultVal));
        return Integer.parseInt(o);
    }

    public Color getAttribute(String name, Color defaultVal) {
        String o = getAttribute(name, String.valueOf(defaultVal.getRGB()));
        return new Color(Integer.decode(o).intValue());
    }

    public boolean getAttribute(String name, boolean defaultVal) {
        String o = getAttribute(name, String.valueOf(defaultVal));
        // Only a case-insensitive true gives true; any other present value gives false rather than
        // the default.
        return Boolean.valueOf(o).booleanValue();
    }

    public List getChildElements(String attName) {
        return null;
    }

    public void setAttribute(String name, String value) {
        this.el.setAttribute(name, value);
    }

    public Element getEl() {
        return el;
    }
}
