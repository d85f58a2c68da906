/*
 * Opens the first window on the event thread. It looks up the saved start mode by name among the
 * modes and shows that mode's window, or else a plain document window.
 */
package ralveria;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import ralveria.gui.DocWindow;
import ralveria.gui.ModeDialog;

/**
 * Starts ralveria: a window of the mode the modes dialog saved as start mode, else a plain one.
 */
public class Main
{
    private static Logger log = Logger.getLogger(Main.class.getName());

    public static void main(String[] args)
    {
        // main only queues the work and returns at once, so callers must wait for the window to
        // appear.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                String startMode = Preferences.userNodeForPackage(ModeDialog.class).get("startMode", "");
                for (Iterator i = TsMode.getModes().iterator(); i.hasNext();)
                {
                    TsMode mode = (TsMode) i.next();
                    if (mode.getName().equals(startMode))
                    {
                        try
                        {
                            // The return skips the plain window. If creating or showing the mode
                            // window throws, a warning is logged and the loop goes on, so a
                            // failing start mode still ends in a plain window.
                            mode.newWindow().show();
                            return;
                        }
                        catch (Exception e)
                        {
                            log.log(Level.WARNING, "couldn't start in mode " + startMode, e);
                        }
                    }
                }
                DocWindow.createDocumentView().show();
            }
        });
    }
}
