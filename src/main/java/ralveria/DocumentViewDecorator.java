package ralveria;

import ralveria.gui.DocWindow;
import ralveria.gui.UserCancelledException;

/**
 * uninstall() takes no view, so a decorator acts on the view it was installed into.
 */
public interface DocumentViewDecorator extends Cloneable
{

    /**
     * installs itself into the document view.
     * @param dv the document view to decorate.
     */
    void install(DocWindow dv) throws InstallException, UserCancelledException;

    /**
     * uninstalls itself from the document view.
     */
    void uninstall() throws InstallException ;

    
    Object newInstance();

}
