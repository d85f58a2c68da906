/*
 * A checked exception with only a message; the enum combo box's getAttribute declares it.
 */
package ralveria.schema;

public class InvalidValueException extends Exception {
    public InvalidValueException(String message) {
        super(message);
    }
}
