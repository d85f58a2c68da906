/*
 * Checked exception with an optional message, declared by Editation.doIt.
 */
package ralveria.gui;

public class CannotEditException extends Exception {
    public CannotEditException(String message) {
        super(message);
    }

    public CannotEditException() {
    }

}
