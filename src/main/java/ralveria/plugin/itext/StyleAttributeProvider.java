/*
 * Contract for looking up named style attributes with typed defaults and named child elements;
 * StyleManager fulfils it through AbstractStyleAttributeProvider, which supplies the typed
 * conversions.
 */
package ralveria.plugin.itext;

import java.awt.Color;
import java.util.List;

public interface StyleAttributeProvider {

    public String getAttribute(String name);

    public abstract String getAttribute(String name, String defaultVal);

    public float getAttribute(String name, float defaultVal);

    public int getAttribute(String name, int defaultVal);

    public Color getAttribute(String name, Color defaultVal);

    public List getChildElements(String attName);

    public boolean getAttribute(String name, boolean defaultVal);

}
