/*
 * A checked exception that carries only a message text.
 */
package ralveria.pluginservice;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
