package ralveria.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a compound edit that runs its children in list order.
 */
public class MultiEditation implements Editation {
    private List editations = new ArrayList();

    /**
     * The given list is kept by reference, so later changes to it by the caller are seen here.
     */
    public MultiEditation(List editations) {
        this.editations = editations;
    }

    /**
     * convenience method for creating a compound of two cmds
     * @param e1
     * @param e2
     */
    public MultiEditation(Editation e1, Editation e2) {
        editations.add(e1);
        editations.add(e2);
    }

    /**
     * The first exception stops the loop; editations already done stay done.
     */
    public void doIt() throws CannotEditException {

        for (Iterator iterator = editations.iterator(); iterator.hasNext();) {
            Editation editation = (Editation) iterator.next();
            editation.doIt();
        }
    }

    /**
     * Undo walks the reverse order of doIt.
     */
    public void undoIt() throws CannotUndoItException {
        for (int i = editations.size() - 1; i >= 0; i--) {
            Editation editation = (Editation) editations.get(i);
            editation.undoIt();
        }
    }

    public String getDescription() {
        return "multieditation";
    }

    int size = -1; // -1==unknown

    /**
     * get size as the sum of the contained editations, computed once
     */
    public int getSize() {
        // The total is cached on first call. For example, children of size 3 and 4 give 7, and
        // later list changes are not counted.
        if (size == -1) {
            size = 0;
            for (Iterator iterator = editations.iterator(); iterator.hasNext();) {
                Editation editation = (Editation) iterator.next();
                size += editation.getSize();
            }
        }
        return size;
    }

}
