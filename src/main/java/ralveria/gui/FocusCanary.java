/*
 * A focus listener that logs each focus gain or loss at FINE level, tagged with its given name and
 * showing the opposite component, for tracing where focus moves.
 */
package ralveria.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.logging.Logger;

public class FocusCanary extends FocusAdapter {
    private static Logger log = Logger.getLogger(FocusCanary.class.getName());

    private String name;

    public FocusCanary(String name) {
        this.name = name;
    }

    public void focusGained(FocusEvent e) {
        log.fine(name + ": gained focus op=" + e.getOppositeComponent());
    }

    public void focusLost(FocusEvent e) {
        log.fine(name + ": lost focus op=" + e.getOppositeComponent());
    }
}
