package ralveria.gui;

/**
 * Converts objects to strings
 *
 * @needsdoc
 */
public interface Stringifier {
    /**
     * Converts an object to a string-form
     *
     * @param o The object to convert
     * @return The object in string-form
     */
    public String toString(Object o);
}
