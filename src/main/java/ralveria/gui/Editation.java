/*
 * A reversible edit: doIt applies it and undoIt reverts it, each with its own checked failure.
 */
package ralveria.gui;

public interface Editation {
    void doIt() throws CannotEditException;
    void undoIt() throws CannotUndoItException;
    String getDescription();

    int getSize();
}
