/*
 * Builds the typed getters of StyleAttributeProvider on one abstract String lookup: each typed
 * default is turned into a string, passed as the string default, and the result parsed back, so a
 * missing attribute returns the given default.
 */
package ralveria.plugin.itext;

import java.awt.Color;

public abstract class AbstractStyleAttributeProvider implements StyleAttributeProvider {

    public abstract String getAttribute(String name, String defaultVal);

    public String getAttribute(String name) {
        return getAttribute(name, (String) null);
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
        // Colors travel as decimal getRGB values; Integer.decode also accepts 0x or # hex strings
        // from the style sheet.
        String o = getAttribute(name, String.valueOf(defaultVal.getRGB()));
        return new Color(Integer.decode(o).intValue());
    }

    public boolean getAttribute(String name, boolean defaultVal) {
        String o = getAttribute(name, String.valueOf(defaultVal));
        return Boolean.valueOf(o).booleanValue();
    }

}
