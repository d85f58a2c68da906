package spin.off;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * A dispatcher factory that "spins the thread off" by creating a modal dialog
 * and setting it visible in the start() and hiding it again after the stop().
 * 
 * As the <code>Dialog</code> is hidden, it goes onto a pool of dialogs, which
 * can be reused again by some other blocking call. Using the pool reduces the
 * number of dialogs that the garbage collection has to process for the typincal
 * swing application.
 * 
 */
public class DialogDispatcherFactory implements DispatcherFactory
{
    /**
     * One static Frame parents the dialogs of every factory instance, so acquiring a dialog never
     * creates another frame.
     */
    private static Frame frame = new Frame(); //actually reuse frame too.
    private ArrayList dialogPool = new ArrayList();
    
    private int dialogNumber;
    
    protected synchronized int nextDialogNumber()
    {
        return dialogNumber++;
    }

    
    /**
     * The oldest pooled dialog is reused before a new one is made, and either kind goes through
     * initDialog, so a reused dialog is placed again too.
     */
    private synchronized Dialog acquireDialog()
    {
        Dialog dialog;
        if (dialogPool.size() == 0)
        {
            dialog = createDialog();
        }
        else
        {
            dialog = (Dialog) dialogPool.remove(0);
        }
        initDialog(dialog);
        return dialog;
    }

    /**
     * @return a new dialog with proper title(parent,name).
     */
    protected Dialog createDialog()
    {
        // Modal, so setVisible(true) in start() blocks its caller while events keep being
        // dispatched, until the dialog is hidden.
        return new Dialog(frame, "spin-" + nextDialogNumber(), true);
    }

    /**
     * initialize a dialog, new or from the pool, before it is shown. 
     * By default it is moved off the screen.
     * 
     * @param dialog the dialog to initialize
     */
    protected void initDialog(Dialog dialog)
    {
        Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
        // Puts the top-left corner at the bottom-right screen edge, e.g. (1920,1080) on a
        // 1920x1080 screen, so the dialog is not seen.
        dialog.setLocation(sz.width, sz.height);
    }

    private synchronized void releaseDialog(Dialog dialog)
    {
        dialogPool.add(dialog);
    }

    public Dispatcher createDispatcher()
    {
        return new DialogDispatcher();
    }


    private class DialogDispatcher implements Dispatcher, Runnable
    {
        protected Dialog dialog;

        public void start() throws Throwable
        {
            dialog = acquireDialog();
            dialog.setVisible(true);
        }

        public void stop()
        {
            // stop() is called from the worker thread, so hiding is queued for the event dispatch
            // thread; hiding also lets start() return.
            SwingUtilities.invokeLater(this);
        }

        public void run()
        {
            // must happen on event dispatch thread
            dialog.setVisible(false);
            // Pooled only once hidden, so a pooled dialog is never showing.
            releaseDialog(dialog);
        }


    }
}
