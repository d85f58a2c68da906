package ralveria;

/**
 * A plugin has not implemented a method.
 */
public class NotImplementedException extends Exception
{

}
