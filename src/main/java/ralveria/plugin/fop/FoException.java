/*
 * Checked exception carrying only a message, thrown when XML, XSL or FO conversion fails.
 */
package ralveria.plugin.fop;

public class FoException extends Exception {

    public FoException(String message) {
        super(message);
    }

}
