/*
 * Checked exception with a required message, declared by Editation.undoIt.
 */
package ralveria.gui;

public class CannotUndoItException extends Exception {
    public CannotUndoItException(String message) {
        super(message);
    }
}
