/*
 * Message-only subtype of FoException, so handlers for FoException also catch it.
 */
package ralveria.plugin.fop;

public class FoTransformException extends FoException {

    public FoTransformException(String message) {
        super(message);
    }

}
