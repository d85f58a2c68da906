/*
 * Checked exception thrown by StyleManager when a style element lacks its selector attribute.
 */
package ralveria.plugin.itext;

public class InvalidStyleSheetException extends Exception {

    public InvalidStyleSheetException(String s) {
        super(s);
    }

}
