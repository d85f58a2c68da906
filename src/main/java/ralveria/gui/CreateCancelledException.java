/*
 * Subtype of UserCancelledException with no state or behaviour of its own.
 */
package ralveria.gui;

public class CreateCancelledException extends UserCancelledException {
}
