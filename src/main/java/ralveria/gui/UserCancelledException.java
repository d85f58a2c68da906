/*
 * Checked exception with no fields or message of its own.
 */
package ralveria.gui;

public class UserCancelledException extends Exception {
}
