/*
 * Subtype of UserCancelledException that adds no members of its own.
 */
package ralveria.gui;

public class EditCancelledException extends UserCancelledException {
}
