/*
 * Checked exception that carries only a message string, with no cause.
 */
package ralveria.plugin.itext;

public class CannotProcessDocumentException extends Exception {

    public CannotProcessDocumentException(String s) {
        super(s);
    }

}
