/*
 * Checked exception, carrying only a message, that mode and decorator installation throws.
 */
package ralveria;

public class InstallException extends Exception
{
    public InstallException(String message)
    {
        super(message);
    }
}
