package ralveria;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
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

    /** The menu item reached by the menu texts in path, e.g. "Edit", "new mode window", "latex". */
    public static AbstractButton menuItem(final JFrame f, final String[] path) throws Exception {
        return (AbstractButton) onEdt(new Callable() {
            public Object call() {
                JMenuBar mb = f.getJMenuBar();
                Component[] items = new Component[mb.getMenuCount()];
                for (int i = 0; i < items.length; i++) items[i] = mb.getMenu(i);
                AbstractButton found = null;
                for (int p = 0; p < path.length; p++) {
                    found = null;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] instanceof AbstractButton && path[p].equals(((AbstractButton) items[i]).getText())) {
                            found = (AbstractButton) items[i];
                        }
                    }
                    if (found == null) throw new AssertionError("no menu item " + path[p]);
                    if (found instanceof JMenu) items = ((JMenu) found).getMenuComponents();
                }
                return found;
            }
        });
    }

    /** Clicks b later on the event thread, so a modal dialog it opens doesn't block the test. */
    public static void click(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    public static void menu(JFrame f, String[] path) throws Exception {
        click(menuItem(f, path));
    }

    /** Waits for a showing button with this text in any window, and clicks it. */
    public static void clickButton(final String text) throws Exception {
        click((AbstractButton) waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (!ws[i].isShowing()) continue;
                    AbstractButton b = find(ws[i], text);
                    if (b != null) return b;
                }
                return null;
            }
        }));
    }

    private static AbstractButton find(Container c, String text) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof AbstractButton && text.equals(((AbstractButton) cs[i]).getText()) && cs[i].isShowing()) {
                return (AbstractButton) cs[i];
            }
            if (cs[i] instanceof Container) {
                AbstractButton b = find((Container) cs[i], text);
                if (b != null) return b;
            }
        }
        return null;
    }

    public static DocWindow plainWindow() throws Exception {
        return (DocWindow) onEdt(new Callable() {
            public Object call() {
                DocWindow d = DocWindow.createDocumentView();
                d.show();
                return d;
            }
        });
    }

    /** Opens a window of the mode from a plain one's menu, downloading the plugin when asked. */
    public static DocWindow modeWindow(final String mode) throws Exception {
        DocWindow dw = plainWindow();
        final Window[] before = showing();
        menu(dw, new String[] {"Edit", "new mode window", mode});
        Object o = waitFor(new Callable() {
            public Object call() throws Exception {
                Frame[] fs = Frame.getFrames();
                for (int i = 0; i < fs.length; i++) {
                    if (fs[i] instanceof DocWindow && fs[i].isShowing() && !java.util.Arrays.asList(before).contains(fs[i])) return fs[i];
                }
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i].isShowing() && find(ws[i], "download!") != null) return find(ws[i], "download!");
                }
                return null;
            }
        });
        if (o instanceof AbstractButton) {
            click((AbstractButton) o);
            return newWindow(before);
        }
        return (DocWindow) o;
    }
}
