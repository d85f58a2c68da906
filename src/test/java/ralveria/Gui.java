package ralveria;

import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import ralveria.gui.DocWindow;

/**
 * Test helper: waits for what the event thread shows, and reads it there.
 */
public class Gui {

    public static Object onEdt(final Callable c) throws Exception {
        final Object[] r = new Object[1];
        final Exception[] ex = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    r[0] = c.call();
                } catch (Exception e) {
                    ex[0] = e;
                }
            }
        });
        if (ex[0] != null) throw ex[0];
        return r[0];
    }

    /** Polls c on the event thread until it gives a non-null, non-false value. */
    public static Object waitFor(Callable c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object o = onEdt(c);
            if (o != null && !Boolean.FALSE.equals(o)) return o;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + c);
    }

    /** The showing DocWindow that is not one of those given. */
    public static DocWindow newWindow(final Window[] known) throws Exception {
        return (DocWindow) waitFor(new Callable() {
            public Object call() {
                Frame[] fs = Frame.getFrames();
                outer:
                for (int i = 0; i < fs.length; i++) {
                    if (!(fs[i] instanceof DocWindow) || !fs[i].isShowing()) continue;
                    for (int j = 0; j < known.length; j++) if (known[j] == fs[i]) continue outer;
                    return fs[i];
                }
                return null;
            }
        });
    }

    public static Window[] showing() throws Exception {
        return (Window[]) onEdt(new Callable() {
            public Object call() {
                java.util.List l = new java.util.ArrayList();
                Frame[] fs = Frame.getFrames();
                for (int i = 0; i < fs.length; i++) if (fs[i].isShowing()) l.add(fs[i]);
                return l.toArray(new Window[0]);
            }
        });
    }
}
