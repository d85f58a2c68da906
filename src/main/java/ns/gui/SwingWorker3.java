package ns.gui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a worker thread and then finished() on the event thread. With a
 * ProgressDialog, start() shows the modal dialog while construct() runs and returns only after
 * finished() has run and the dialog is gone.
 */
public class SwingWorker3 {
    private ProgressDialog dialog;
    private volatile Object value;

    public SwingWorker3() {
    }

    public SwingWorker3(ProgressDialog dialog, boolean ignored) {
        this.dialog = dialog;
    }

    public Object construct() {
        return null;
    }

    public void finished() {
    }

    /**
     * The result of construct(), null until it has returned.
     */
    public Object get() {
        return value;
    }

    public void start() {
        final Thread worker = new Thread(new Runnable() {
            public void run() {
                value = construct();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                        if (dialog != null) dialog.dispose();
                    }
                });
            }
        });
        if (dialog == null) {
            worker.start();
            return;
        }
        // The dialog is shown on the event thread, whose modal loop runs finished() and ends
        // when finished() has hidden it.
        Runnable show = new Runnable() {
            public void run() {
                worker.start();
                dialog.setVisible(true);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
