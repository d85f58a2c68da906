/*
 * Checked exception offering the four standard Exception constructors, so an underlying cause can
 * be wrapped.
 */
package ralveria.gui;

public class CannotGenerateXmlException extends Exception {
    public CannotGenerateXmlException() {
    }

    public CannotGenerateXmlException(String message) {
        super(message);
    }

    public CannotGenerateXmlException(String message, Throwable cause) {
        super(message, cause);
    }

    public CannotGenerateXmlException(Throwable cause) {
        super(cause);
    }
}
