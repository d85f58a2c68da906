/*
 * Shows a panel as the glass pane of a component's root pane and holds the show call until the
 * pane is dismissed. show installs the pane, runs the beforeVisible and onVisible hooks, then
 * waits on lock until unShow sets dismissed; afterwards it puts back the previous glass pane and
 * returns focus to the component. Escape runs onEscape and then dismisses, while Enter runs onOk,
 * which dismisses by default, so subclasses decide when input is accepted.
 */
package ralveria.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import spin.Spin;

/**
 * modalpane to hold generic modal components.
 * installed as the glass pane of a root pane, it blocks the caller
 * until the user dismisses it with OK (enter) or cancel (escape).
 */
public abstract class ModalPane extends JPanel {
    private static final Logger log = Logger.getLogger(ModalPane.class.getName());
    String title;
    private JRootPane rpc;
    Object lock = new Object();
    /**
     * True from the start of show until its teardown finishes, so a nested show is refused.
     */
    boolean showing = false;

    public ModalPane() throws HeadlessException {
        super();

        //disable trasv for tab
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        log.fine("disabled foccus keys");

        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

        setOpaque(false);

        //empty listeners so the pane receives the events instead of the components below
        addMouseListener(new MouseAdapter() {
        });
        addKeyListener(new KeyAdapter() {
        });
        // The finally block makes sure unShow runs even when onEscape throws, so the waiting show
        // call is released.
        Action CancelAction = new AbstractAction("cancel") {
            public void actionPerformed(ActionEvent e) {
                try {
                    onEscape();
                } finally {
                    unShow();
                }
            }
        };
        CancelAction.putValue(Action.ACTION_COMMAND_KEY, "cancel");
        CancelAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));

        // Enter only calls onOk; the pane closes only if onOk reaches unShow, as the default
        // implementation does.
        Action OkAction = new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        };
        OkAction.putValue(Action.ACTION_COMMAND_KEY, "ok");
        OkAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        installAction(CancelAction);
        installAction(OkAction);
    }

    static final Action NULL_ACTION = new AbstractAction("null") {
        public void actionPerformed(ActionEvent e) {

        }
    };

    public void setTitle(String s) {
        title = s;
    }

    /**
     * Binds the accelerator in the WHEN_IN_FOCUSED_WINDOW map, so the key fires wherever focus is
     * in the window; the action must carry an ACTION_COMMAND_KEY, used as the binding name, and a
     * KeyStroke under ACCELERATOR_KEY.
     */
    protected void installAction(Action elementAction) {
        ActionMap am = getActionMap();

        am.put(elementAction.getValue(Action.ACTION_COMMAND_KEY), elementAction);
        InputMap imFoc = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        imFoc.put((KeyStroke) elementAction.getValue(Action.ACCELERATOR_KEY), elementAction.getValue(Action.ACTION_COMMAND_KEY));

    }

    public interface Waiter {
        void waitAwhile() throws InterruptedException;
    }

    /**
     * Spin.off wraps the waiter so the call to waitAwhile runs on another thread while a Swing
     * caller keeps dispatching events, which lets the Enter and Escape bindings run and call
     * unShow during the wait.
     */
    Waiter w = (Waiter) Spin.off(new Waiter() {
        public void waitAwhile() throws InterruptedException {
            log.fine("start workerblocker");
            // The loop returns at once if unShow already ran, and waits again after any wakeup
            // that leaves dismissed false.
            synchronized (lock) {
                while (!dismissed) lock.wait();
            }
            log.fine("returning from workerblocker");
        }
    });

    /**
     * Set by unShow and cleared by show, so a dismissal before the wait begins is not lost.
     */
    boolean dismissed = false;

    /**
     * This wakes a thread waiting inside waitAwhile, or lets a wait that begins later return at
     * once.
     */
    public void unShow() {
        log.entering("keypopup", "unShow");
        synchronized (lock) {
            dismissed = true;
            lock.notifyAll();
        }
        log.exiting("keypopup", "unShow");
    }

    private boolean isShowingOnComponent(JComponent c) {
        Component gp = c.getRootPane().getGlassPane();
        if (gp != null && gp.isVisible() && gp == this) return true;
        return false;
    }

    public void show(JComponent c) {
        // Refuses a second call while this pane is shown, whether through the flag or because it
        // already is the visible glass pane.
        if (showing || isShowingOnComponent(c)) {
            log.fine("gp=" + c.getRootPane().getGlassPane());
            log.fine("rejecting call to show as glasspane is already visible");
            return;
        }
        showing = true;
        // Clears a dismissal left from an earlier round; without this the wait below would return
        // immediately.
        synchronized (lock) { dismissed = false; }
        log.entering("modalpane", "show");

        rpc = c.getRootPane();
        Component oldGp = rpc.getGlassPane();

        beforeVisible();

        rpc.setGlassPane(this);
        setVisible(true);

        invalidate();
        rpc.revalidate();

        onVisible();
        log.fine("blocking gui whilst await user");
        try {
            // Returns only after unShow; an interrupt is logged and the teardown below still runs.
            w.waitAwhile();
        } catch (InterruptedException e) {
            log.log(Level.SEVERE, "InterruptedException", e);
        }


        // Teardown hides the pane, restores the saved glass pane, gives focus back to c, then
        // clears showing so a later show is accepted.
        setVisible(false);
        rpc.setGlassPane(oldGp);
        c.requestFocus();
        showing = false;
        log.exiting("keypopup", "show");
    }


    protected void beforeVisible() {
    }

    public void onVisible() {
    }

    protected void onEscape() {
    }

    protected void onOk() {
        unShow();
    }
}
